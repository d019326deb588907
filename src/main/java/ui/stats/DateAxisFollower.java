/*
 * On each change of the date axis, rebuilds the shown iRating dataset of the road or oval graph
 * from its full dataset when line smoothing is on. It then stores the first and last visible day
 * on the graph and writes them into that discipline's date subtitle. The type fixed at
 * construction selects which static dataset, which date fields and which subtitle are touched.
 */
package ui.stats;

import java.util.Date;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.DateTickUnit;
import org.jfree.chart.event.AxisChangeEvent;
import org.jfree.chart.event.AxisChangeListener;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.title.TextTitle;

/**
 * follows the date axis: downsizes the iRating series to the visible dates again and shows them in the date subtitle
 */
class DateAxisFollower implements AxisChangeListener {
	private final RivalGraph graph;
	private final XYPlot plot;
	private final DateAxis xAxis;
	private final int type;

	/**
	 * chart and title are not kept, and this constructor always follows the road graph.
	 */
	DateAxisFollower(RivalGraph graph, XYPlot plot, JFreeChart chart, DateAxis xAxis, TextTitle title) {
		this(graph, plot, xAxis, RivalGraph.ROAD);
	}

	DateAxisFollower(RivalGraph graph, XYPlot plot, DateAxis xAxis, int type) {
		this.graph = graph;
		this.plot = plot;
		this.xAxis = xAxis;
		this.type = type;
	}

	@Override
	public void axisChanged(AxisChangeEvent event) {
		// With smoothing off, the stored dataset is left unchanged and only the dates and the
		// subtitle are updated.
		if (RivalGraph.lineSmoothing) {
			if (type == RivalGraph.ROAD) {
				RivalGraph.roadIRDataset = graph.downsizeDataset(plot, RivalGraph.roadIRDatasetFull, type);
			} else {
				RivalGraph.ovalIRDataset = graph.downsizeDataset(plot, RivalGraph.ovalIRDatasetFull, type);
			}
		}
		// A tick unit one day wide makes both bounds whole-day tick values that lie inside the
		// visible range.
		Date lowest = xAxis.calculateLowestVisibleTickValue(new DateTickUnit(DateTickUnit.DAY, 1));
		Date highest = xAxis.calculateHighestVisibleTickValue(new DateTickUnit(DateTickUnit.DAY, 1));
		TextTitle subtitle;
		if (type == RivalGraph.ROAD) {
			graph.lowestRoadDate = lowest;
			graph.highestRoadDate = highest;
			subtitle = graph.roadDateSubtitle;
		} else {
			graph.lowestOvalDate = lowest;
			graph.highestOvalDate = highest;
			subtitle = graph.ovalDateSubtitle;
		}
		// the subtitle is added once the graph is drawn
		if (subtitle != null) {
			// The text is the two tick dates formatted with the graph's df, joined by " - ".
			subtitle.setText(graph.df.format(lowest) + " - " + graph.df.format(highest));
		}
	}
}
