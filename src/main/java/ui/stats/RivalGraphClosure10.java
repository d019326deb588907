package ui.stats;

import org.jfree.chart.axis.DateAxis;

/**
 * the >> button: moves the date axis' range three months later
 */
class RivalGraphClosure10 extends RivalGraphClosure6 {
	RivalGraphClosure10(RivalGraph graph, DateAxis xAxis) {
		super(xAxis, 3);
	}
}
