package ui.stats;

import org.jfree.chart.axis.DateAxis;

/**
 * the << button of the oval graph
 */
class OvalRangeShiftListener extends RangeShiftListener {
	OvalRangeShiftListener(RivalGraph graph, DateAxis xAxis) {
		// Shifts three months earlier, like the road button. The axis passed in decides the graph.
		super(graph, xAxis);
	}
}
