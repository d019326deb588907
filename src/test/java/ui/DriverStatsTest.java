/*
 * Drives the Driver Stats window inside the running program after one sync of the test races. The
 * class setup starts the program, syncs, and builds the window, so every test can read
 * DriverStats.shell; the close test rebuilds the window afterwards for any test that runs later.
 * Tests fire SWT Selection events straight at combos, buttons and table columns, then read cell
 * texts back through the column helper. All widget work goes through onUi, which runs it on the
 * display thread. The sort test builds its own table so that it checks SortListenerFactory apart
 * from the synced data.
 */
package ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static ui.RunningProgram.find;
import static ui.RunningProgram.onUi;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** the Driver Stats window, on the test races synced by the program */
public class DriverStatsTest {

	@BeforeClass
	public static void sync() throws Exception {
		RunningProgram.start();
		RunningProgram.sync("me@example.com", "secret", false);
		// createContents runs on the UI thread because SWT throws when widgets are made from any
		// other thread.
		onUi(() -> {
			DriverStats.createContents();
			return null;
		});
	}

	@AfterClass
	public static void stop() {
		RunningProgram.stop();
	}

	@Test
	public void windowHoldsTheStatsAndGraphTabsAndCloses() throws Exception {
		assertEquals(List.of("General Stats", "Vehicle Stats", "Track Stats", "Avg Points", "Avg Inc", "Road iR/SR Graph",
				"Oval iR/SR Graph"), onUi(() -> {
					List<String> tabs = new ArrayList<>();
					// find with null text returns the first TabFolder met depth-first under the
					// shell, so this relies on the stats folder being the first one.
					for (TabItem tab : find(DriverStats.shell, TabFolder.class, null).getItems()) {
						tabs.add(tab.getText());
					}
					return tabs;
				}));
		// The shell is held here so that the disposal check below looks at this instance, whatever
		// createContents later puts in DriverStats.shell.
		Shell shell = DriverStats.shell;
		onUi(() -> {
			// notifyListeners runs the button's selection handler directly, as a click would,
			// without any real mouse input.
			find(shell, Button.class, "Close Window").notifyListeners(SWT.Selection, new Event());
			return null;
		});
		assertTrue(onUi(() -> shell.isDisposed()));
		// The window is rebuilt so that tests running after this one still find a live
		// DriverStats.shell.
		onUi(() -> {
			DriverStats.createContents();
			return null;
		});
	}

	@Test
	public void generalStats() throws Exception {
		// Each text must match a label exactly, since find compares with equals, and assertNotNull
		// reports the missing text as its message.
		for (String text : new String[] {"0% of drivers raced (*)", "100% of drivers raced (*)", "Bo Both (2.33 inc/race, 3 races *)",
				"Skip Barber (80 pts for 1st)", "Insufficient race history to determine", "Legends (50 pts for 2nd)",
				"Skip Barber (2.33 inc/driver)", "Skip Barber (4 incidents)", "Bo Both"}) {
			assertNotNull(text, onUi(() -> find(DriverStats.shell, Label.class, text)));
		}
	}

	@Test
	public void vehicleTableFollowsTheDisciplineAndTrackChoices() throws Exception {
		assertEquals(List.of("Skip Barber", "Legends"), onUi(() -> column(vehicleTable(), 0)));
		assertEquals(List.of("Skip Barber"), onUi(() -> {
			// Children [2] and [1] of the table's parent are taken as the track and discipline
			// combos, so these indices depend on the creation order in that composite.
			Combo track = (Combo) vehicleTable().getParent().getChildren()[2];
			// select changes the combo without firing any event, so the Selection event is sent by
			// hand to make the window refill the table.
			track.select(track.indexOf("Road A"));
			track.notifyListeners(SWT.Selection, new Event());
			return column(vehicleTable(), 0);
		}));
		// This reads column 1 of the table that the step above left filtered to Road A, so it
		// depends on that filter still being in place.
		assertEquals(List.of("1"), onUi(() -> column(vehicleTable(), 1)));
		assertEquals(List.of("Legends"), onUi(() -> {
			Combo discipline = (Combo) vehicleTable().getParent().getChildren()[1];
			// Discipline is picked by index 2 rather than by its text, so reordering the combo's
			// items would change what this step tests.
			discipline.select(2);
			discipline.notifyListeners(SWT.Selection, new Event());
			return column(vehicleTable(), 0);
		}));
	}

