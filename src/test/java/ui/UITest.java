/*
 * Tests the main window after one sync of the test races, with all tests sharing that synced
 * state: leaderboard colours, the include boxes with Search, header sorting, rival selection, the
 * two search boxes and the mode buttons. Controls are reached through find, and through beside,
 * which picks a control by its position among the siblings of a label. click stands in for a user
 * by setting a check or radio state before firing Selection. Results that the window fills in
 * after the event are polled with waitFor instead of being read at once.
 */
package ui;

import static org.junit.Assert.assertEquals;
import static ui.RunningProgram.find;
import static ui.RunningProgram.onUi;
import static ui.RunningProgram.waitFor;

import db.QueryEngine;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** the main window's controls, on the test races synced by the program */
public class UITest {

	@BeforeClass
	public static void sync() throws Exception {
		RunningProgram.start();
		RunningProgram.sync("me@example.com", "secret", false);
	}

	@AfterClass
	public static void stop() {
		RunningProgram.stop();
	}

	@Test
	public void leaderboardColoursFriendsGreenStudiedBlueBothPurple() throws Exception {
		// Backgrounds are compared as exact RGB values; row returns null for a name that is not
		// listed, which fails here with a NullPointerException thrown inside onUi.
		assertEquals(new RGB(195, 255, 196), onUi(() -> row("Bo Both").getBackground().getRGB()));
		assertEquals(new RGB(199, 237, 255), onUi(() -> row("Di Watch").getBackground().getRGB()));
		assertEquals(new RGB(233, 205, 255), onUi(() -> row("Al Friend").getBackground().getRGB()));
	}

	@Test
	public void searchWithBothIncludeBoxesUntickedReturnsNoRivals() throws Exception {
		onUi(() -> {
			// Offset -1 takes the control just before each label, which must be its check box.
			click(beside("Include rivals I've beaten", -1), false);
			click(beside("Include rivals that have beaten me", -1), false);
			click(find(UI.shell, Button.class, "Search"), false);
			return null;
		});
		waitFor(() -> "No Rivals Returned".equals(table().getItem(0).getText()));
		onUi(() -> {
			// Both boxes are ticked again so that later tests see the full leaderboard, which must
			// come back as four rows.
			click(beside("Include rivals I've beaten", -1), true);
			click(beside("Include rivals that have beaten me", -1), true);
			click(find(UI.shell, Button.class, "Search"), false);
			return null;
		});
		waitFor(() -> table().getItemCount() == 4);
	}

	@Test
	public void headerClickSortsTheLeaderboardBothWays() throws Exception {
		// Column 4 is chosen by index; the table is polled until it is enabled again and reports
		// that column as the sort column, and only then are the names read.
		onUi(() -> click(table().getColumn(4), false));
		waitFor(() -> table().isEnabled() && table().getSortColumn() == table().getColumn(4));
		assertEquals(List.of("Al Friend", "Bo Both", "Di Watch", "Cy Other"), onUi(() -> names()));
		// The second click must reverse the order exactly and set the direction to SWT.UP.
		onUi(() -> click(table().getColumn(4), false));
		waitFor(() -> table().isEnabled() && table().getSortDirection() == SWT.UP);
		assertEquals(List.of("Cy Other", "Di Watch", "Bo Both", "Al Friend"), onUi(() -> names()));
	}

	@Test
	public void selectingARivalShowsTheDetailAndPreviousRaces() throws Exception {
		onUi(() -> {
			// SWT table selection events carry the chosen row in item, so the event is built with
			// it.
			Event event = new Event();
			event.item = row("Bo Both");
			table().notifyListeners(SWT.Selection, event);
			return null;
		});
		assertEquals("Detail - Combined Road + Oval", onUi(() -> find(UI.shell, Group.class, "Detail - Combined Road + Oval").getText()));
		// The top tree items are cars with their race counts, and they are expected in this order.
		assertEquals(List.of("Legends (1 race)", "Skip Barber (2 races)"), onUi(() -> {
			List<String> cars = new ArrayList<>();
			for (TreeItem car : find(UI.shell, Tree.class, null).getItems()) {
				cars.add(car.getText());
			}
			return cars;
		}));
		assertEquals("70001", onUi(() -> {
			Tree tree = find(UI.shell, Tree.class, null);
			// Selecting the first race under the first car must copy that race's subsession into
			// the text box one place after the subsession label.
			tree.setSelection(tree.getItem(0).getItem(0));
			tree.notifyListeners(SWT.Selection, new Event());
			return ((Text) beside("Search by subsession (or leave blank to retrieve last race) : ", 1)).getText();
		}));
	}

