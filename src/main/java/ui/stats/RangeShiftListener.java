/*
 * On each selection, moves both ends of a date axis by the same number of calendar months. The
 * constructor that takes the graph always uses minus three, and the other constructor takes any
 * count.
 */
package ui.stats;

import java.util.Calendar;
import java.util.Date;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.jfree.chart.axis.DateAxis;

/**
 * the << button: moves the date axis' range three months earlier
 */
class RangeShiftListener extends SelectionAdapter {
	private final DateAxis xAxis;
	private final int months;

	RangeShiftListener(RivalGraph graph, DateAxis xAxis) {
		this(xAxis, -3);
	}

	RangeShiftListener(DateAxis xAxis, int months) {
		this.xAxis = xAxis;
		this.months = months;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		// Each end is shifted on its own calendar, so the span can change when month lengths
		// differ. For example, a range ending on the 31st of one month, shifted back three months
		// to a 30-day month, ends on the 30th.
		xAxis.setRange(addMonths(xAxis.getMinimumDate()), addMonths(xAxis.getMaximumDate()));
	}

	private Date addMonths(Date date) {
		// Calendar.getInstance uses the default time zone and locale.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.add(Calendar.MONTH, months);
		return calendar.getTime();
	}
}
