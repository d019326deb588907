package ui.stats;

import org.jfree.chart.axis.NumberAxis;

/**
 * logs each change of the oval iRating axis' range
 */
class OvalAxisRangeLogger extends AxisRangeLogger {
	/**
	 * Logs like its parent. The axis passed in decides which graph's changes appear.
	 */
	OvalAxisRangeLogger(RivalGraph graph, NumberAxis rangeAxis) {
		super(graph, rangeAxis);
	}
}
