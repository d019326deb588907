package ui.stats;

/**
 * the iRating axis of the oval graph
 */
class RivalGraphClosure11 extends RivalGraphClosure {
	RivalGraphClosure11(RivalGraph graph, String label) {
		super(label, 2);
	}
}
