/*
 * Shows or hides series 0 of the given renderer to match the Show iRating box's selection; the
 * graph argument is not kept.
 */
package ui.stats;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;

/**
 * the Show iRating box: shows or hides the iRating series
 */
class ShowIRatingListener extends SelectionAdapter {
	private final XYLineAndShapeRenderer renderer;

	ShowIRatingListener(RivalGraph graph, XYLineAndShapeRenderer renderer) {
		this.renderer = renderer;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		// Only series 0 is switched; any other series on this renderer keeps its visibility.
		renderer.setSeriesVisible(0, ((Button) e.widget).getSelection());
	}
}
