package ui.stats;

/**
 * the safety rating axis of the oval graph
 */
class OvalSafetyRatingAxis extends SafetyRatingAxis {
	OvalSafetyRatingAxis(RivalGraph graph, String label) {
		// Same as the road axis. Nothing in it depends on the type.
		super(graph, label);
	}
}
