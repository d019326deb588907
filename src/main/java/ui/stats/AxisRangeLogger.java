/*
 * Each time JFreeChart reports that the given number axis changed, writes that axis's label and
 * new range to RivalGraph's debug logger.
 */
package ui.stats;

import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.event.AxisChangeEvent;
import org.jfree.chart.event.AxisChangeListener;

/**
 * logs each change of the iRating axis' range
 */
class AxisRangeLogger implements AxisChangeListener {
	private final NumberAxis rangeAxis;

	AxisRangeLogger(RivalGraph graph, NumberAxis rangeAxis) {
		this.rangeAxis = rangeAxis;
	}

	@Override
	public void axisChanged(AxisChangeEvent event) {
		RivalGraph.logger.debug(rangeAxis.getLabel() + " axis now ranges " + rangeAxis.getRange());
	}
}
