package ui.stats;

import org.jfree.chart.axis.DateAxis;

/**
 * the >> button of the oval graph
 */
class RivalGraphClosure20 extends RivalGraphClosure10 {
	RivalGraphClosure20(RivalGraph graph, DateAxis xAxis) {
		super(graph, xAxis);
	}
}
