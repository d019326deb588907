package ui.stats;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;

/**
 * the Show Safety Rating box: shows or hides the safety rating series, and the Normalise SR box with them
 */
class ShowSafetyRatingListener extends SelectionAdapter {
	private final XYLineAndShapeRenderer rendererNoShapes;
	private final Button normaliseSrTickbox;

	ShowSafetyRatingListener(RivalGraph graph, XYLineAndShapeRenderer rendererNoShapes, Button normaliseSrTickbox) {
		this.rendererNoShapes = rendererNoShapes;
		this.normaliseSrTickbox = normaliseSrTickbox;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		boolean show = ((Button) e.widget).getSelection();
		// Shows or hides every series of this renderer at once.
		rendererNoShapes.setBaseSeriesVisible(show);
		// The Normalise SR box can be used only while the safety rating series are shown.
		normaliseSrTickbox.setEnabled(show);
	}
}
