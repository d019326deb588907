package ui.stats;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.title.TextTitle;

/**
 * follows the date axis of the oval graph
 */
class OvalDateAxisFollower extends DateAxisFollower {
	OvalDateAxisFollower(RivalGraph graph, XYPlot plot, JFreeChart chart, DateAxis xAxis, TextTitle title) {
		// Points the follower at the oval datasets, the oval dates and the oval date subtitle of
		// the graph.
		super(graph, plot, xAxis, RivalGraph.OVAL);
	}
}
