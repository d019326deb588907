/*
 * Tests the Avg Points graph after a sync plus thirty extra road races inserted straight into the
 * database, so that one car has more than twenty-five races. The tab is drawn once into a separate
 * shell. Each test picks a discipline and a car in the tab's first two combos, then reads series 0
 * of the chart's dataset.
 */
package ui.stats;

import static org.junit.Assert.assertEquals;
import static ui.RunningProgram.find;
import static ui.RunningProgram.onUi;

import db.SubsessionDerbyDao;

import entity.Subsession;
import entity.Track;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.jfree.data.xy.XYDataset;
import org.jfree.experimental.chart.swt.ChartComposite;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import ui.RunningProgram;

/** the Avg Points tab of Driver Stats, on the test races synced by the program */
public class RollingAvgGraphTest {
	private static Composite tab;

	@BeforeClass
	public static void draw() throws Exception {
		RunningProgram.start();
		RunningProgram.sync("me@example.com", "secret", false);
		// thirty more road races in another car, scoring 1 to 30 points
		List<Subsession> races = new ArrayList<>();
		for (int i = 1; i <= 30; i++) {
			// Race i gets id 90000 + i and a start i days after a fixed instant, since 86,400,000
			// ms is one day, so the thirty races come one day apart and in order.
			races.add(new Subsession(90000 + i, new Timestamp(1790000000000L + i * 86400000L), 501, "R", "Window Car",
					new Track("Road C"), 1, 1, 1, 7, i, 0, 2000, 2000, 0, 13, 3.0));
		}
		new SubsessionDerbyDao().insertSubsession(races, 0);
		onUi(() -> {
			TabFolder folder = new TabFolder(new Shell(RunningProgram.display()), SWT.NONE);
			new AvgPtsGraph().drawGraph(folder);
			tab = (Composite) folder.getItem(0).getControl();
			return folder.getItem(0).getText();
		});
	}

	@AfterClass
	public static void stop() {
		RunningProgram.stop();
	}

	@Test
	public void seriesIsTheRollingAverageOfTheChosenDisciplineAndCar() throws Exception {
		onUi(() -> choose(0, "Road & Oval"));
		// If each point is the mean of the races so far, the first three races scored 50, 80 and
		// 72, because (50 + 80) / 2 = 65 and (50 + 80 + 72) / 3 = 202 / 3.
		assertEquals(List.of(50.0, 65.0, 202 / 3.0), onUi(() -> values().subList(0, 3)));
		onUi(() -> choose(0, "Road"));
		onUi(() -> choose(1, "Skip Barber"));
		// 80 and then 76 means a second Skip Barber road race of 72, since (80 + 72) / 2 = 76.
		assertEquals(List.of(80.0, 76.0), onUi(() -> values()));
		onUi(() -> choose(0, "Oval"));
		// Switching discipline refills the car combo, here with ALL and the single oval car.
		assertEquals(List.of("ALL", "Legends"), onUi(() -> List.of(combo(1).getItems())));
		assertEquals(List.of(50.0), onUi(() -> values()));
	}

	@Test
	public void averageKeepsTheLastTwentyFiveRaces() throws Exception {
		onUi(() -> choose(0, "Road"));
		onUi(() -> choose(1, "Window Car"));
		List<Double> values = onUi(() -> values());
		// At index 24 the window holds the races scoring 1 to 25, with a mean of 13; at index 29
		// it holds those scoring 6 to 30, with a mean of 18, where a mean over all thirty would be
		// 15.5.
		assertEquals(13.0, values.get(24), 0.001);
		assertEquals(18.0, values.get(29), 0.001);
	}

	private static Combo combo(int index) {
		return (Combo) tab.getChildren()[index];
	}

	private static Object choose(int combo, String item) {
		// select alone fires no event, so Selection is sent by hand to make the graph redraw.
		combo(combo).select(combo(combo).indexOf(item));
		combo(combo).notifyListeners(SWT.Selection, new Event());
		return null;
	}

	private static List<Double> values() {
		// getDataset() without an index returns dataset 0, and only its series 0 is read.
		XYDataset dataset = find(tab, ChartComposite.class, null).getChart().getXYPlot().getDataset();
		List<Double> values = new ArrayList<>();
		for (int item = 0; item < dataset.getItemCount(0); item++) {
			values.add(dataset.getYValue(0, item));
		}
		return values;
	}
}
