package ui.stats;

import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;

/**
 * the Show iRating box of the oval graph
 */
class RivalGraphClosure17 extends RivalGraphClosure7 {
	RivalGraphClosure17(RivalGraph graph, XYLineAndShapeRenderer renderer) {
		super(graph, renderer);
	}
}
