package ui.stats;

import org.jfree.chart.axis.NumberAxis;

/**
 * logs each change of the oval iRating axis' range
 */
class RivalGraphClosure13 extends RivalGraphClosure3 {
	RivalGraphClosure13(RivalGraph graph, NumberAxis rangeAxis) {
		super(graph, rangeAxis);
	}
}
