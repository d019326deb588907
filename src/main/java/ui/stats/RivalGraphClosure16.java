package ui.stats;

import org.jfree.chart.axis.DateAxis;

/**
 * the << button of the oval graph
 */
class RivalGraphClosure16 extends RivalGraphClosure6 {
	RivalGraphClosure16(RivalGraph graph, DateAxis xAxis) {
		super(graph, xAxis);
	}
}
