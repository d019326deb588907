package ui.stats;

import org.jfree.chart.axis.DateAxis;

/**
 * the date range combo of the oval graph
 */
class OvalDateRangeComboListener extends DateRangeComboListener {
	OvalDateRangeComboListener(RivalGraph graph, DateAxis xAxis) {
		// Reads dateRangeComboOval to pick the range of the oval axis.
		super(graph, xAxis, RivalGraph.OVAL);
	}
}
