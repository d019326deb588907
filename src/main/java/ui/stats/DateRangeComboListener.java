/*
 * Applies the road or oval date range combo to its date axis. The first entry turns auto range
 * back on; any other entry sets the range from the start of a day precomputed on the graph to the
 * end of today.
 */
package ui.stats;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Combo;
import org.jfree.chart.axis.DateAxis;
import org.jfree.data.time.Day;

/**
 * the date range combo: All Events, Last 12 Months, Last 3 Months or Last 7 Days up to today
 */
class DateRangeComboListener extends SelectionAdapter {
	private final RivalGraph graph;
	private final DateAxis xAxis;
	private final int type;

	DateRangeComboListener(RivalGraph graph, DateAxis xAxis) {
		this(graph, xAxis, RivalGraph.ROAD);
	}

	DateRangeComboListener(RivalGraph graph, DateAxis xAxis, int type) {
		this.graph = graph;
		this.xAxis = xAxis;
		this.type = type;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		Combo combo = type == RivalGraph.ROAD ? RivalGraph.dateRangeComboRoad : RivalGraph.dateRangeComboOval;
		// The array positions follow the combo's entry order. Position 0 is null but is never
		// read, because choice 0 is handled before the array is indexed.
		Day[] start = {null, graph.twelveMonthsAgo, graph.threeMonthsAgo, graph.sevenDaysAgo};
		int choice = combo.getSelectionIndex();
		if (choice == 0) {
			xAxis.setAutoRange(true);
		} else {
			// For example, choice 2 sets the range from the start of threeMonthsAgo to the end of
			// today.
			xAxis.setRange(start[choice].getStart(), graph.today.getEnd());
		}
	}
}
