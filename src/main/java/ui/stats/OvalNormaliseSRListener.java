package ui.stats;

import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.XYPlot;

/**
 * the Normalise SR box of the oval graph
 */
class OvalNormaliseSRListener extends NormaliseSRListener {
	OvalNormaliseSRListener(RivalGraph graph, XYPlot plot, NumberAxis rangeAxisSR) {
		// Stores the choice in NORMALISE_OVAL_SR and rebuilds the oval series.
		super(graph, plot, rangeAxisSR, RivalGraph.OVAL);
	}
}
