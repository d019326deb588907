/*
 * Builds the road and oval iR/SR graph tabs into a TabFolder in a shell of their own, after one
 * sync of the test races, and keeps each tab's composite in a static field. Tests change the
 * date-range combo, the arrow buttons and the check boxes by firing Selection, then read the
 * JFreeChart plot: the domain axis for dates, dataset 1 for safety rating values, and the
 * renderers for visibility. The graphs are shared across tests, so each test sees whatever state
 * an earlier one left behind.
 */
package ui.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ui.RunningProgram.find;
import static ui.RunningProgram.onUi;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.xy.XYDataset;
import org.jfree.experimental.chart.swt.ChartComposite;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import ui.RunningProgram;

/** the Road and Oval iR/SR graph tabs of Driver Stats and their controls, on the test races synced by the program */
public class RivalGraphTest {
	private static Composite road;
	private static Composite oval;

	@BeforeClass
	public static void draw() throws Exception {
		RunningProgram.start();
		RunningProgram.sync("me@example.com", "secret", false);
		onUi(() -> {
			// The folder sits in a separate shell on the program's display, so the graphs are
			// drawn apart from the Driver Stats window.
			TabFolder folder = new TabFolder(new Shell(RunningProgram.display()), SWT.NONE);
			RivalGraph graph = new RivalGraph();
			graph.drawRoadGraph(folder);
			graph.drawOvalGraph(folder);
			// The road and oval tabs are expected as items 0 and 1, in the order that the two draw
			// calls are made.
			road = (Composite) folder.getItem(0).getControl();
			oval = (Composite) folder.getItem(1).getControl();
			return null;
		});
	}

	@AfterClass
	public static void stop() {
		RunningProgram.stop();
	}

	@Test
	public void dateRangeChoicesAndArrowsMoveTheDateAxis() throws Exception {
		LocalDate today = LocalDate.now();
		onUi(() -> select(find(road, Combo.class, null), "Last 3 Months"));
		// Last 3 Months must put the axis start at local midnight three months before today.
		assertEquals(start(today.minusMonths(3)), onUi(() -> xAxis(road).getMinimumDate()));
		// The end must be one millisecond before tomorrow's start, the last instant of today: if
		// tomorrow starts at 1,000,000 ms, the maximum must be 999,999.
		assertEquals(start(today.plusDays(1)).getTime() - 1, (long) onUi(() -> xAxis(road).getMaximumDate().getTime()));
		// The back arrow shifts the range by one span, so the start moves three more months back,
		// and the forward arrow returns it to where it was.
		onUi(() -> press(road, "<<"));
		assertEquals(start(today.minusMonths(3).minusMonths(3)), onUi(() -> xAxis(road).getMinimumDate()));
		onUi(() -> press(road, ">>"));
		assertEquals(start(today.minusMonths(3)), onUi(() -> xAxis(road).getMinimumDate()));
		onUi(() -> select(find(road, Combo.class, null), "Last 7 Days"));
		assertEquals(start(today.minusDays(7)), onUi(() -> xAxis(road).getMinimumDate()));
		onUi(() -> select(find(road, Combo.class, null), "All Events"));
		// All Events drops the fixed range and puts the axis back on auto range.
		assertTrue(onUi(() -> xAxis(road).isAutoRange()));
	}

	@Test
	public void normaliseSrSwitchesBetweenLicenceLevelPlusSrAndPlainSr() throws Exception {
		// The values are rounded and sorted, so only the set of points is compared; normalising
		// must take 11 off each road value, turning 13.5 into 2.5.
		assertEquals(List.of(13.5, 13.8), onUi(() -> srValues(road)));
		onUi(() -> press(road, "Normalise SR"));
		assertEquals(List.of(2.5, 2.8), onUi(() -> srValues(road)));
		onUi(() -> press(road, "Normalise SR"));
		assertEquals(List.of(13.5, 13.8), onUi(() -> srValues(road)));

		// The oval tab toggles on its own, and the static flags must then read true for road and
		// false for oval, so each tab keeps a separate flag.
		onUi(() -> press(oval, "Normalise SR"));
		assertEquals(List.of(3.1), onUi(() -> srValues(oval)));
		assertTrue(RivalGraph.NORMALISE_ROAD_SR);
		assertFalse(RivalGraph.NORMALISE_OVAL_SR);
	}

	@Test
	public void showBoxesHideTheSeries() throws Exception {
		onUi(() -> press(road, "Show iRating"));
		// Unticking Show iRating hides series 0 of renderer 0, while Show Safety Rating hides
		// renderer 1 as a whole and also disables Normalise SR.
		assertFalse(onUi(() -> plot(road).getRenderer(0).isSeriesVisible(0)));
		onUi(() -> press(road, "Show Safety Rating"));
		assertFalse(onUi(() -> plot(road).getRenderer(1).getBaseSeriesVisible()));
		assertFalse(onUi(() -> find(road, Button.class, "Normalise SR").isEnabled()));
		// Pressing both boxes again restores the series and re-enables the button; the checks here
		// assume that both boxes start ticked.
		onUi(() -> press(road, "Show iRating"));
		onUi(() -> press(road, "Show Safety Rating"));
		assertTrue(onUi(() -> plot(road).getRenderer(0).isSeriesVisible(0)));
		assertTrue(onUi(() -> find(road, Button.class, "Normalise SR").isEnabled()));
	}

	private static Date start(LocalDate day) {
		// Gives the Date of the day's local midnight, matching how the expected axis bounds are
		// built.
		return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
	}

	private static XYPlot plot(Composite tab) {
		return find(tab, ChartComposite.class, null).getChart().getXYPlot();
	}

	private static DateAxis xAxis(Composite tab) {
		return (DateAxis) plot(tab).getDomainAxis();
	}

	/**
	 * Reads every series of dataset 1, rounds each value to two decimals to absorb floating-point
	 * error, and sorts ascending so series order does not matter; for example, 13.499999 becomes
	 * 13.5.
	 */
	private static List<Double> srValues(Composite tab) {
		List<Double> values = new ArrayList<>();
		XYDataset sr = plot(tab).getDataset(1);
		for (int series = 0; series < sr.getSeriesCount(); series++) {
			for (int item = 0; item < sr.getItemCount(series); item++) {
				values.add(Math.round(sr.getYValue(series, item) * 100) / 100.0);
			}
		}
		values.sort(null);
		return values;
	}

	private static Object select(Combo combo, String item) {
		combo.select(combo.indexOf(item));
		combo.notifyListeners(SWT.Selection, new Event());
		return null;
	}

	private static Object press(Composite tab, String text) {
		Button button = find(tab, Button.class, text);
		// Only check boxes flip their state before the event; push buttons such as the arrows just
		// get the event.
		if ((button.getStyle() & SWT.CHECK) != 0) {
			button.setSelection(!button.getSelection());
		}
		button.notifyListeners(SWT.Selection, new Event());
		return null;
	}
}
