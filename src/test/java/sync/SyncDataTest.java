/*
 * Tests sign-in and sync from start to end against the membersite stub. Each test builds on the
 * database left by the one before, so they run in name order: a wrong password imports nothing,
 * the first sync imports races and rival totals, a second sync imports only a new race, and an
 * expired session signs in again. The count and row helpers read the first row of a query.
 */
package sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static ui.RunningProgram.find;
import static ui.RunningProgram.onUi;

import db.QueryEngine;
import db.UserDerbyDao;

import engine.webreader.WebReader2011Q3;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.security.auth.login.LoginException;

import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import ui.RunningProgram;
import ui.UI;

/**
 * NAME_ASCENDING is what runs a_ through d_ in sequence; renaming a test changes the database
 * state it starts from.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SyncDataTest {

	@BeforeClass
	public static void start() throws Exception {
		RunningProgram.start();
	}

	@AfterClass
	public static void stop() {
		RunningProgram.stop();
	}

	@Test
	public void a_wrongPasswordImportsNothing() throws Exception {
		UI.setUsername("me@example.com");
		UI.setPassword("wrong");
		try {
			new SyncData().performSync();
			fail("signed in with a wrong password");
		} catch (LoginException expected) {
		}
		// The failed sign-in leaves the session unauthenticated and both the user and race tables
		// empty.
		assertFalse(UI.isAuthenticated());
		assertEquals(0, count("select count(*) from APP.IUSER"));
		assertEquals(0, count("select count(*) from APP.SUBSESSION"));
	}

	@Test
	public void b_syncImportsTheRacesOfMyCarClass() throws Exception {
		// A synchronized list, since lookups may come from several threads during the sync.
		List<String> schemes = Collections.synchronizedList(new ArrayList<>());
		ProxySelector direct = ProxySelector.getDefault();
		// Records the scheme of every URI the program connects to and then delegates to the
		// previous selector; the finally block restores that selector for later tests.
		ProxySelector.setDefault(new ProxySelector() {
			public List<Proxy> select(URI uri) {
				schemes.add(uri.getScheme());
				return direct.select(uri);
			}

			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
		try {
			RunningProgram.sync("me@example.com", "secret", true);
		} finally {
			ProxySelector.setDefault(direct);
		}
		assertTrue(schemes.contains("https"));
		assertFalse("the session cookie goes over HTTPS only", schemes.contains("http"));

		// The user row holds CUSTID 501, the friends 502 and 503, the studied drivers 503 and 504,
		// and mode 0.
		assertArrayEquals(new Object[] {501, "502,503", "503,504", 0},
				row("select CUSTID, FRIENDS, STUDIED, MODE from APP.IUSER"));
		// the oval race without laps answers HTTP 500 and is skipped; the Formula Vee of race 80001 is another class
		assertEquals(9, count("select count(*) from APP.SUBSESSION"));
		// Neither the skipped race nor driver 506 of the other car class left any row.
		assertEquals(0, count("select count(*) from APP.SUBSESSION where SUBSESSION = 70002 or CUSTID = 506"));
		assertArrayEquals(new Object[] {"R", "Skip Barber", "Road B", 3, 2, 3, 12, 80, 2.0, 2.33, 12, 2.1, 1910, 1930, 20},
				row("select TYPE, CAR, TRACK, START, FINISH, MY_FINISH, CAR_NUMBER, POINTS, INC, AVG_INC, SR_CAT, SR, "
						+ "OLD_IRATING, NEW_IRATING, IRATING_CHANGE from APP.SUBSESSION where SUBSESSION = 80002 and CUSTID = 502"));

		// Bo Both, met in one oval and two road races
		assertArrayEquals(new Object[] {"Bo Both", 3, 1, 2, 1, 1, 3, 3, 206, 202, 68.66, 67.33, 2, "3", 7, 5, 1930},
				row("select DISPLAYNAME, RACES, WINS, LOSSES, FIRSTS, MY_FIRSTS, TOP5, MY_TOP5, TOTAL_PTS, MY_TOTAL_PTS, "
						+ "AVG_PTS, MY_AVG_PTS, OUTQUALIFIED, FASTEST_LAP, INC, MY_INC, LAST_IRATING from APP.RIVAL where CUSTID = 502"));
		assertArrayEquals(new Object[] {1, 0, 1, 1, 0, 56, 50, 3.0, 1.0, 1.0, 2.0, 2.0, 0.0, 1540},
				row("select O_RACES, O_WINS, O_LOSSES, O_FIRSTS, O_MY_FIRSTS, O_TOTAL_PTS, O_MY_TOTAL_PTS, O_AVG_START, "
						+ "O_AVG_FINISH, O_MY_AVG_START, O_MY_AVG_FINISH, O_AVG_INC, O_MY_AVG_INC, O_LAST_IRATING from APP.RIVAL where CUSTID = 502"));
		// R_AVG_PTS 75.0 is 150 / 2 and R_MY_AVG_PTS 76.0 is 152 / 2; LAST_IRATING equals this
		// road value of 1930.
		assertArrayEquals(new Object[] {2, 1, 1, 0, 1, 1, "2", 150, 152, 75.0, 76.0, 2.0, 2.0, 2.5, 2.5, 1930},
				row("select R_RACES, R_WINS, R_LOSSES, R_FIRSTS, R_MY_FIRSTS, R_OUTQUALIFIED, R_FASTEST_LAP, R_TOTAL_PTS, "
						+ "R_MY_TOTAL_PTS, R_AVG_PTS, R_MY_AVG_PTS, R_AVG_START, R_MY_AVG_FINISH, R_AVG_INC, R_MY_AVG_INC, "
						+ "R_LAST_IRATING from APP.RIVAL where CUSTID = 502"));

		// The label text, including its two trailing spaces, must match exactly for find to
		// succeed.
		assertNotNull(onUi(() -> find(RunningProgram.mainWindow(), Label.class,
				"Tracking 4 rivals spanning 3 official race events  ")));
		assertEquals(4, (int) onUi(() -> find(RunningProgram.mainWindow(), org.eclipse.swt.widgets.Table.class, null).getItemCount()));
		assertNotNull("the purchase window opens after an unregistered sync", onUi(() -> purchaseWindow()));

		// The saved login reads back as entered, while the PASSWORD column does not hold it as
		// plain text.
		String[] login = UserDerbyDao.getPassword();
		assertArrayEquals(new String[] {"me@example.com", "secret"}, login);
		assertNotEquals("secret", row("select PASSWORD from APP.IUSER")[0]);
	}

	@Test
	public void c_secondSyncImportsOnlyTheNewRace() throws Exception {
		Files.copy(RunningProgram.RACES.resolve("road/80002.csv"), RunningProgram.RACES.resolve("road/80003.csv"),
				StandardCopyOption.REPLACE_EXISTING);
		// Race 80002 copied as 80003 adds three rows, taking the table from 9 to 12. Bo's road
		// points grow from 150 by the 80 points of that race to 230.
		RunningProgram.sync("me@example.com", "secret", false);

		assertEquals(12, count("select count(*) from APP.SUBSESSION"));
		assertEquals(3, count("select count(*) from APP.SUBSESSION where SUBSESSION = 80003"));
		assertArrayEquals(new Object[] {4, 3, 230}, row("select RACES, R_RACES, R_TOTAL_PTS from APP.RIVAL where CUSTID = 502"));
		// This sync passed false where the first passed true, and the saved login now reads as two
		// empty strings.
		assertArrayEquals(new String[] {"", ""}, UserDerbyDao.getPassword());
	}

	@Test
	public void d_aSyncAfterTheSessionExpiredSignsInAgain() throws Exception {
		// With the expired cookie the first sync throws LoginException. The next sync signs in
		// again and imports the new race 80004.
		WebReader2011Q3.setCookie("member_token=expired; ");
		UI.setUsername("me+rr@example.com");
		UI.setPassword("secret");
		try {
			new SyncData().performSync();
			fail("synced on an expired session");
		} catch (LoginException expected) {
		}
		Files.copy(RunningProgram.RACES.resolve("road/80002.csv"), RunningProgram.RACES.resolve("road/80004.csv"));
		new SyncData().performSync();
		assertEquals(3, count("select count(*) from APP.SUBSESSION where SUBSESSION = 80004"));
	}

	private static Shell purchaseWindow() {
		// Returns the first undisposed shell with the purchase window's title, or null if there is
		// none.
		for (Shell shell : RunningProgram.display().getShells()) {
			if ("Racing Rivals".equals(shell.getText()) && !shell.isDisposed()) {
				return shell;
			}
		}
		return null;
	}

	static int count(String sql) throws SQLException {
		// The first column of the first row must be an Integer, as a Derby count(*) returns; any
		// other type throws ClassCastException.
		return (Integer) row(sql)[0];
	}

	static Object[] row(String sql) throws SQLException {
		try (Statement stmt = QueryEngine.getDbConnection().createStatement()) {
			ResultSet rs = stmt.executeQuery(sql);
			// Only the first row is read; on an empty result, getObject throws SQLException.
			rs.next();
			Object[] row = new Object[rs.getMetaData().getColumnCount()];
			for (int i = 0; i < row.length; i++) {
				Object value = rs.getObject(i + 1);
				// BigDecimal values are converted to double so that decimal columns compare equal
				// to literals such as 68.66.
				row[i] = value instanceof java.math.BigDecimal ? ((java.math.BigDecimal) value).doubleValue() : value;
			}
			return row;
		}
	}
}
