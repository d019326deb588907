package ui.stats;

import org.jfree.chart.axis.DateAxis;

/**
 * the >> button: moves the date axis' range three months later
 */
class LaterRangeShiftListener extends RangeShiftListener {
	LaterRangeShiftListener(RivalGraph graph, DateAxis xAxis) {
		// A positive month count shifts the range later. RangeShiftListener's default shifts it
		// three months earlier.
		super(xAxis, 3);
	}
}
