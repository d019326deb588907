/*
 * Stores the Normalise SR box's state in the road or oval static flag. It then replaces dataset 1
 * of the plot with safety rating series rebuilt by the graph for that type, and lets the SR axis
 * fit itself to them.
 */
package ui.stats;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.XYPlot;

/**
 * the Normalise SR box: builds the safety rating series again, normalised or not, and plots them
 */
class NormaliseSRListener extends SelectionAdapter {
	private final RivalGraph graph;
	private final XYPlot plot;
	private final NumberAxis rangeAxisSR;
	private final int type;

	NormaliseSRListener(RivalGraph graph, XYPlot plot, NumberAxis rangeAxisSR) {
		this(graph, plot, rangeAxisSR, RivalGraph.ROAD);
	}

	NormaliseSRListener(RivalGraph graph, XYPlot plot, NumberAxis rangeAxisSR, int type) {
		this.graph = graph;
		this.plot = plot;
		this.rangeAxisSR = rangeAxisSR;
		this.type = type;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		boolean normalise = ((Button) e.widget).getSelection();
		if (type == RivalGraph.ROAD) {
			RivalGraph.NORMALISE_ROAD_SR = normalise;
		} else {
			RivalGraph.NORMALISE_OVAL_SR = normalise;
		}
		plot.setDataset(1, graph.refreshSRTimeSeries(type));
		// Turning auto range on makes the axis bounds follow the rebuilt series instead of keeping
		// the range that suited the previous ones.
		rangeAxisSR.setAutoRange(true);
	}
}
