package ui.stats;

/**
 * the safety rating axis of the oval graph
 */
class RivalGraphClosure12 extends RivalGraphClosure2 {
	RivalGraphClosure12(RivalGraph graph, String label) {
		super(graph, label);
	}
}
