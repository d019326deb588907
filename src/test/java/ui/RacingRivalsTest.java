/*
 * Checks what a first start leaves behind with no sync run: the three tables in database schema
 * APP, the main window's title, the zero-count tracking label, the Sync button, and the menu bar's
 * three entries in order.
 */
package ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static ui.RunningProgram.find;
import static ui.RunningProgram.onUi;

import db.QueryEngine;

import java.sql.DatabaseMetaData;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MenuItem;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class RacingRivalsTest {

	@BeforeClass
	public static void start() throws Exception {
		RunningProgram.start();
	}

	@AfterClass
	public static void stop() {
		RunningProgram.stop();
	}

	@Test
	public void firstStartCreatesTheDatabaseAndOpensTheMainWindow() throws Exception {
		DatabaseMetaData db = QueryEngine.getDbConnection().getMetaData();
		for (String table : new String[] {"RIVAL", "IUSER", "SUBSESSION"}) {
			// getTables treats the upper-case name as a pattern within schema APP, and next() is
			// true only when at least one matching table exists.
			assertTrue(table, db.getTables(null, "APP", table, null).next());
		}
		assertEquals("Racing Rivals 1.0 (unregistered)", onUi(() -> UI.shell.getText()));
		// The two trailing spaces are part of the expected text, since find compares with equals.
		assertNotNull(onUi(() -> find(UI.shell, Label.class, "Tracking 0 rivals spanning 0 official race events  ")));
		assertNotNull("first-run Sync button", onUi(() -> find(UI.shell, Button.class, "Sync")));
		assertArrayEquals(new String[] {"Driver Stats", "About Racing Rivals", "Purchase Licence"}, onUi(() -> {
			MenuItem[] items = UI.shell.getMenuBar().getItems();
			String[] texts = new String[items.length];
			for (int i = 0; i < items.length; i++) {
				texts[i] = items[i].getText();
			}
			return texts;
		}));
	}
}
