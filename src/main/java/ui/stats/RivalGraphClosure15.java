package ui.stats;

import org.jfree.chart.axis.DateAxis;

/**
 * the date range combo of the oval graph
 */
class RivalGraphClosure15 extends RivalGraphClosure5 {
	RivalGraphClosure15(RivalGraph graph, DateAxis xAxis) {
		super(graph, xAxis, 2);
	}
}
