package ui.stats;

import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.XYPlot;

/**
 * the Normalise SR box of the oval graph
 */
class RivalGraphClosure18 extends RivalGraphClosure8 {
	RivalGraphClosure18(RivalGraph graph, XYPlot plot, NumberAxis rangeAxisSR) {
		super(graph, plot, rangeAxisSR, 2);
	}
}
