package ui.stats;

import org.jfree.chart.axis.NumberAxis;

/**
 * the safety rating axis of a RivalGraph, drawn on the right of the iRating axis
 */
class RivalGraphClosure2 extends NumberAxis {
	RivalGraphClosure2(RivalGraph graph, String label) {
		super(label);
	}
}