	@Test
	public void trackTableFollowsTheCarChoice() throws Exception {
		// The Track Stats table is taken as child 4 of the composite holding the iRating Track
		// Stats label, with the car combo as child 2 below.
		Table tracks = onUi(() -> (Table) find(DriverStats.shell, Label.class, "iRating Track Stats").getParent().getChildren()[4]);
		assertEquals(List.of("Road A", "Oval A", "Road B"), onUi(() -> column(tracks, 0)));
		assertEquals(List.of("Oval A"), onUi(() -> {
			Combo car = (Combo) tracks.getParent().getChildren()[2];
			car.select(car.indexOf("Legends"));
			car.notifyListeners(SWT.Selection, new Event());
			return column(tracks, 0);
		}));
	}

	@Test
	public void sortListenerSortsNumbersAsNumbersAndTextAlphabetically() throws Exception {
		onUi(() -> {
			// The table lives in a new child shell on the program's display, so the window's own
			// tables are left untouched.
			Table table = new Table(new Shell(DriverStats.shell), SWT.NONE);
			// Column 0 sorts as text, column 1 as integers and column 2 as decimals, each with the
			// listener the factory returns for that type.
			for (int type : new int[] {SortListenerFactory.TEXT, SortListenerFactory.INTEGER, SortListenerFactory.DECIMAL}) {
				new TableColumn(table, SWT.NONE).addListener(SWT.Selection, SortListenerFactory.getListener(type));
			}
			for (String[] row : new String[][] {{"b", "9", "2.5"}, {"C", "-10", "10.25"}, {"a", "10", "2"}}) {
				new TableItem(table, SWT.NONE).setText(row);
			}
			// The first click on the integer column sorts descending as 10, 9, -10; a descending
			// string sort would give 9, 10, -10 instead.
			click(table, 1);
			assertEquals(List.of("10", "9", "-10"), column(table, 1));
			assertEquals(SWT.DOWN, table.getSortDirection());
			// A second click on the same column flips to ascending, and whole rows move, so the
			// text column follows as C, b, a.
			click(table, 1);
			assertEquals(List.of("-10", "9", "10"), column(table, 1));
			assertEquals(List.of("C", "b", "a"), column(table, 0));
			// Decimals compare by value as 10.25, 2.5, 2, whereas a descending string order would
			// give 2.5, 2, 10.25.
			click(table, 2);
			assertEquals(List.of("10.25", "2.5", "2"), column(table, 2));
			// Two clicks on the text column end ascending, and a first row of a means case is
			// ignored: in plain character order C sorts before a.
			click(table, 0);
			click(table, 0);
			// Comparing all three cells of the top row checks that each row moved as a whole.
			assertArrayEquals(new String[] {"a", "10", "2"}, new String[] {table.getItem(0).getText(0), table.getItem(0).getText(1),
					table.getItem(0).getText(2)});
			assertEquals(table.getColumn(0), table.getSortColumn());
			return null;
		});
	}

	/**
	 * Looks the table up afresh on each call, as child 4 of the composite holding the iRating
	 * Vehicle Stats label.
	 */
	private static Table vehicleTable() {
		return (Table) find(DriverStats.shell, Label.class, "iRating Vehicle Stats").getParent().getChildren()[4];
	}

	private static void click(Table table, int column) {
		// Sends a Selection event straight to the column, which is what triggers its sort listener
		// without a mouse.
		table.getColumn(column).notifyListeners(SWT.Selection, new Event());
	}

	/**
	 * Collects one column's texts from the top row down; an empty table gives an empty list.
	 */
	private static List<String> column(Table table, int column) {
		List<String> cells = new ArrayList<>();
		for (TableItem item : table.getItems()) {
			cells.add(item.getText(column));
		}
		return cells;
	}
}
