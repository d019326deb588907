package ui.stats;

import org.jfree.chart.axis.NumberAxis;

/**
 * the safety rating axis of a RivalGraph, drawn on the right of the iRating axis
 */
class SafetyRatingAxis extends NumberAxis {
	SafetyRatingAxis(RivalGraph graph, String label) {
		// A plain NumberAxis. The Normalise SR box turns its auto range back on after each
		// rebuild.
		super(label);
	}
}
