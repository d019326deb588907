package ui.stats;

/**
 * the iRating axis of the oval graph
 */
class OvalIRatingAxis extends IRatingAxis {
	OvalIRatingAxis(RivalGraph graph, String label) {
		// Ranges over the oval iRating bounds held at index OVAL.
		super(label, RivalGraph.OVAL);
	}
}