	@Test
	public void searchRivalByNameOrId() throws Exception {
		// An unknown id must put never raced in the field three places after the label, while a
		// known name leaves that field empty and shows the rival in a label.
		assertEquals("never raced", onUi(() -> searchRival("999")));
		assertEquals("", onUi(() -> searchRival("Bo Both")));
		assertEquals("Bo Both", onUi(() -> find(UI.shell, Label.class, "Bo Both").getText()));
	}

	@Test
	public void searchBySubsessionOrLastRace() throws Exception {
		// A blank subsession stands for the last race; both searches are checked by the
		// leaderboard names in row order.
		assertEquals(List.of("Bo Both", "Di Watch"), onUi(() -> searchSubsession("80001")));
		assertEquals(List.of("Al Friend", "Bo Both"), onUi(() -> searchSubsession("")));
	}

	@Test
	public void modeButtonsStoreTheMode() throws Exception {
		onUi(() -> click(find(UI.shell, Button.class, "Road Results Only"), true));
		// The mode is read from the database on the test thread right after the event, so the
		// radio handler must store it during the Selection call.
		assertEquals(UI.ROAD_ONLY, QueryEngine.getModeFromDB());
		onUi(() -> click(find(UI.shell, Button.class, "Combined Results"), true));
		assertEquals(UI.COMBINED, QueryEngine.getModeFromDB());
	}

	/**
	 * Relies on the layout order label, text box, button, result field, which sit at offsets 1 to
	 * 3 after the label.
	 */
	private static String searchRival(String nameOrId) {
		Text searchBox = (Text) beside("Search rival by name or id : ", 1);
		searchBox.setText(nameOrId);
		click(beside("Search rival by name or id : ", 2), false);
		return ((Text) beside("Search rival by name or id : ", 3)).getText();
	}

	private static List<String> searchSubsession(String subsession) {
		((Text) beside("Search by subsession (or leave blank to retrieve last race) : ", 1)).setText(subsession);
		click(beside("Search by subsession (or leave blank to retrieve last race) : ", 2), false);
		return names();
	}

	private static Table table() {
		// The first Table met depth-first under the shell is taken as the leaderboard.
		return find(UI.shell, Table.class, null);
	}

	private static TableItem row(String name) {
		for (TableItem item : table().getItems()) {
			// Only the first column's text is matched, and the first matching row wins.
			if (item.getText().equals(name)) {
				return item;
			}
		}
		return null;
	}

	private static List<String> names() {
		List<String> names = new ArrayList<>();
		for (TableItem item : table().getItems()) {
			names.add(item.getText());
		}
		return names;
	}

	/** the control that stands the offset after the label with this text */
	private static Control beside(String label, int offset) {
		// find returns some label with this text, and the loop then steps offset places from the
		// first sibling with the same text. A missing label throws a NullPointerException, and an
		// offset past either end throws ArrayIndexOutOfBoundsException.
		Control[] siblings = find(UI.shell, Label.class, label).getParent().getChildren();
		for (int i = 0; i < siblings.length; i++) {
			if (siblings[i] instanceof Label && label.equals(((Label) siblings[i]).getText())) {
				return siblings[i + offset];
			}
		}
		return null;
	}

	private static Object click(Widget button, boolean selected) {
		// Only check boxes and radio buttons take the selected flag; push buttons and table
		// columns just get the event, as a click would give them.
		if (button instanceof Button && (((Button) button).getStyle() & (SWT.CHECK | SWT.RADIO)) != 0) {
			((Button) button).setSelection(selected);
		}
		button.notifyListeners(SWT.Selection, new Event());
		return null;
	}
}
