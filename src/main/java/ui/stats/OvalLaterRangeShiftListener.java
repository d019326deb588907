package ui.stats;

import org.jfree.chart.axis.DateAxis;

/**
 * the >> button of the oval graph
 */
class OvalLaterRangeShiftListener extends LaterRangeShiftListener {
	OvalLaterRangeShiftListener(RivalGraph graph, DateAxis xAxis) {
		// Also shifts three months later. Only the axis passed in differs.
		super(graph, xAxis);
	}
}
