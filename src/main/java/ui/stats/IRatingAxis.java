package ui.stats;

import org.jfree.chart.axis.NumberAxis;
import org.jfree.data.Range;

/**
 * the iRating axis of a RivalGraph, ranging over the iRating bounds that the graph computes for its type
 */
class IRatingAxis extends NumberAxis {
	final int type;

	IRatingAxis(RivalGraph graph, String label) {
		this(label, RivalGraph.ROAD);
	}

	IRatingAxis(String label, int type) {
		super(label);
		this.type = type;
	}

	@Override
	protected void autoAdjustRange() {
		if (RivalGraph.upperBoundIR[type] > RivalGraph.lowerBoundIR[type]) {
			// Auto range stays on and no change event is fired, because this runs during the axis'
			// own adjustment.
			setRange(new Range(RivalGraph.lowerBoundIR[type], RivalGraph.upperBoundIR[type]), false, false);
		} else {
			// bounds not computed yet
			super.autoAdjustRange();
		}
	}
}
