package ui.stats;

import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;

/**
 * the Show iRating box of the oval graph
 */
class OvalShowIRatingListener extends ShowIRatingListener {
	OvalShowIRatingListener(RivalGraph graph, XYLineAndShapeRenderer renderer) {
		// Toggles series 0 of whichever renderer is passed, here the oval one.
		super(graph, renderer);
	}
}
