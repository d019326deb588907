package ui.stats;

import org.eclipse.swt.widgets.Button;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;

/**
 * the Show Safety Rating box of the oval graph
 */
class OvalShowSafetyRatingListener extends ShowSafetyRatingListener {
	OvalShowSafetyRatingListener(RivalGraph graph, XYLineAndShapeRenderer rendererNoShapes, Button normaliseSrTickbox) {
		// Behaves as the road listener. The renderer and box passed in decide which graph it
		// affects.
		super(graph, rendererNoShapes, normaliseSrTickbox);
	}
}
