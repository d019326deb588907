/*
 * Tests the main window's and Driver Stats' queries against data that the class setup syncs once
 * from the program's test races. Leaderboard columns are taken from the live main window on the UI
 * thread. The filters, minimum races, mode and ordering are static or shared state, and the @After
 * method resets all of them after each test so the tests do not depend on their order. Tests that
 * change other shared data, such as friends, the rival directory, settings or the licence column,
 * put it back in finally blocks.
 */
package db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static ui.RunningProgram.find;
import static ui.RunningProgram.onUi;

import engine.SettingsLoader;

import entity.Rival;
import entity.RivalDir;
import entity.UserData;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Table;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import ui.RivalTableColumn;
import ui.RunningProgram;
import ui.UI;

/** the main window's and Driver Stats' queries, on the test races synced by the program */
public class QueryEngineTest {
	/**
	 * Shared by every test; its filter settings persist between tests until defaults() resets
	 * them.
	 */
	private static QueryEngine qe;
	/**
	 * The first Table found in the main window, used only to hand its columns to
	 * QueryEngine.setOrderCol.
	 */
	private static Table leaderboard;

	@BeforeClass
	public static void sync() throws Exception {
		RunningProgram.start();
		RunningProgram.sync("me@example.com", "secret", false);
		qe = UI.getQe();
		// SWT widgets may only be touched on the display thread, so the lookup runs through onUi.
		leaderboard = onUi(() -> find(RunningProgram.mainWindow(), Table.class, null));
	}

	@AfterClass
	public static void stop() {
		RunningProgram.stop();
	}

	@After
	public void defaults() throws Exception {
		// Puts back every setting a test may change: the friend/studied filter off with both boxes
		// on, both include boxes on, a minimum of one race, combined mode, and ordering by column
		// 2 descending.
		qe.setFilter(false);
		qe.setFriendsFilter(true);
		qe.setStudiedFilter(true);
		qe.setIncludeLosers(true);
		qe.setIncludeWinners(true);
		QueryEngine.setMpr("1");
		UI.setMode(UI.COMBINED);
		QueryEngine.setOrderCol(column(2));
		QueryEngine.setOrderDir(QueryEngine.DESCENDING);
	}

	@Test
	public void leaderboardListsEveryRivalButMeByWins() {
		List<Rival> rivals = qe.executeQuery();
		assertEquals(List.of("Al Friend", "Bo Both", "Cy Other", "Di Watch"), sorted(names(rivals)));
		// Under the default ordering by column 2 descending, Al Friend comes last of the four.
		assertEquals("Al Friend", rivals.get(3).getDisplayName());

		// resultsSize caps the list length. The finally block reloads the settings so the cap of 2
		// does not carry over into later tests.
		SettingsLoader.resultsSize = 2;
		try {
			assertEquals(2, qe.executeQuery().size());
		} finally {
			SettingsLoader.getSettings();
		}
	}

	@Test
	public void includeBoxesDropRivalsIBeatOrWhoBeatMe() {
		// Without losers only Al Friend remains, and without winners only Cy Other and Di Watch
		// remain, so each rival falls into exactly one of the two groups.
		qe.setIncludeLosers(false);
		assertEquals(List.of("Al Friend"), names(qe.executeQuery()));
		qe.setIncludeLosers(true);
		qe.setIncludeWinners(false);
		assertEquals(List.of("Cy Other", "Di Watch"), sorted(names(qe.executeQuery())));
	}

	@Test
	public void friendsAndStudiedFilter() {
		// The results show Bo Both is only a friend, Di Watch is only studied and Al Friend is
		// both; with both boxes on, the filter returns the union of the two sets.
		qe.setFilter(true);
		qe.setStudiedFilter(false);
		assertEquals(List.of("Al Friend", "Bo Both"), sorted(names(qe.executeQuery())));
		qe.setFriendsFilter(false);
		qe.setStudiedFilter(true);
		assertEquals(List.of("Al Friend", "Di Watch"), sorted(names(qe.executeQuery())));
		qe.setFriendsFilter(true);
		assertEquals(List.of("Al Friend", "Bo Both", "Di Watch"), sorted(names(qe.executeQuery())));
	}

	@Test
	public void friendsAndStudiedFilterAfterARestartForADriverWithoutFriends() {
		// An empty friends list with studied 503 and 504 is saved and read back, as after a
		// restart; with the filter on, only the studied rivals Al Friend and Di Watch remain.
		UserData noFriends = new UserData();
		noFriends.setFriendsList(new ArrayList<String>());
		noFriends.setStudiedList(List.of("503", "504"));
		UserDerbyDao.save(noFriends);
		try {
			UserData stored = UserDerbyDao.getUserData();
			UI.setFriends(stored.getFriendsList());
			UI.setStudied(stored.getStudiedList());
			qe.setFilter(true);
			assertEquals(List.of("Al Friend", "Di Watch"), sorted(names(qe.executeQuery())));
		} finally {
			// Puts back the friends list that the sync stored, 502 and 503.
			UI.setFriends(List.of("502", "503"));
		}
	}

	@Test
	public void minimumRaces() {
		QueryEngine.setMpr("2");
		// Bo Both is the only rival met in at least two races.
		assertEquals(List.of("Bo Both"), names(qe.executeQuery()));
	}

	@Test
	public void columnSortBothWays() throws Exception {
		QueryEngine.setOrderCol(column(4));
		QueryEngine.setOrderDir(QueryEngine.ASCENDING);
		// The descending order is the exact reverse of the ascending one.
		assertEquals(List.of("Cy Other", "Di Watch", "Bo Both", "Al Friend"), names(qe.executeQuery()));
		QueryEngine.setOrderDir(QueryEngine.DESCENDING);
		assertEquals(List.of("Al Friend", "Bo Both", "Di Watch", "Cy Other"), names(qe.executeQuery()));
		QueryEngine.setOrderCol(column(0));
		assertEquals("Di Watch", names(qe.executeQuery()).get(0));
	}

	@Test
	public void modesAreStoredAndSelectTheDiscipline() throws Exception {
		// setMode writes the mode to the database, and getModeFromDB reads it back.
		UI.setMode(UI.ROAD_ONLY);
		assertEquals(UI.ROAD_ONLY, QueryEngine.getModeFromDB());
		QueryEngine.setOrderCol(column(4));
		List<Rival> road = qe.executeQuery();
		assertEquals(List.of("Al Friend", "Bo Both", "Di Watch"), names(road));
		// Bo Both's road average is 75.0, which is 150 road points over two road races.
		assertEquals(75.0, road.get(1).getAvgPts(), 0.001);
		UI.setMode(UI.OVAL_ONLY);
		assertEquals(UI.OVAL_ONLY, QueryEngine.getModeFromDB());
		assertEquals(List.of("Bo Both", "Cy Other"), names(qe.executeQuery()));
		// In oval mode, Bo Both's previous races are limited to the single oval race 70001.
		assertEquals(List.of("70001"), firsts(qe.getPreviousRaces(502)));
	}

	@Test
	public void rivalDetailAndPreviousRaces() {
		Rival bo = qe.getRival(502);
		assertEquals("Bo Both", bo.getDisplayName());
		assertEquals(1, bo.getWins());
		assertEquals(2, bo.getLosses());
		assertEquals(1540, bo.getOvalLastIrating());
		assertEquals(1930, bo.getRoadLastIrating());
		List<String[]> races = qe.getPreviousRaces(502);
		// A previous-race row holds the subsession id, the formatted start time, the car and two
		// further numbers; in combined mode all three of Bo's races are listed, oldest first.
		assertArrayEquals(new String[] {"70001", "10th January 2026, 20:00", "Legends", "2", "1"}, races.get(0));
		assertEquals(List.of("70001", "80001", "80002"), firsts(races));
	}

	@Test
	public void searchRivalByNameOrId() {
		assertEquals("502", qe.getRival("Bo Both").getCustId());
		// Lookups by id and by name return the same cached instance.
		assertSame(qe.getRival(502), qe.getRival("Bo Both"));
		assertNull(qe.getRival("Nobody Raced"));
		// An id that never raced still gives a Rival, whose display name is "skeleton rival",
		// while an unknown name gives null.
		assertEquals("skeleton rival", qe.getRival(999).getDisplayName());
		// "bo" matches "Bo Both", so name filtering ignores case.
		assertEquals(List.of("Bo Both"), qe.filterRivalNames("bo"));
	}

	@Test
	public void rivalDirectoryWritesWhatItEvictsAndKeepsTheRivalJustFetched() {
		Rival bo = qe.getRival(502);
		// A rival marked dirty is written to the database when evicted, so the reload from the
		// database shows the new name; the finally block restores the name and saves it.
		bo.setDisplayName("Bo Renamed");
		bo.setDirty(true);
		RivalDir.evictAll();
		Rival reloaded = qe.getRival(502);
		try {
			assertEquals("Bo Renamed", reloaded.getDisplayName());
		} finally {
			reloaded.setDisplayName("Bo Both");
			reloaded.setDirty(true);
			RivalDir.saveAll();
		}

		// over 20000 drivers a quarter is evicted in hash order, where driver 1 would come first
		for (int id = 100000; RivalDir.rivalDir.size() < 20000; id++) {
			if (bucket(id + "") > bucket("1")) {
				RivalDir.rivalDir.put(id + "", new Rival(id));
			}
		}
		// Fetching driver 1 takes the directory past 20000 entries and triggers eviction; the
		// check is that the rival just fetched is still held.
		Rival fetched = qe.getRival(1);
		// The six-digit fillers are removed so that later tests see a directory of normal size.
		RivalDir.rivalDir.keySet().removeIf(id -> id.length() == 6);
		assertSame(fetched, RivalDir.rivalDir.get("1"));
	}

	@Test
	public void rivalDaoSavesAndDeletesARival() {
		RivalDerbyDao dao = new RivalDerbyDao();
		Rival gone = new Rival(9001);
		// The first save inserts and the second updates; both return true. After deleteRival, a
		// lookup by id finds nothing.
		assertTrue(dao.insertOrUpdate(gone));
		assertTrue("a second save turns the insert into an update", dao.insertOrUpdate(gone));
		assertTrue(dao.deleteRival(gone));
		assertNull(dao.getRival("9001"));
	}

	@Test
	public void searchBySubsessionOrLastRace() {
		assertEquals(List.of("Bo Both", "Di Watch"), names(qe.executeSubsessionQuery(80001)));
		// Without an argument, the query uses my last race, which Al Friend and Bo Both took part
		// in.
		assertEquals(List.of("Al Friend", "Bo Both"), names(qe.executeSubsessionQuery()));
	}

	@Test
	public void driverStats() {
		assertEquals(1, QueryEngine.getDriverStats());
		assertEquals(0.0, qe.getAvgPtsBetterThan(), 0.001);
		assertEquals(100.0, qe.getAvgIncPerRaceBetterThan(), 0.001);
		assertEquals("Bo Both", qe.getSafestRival().getDisplayName());
		assertEquals(100.0, qe.getBetterThanCarNum(), 0.001);
		assertEquals(80001, qe.getBiggestRoadWin().getSubsession());
		assertEquals(80001, qe.getBiggestRoadFinish().getSubsession());
		// The test races contain no oval win for me, so getBiggestOvalWin returns null while
		// getBiggestOvalFinish still finds race 70001.
		assertNull(qe.getBiggestOvalWin());
		assertEquals(70001, qe.getBiggestOvalFinish().getSubsession());
		assertEquals(80002, qe.getDirtiestRace().getSubsession());
		assertEquals(80001, qe.getCleanestRace().getSubsession());
		assertEquals(4.0, qe.getMyWorstRace().getInc(), 0.001);
		assertEquals(List.of("Bo Both"), names(qe.getClosestRivals(5)));
	}

	@Test
	public void vehicleAndTrackStats() {
		// The discipline set is passed as an SQL IN-list literal. The second argument is "ALL" or
		// a filter: a track name for vehicle stats and a car name for track stats.
		List<String[]> vehicles = QueryEngine.getVehicleStats("('R','O')", "ALL");
		// Each row holds the car name followed by seven numbers, all as text.
		assertArrayEquals(new String[] {"Skip Barber", "2", "1", "50", "45", "22", "2.5", "76"}, vehicles.get(0));
		assertArrayEquals(new String[] {"Legends", "1", "0", "0", "20", "20", "0", "50"}, vehicles.get(1));
		assertArrayEquals(new String[] {"Skip Barber", "1", "1", "100", "50", "50", "1", "80"},
				QueryEngine.getVehicleStats("('R')", "Road A").get(0));

		assertEquals(List.of("Road A", "Oval A", "Road B"), firsts(QueryEngine.getTrackStats("('R','O')", "ALL")));
		assertEquals(List.of("Oval A"), firsts(QueryEngine.getTrackStats("('R','O')", "Legends")));
	}

	@Test
	public void licenceCheckRefusesWhatIsNoUnlockCode() throws Exception {
		// Neither free text nor a well-formed but unknown string registers the program.
		assertFalse(QueryEngine.registerLicence("not an unlock code"));
		assertFalse(QueryEngine.registerLicence("AAAAAAAAAAAAAAAAAAAAAA=="));
		assertFalse(QueryEngine.isRegistered());
		// A non-empty but invalid LICENCE value still reads as unregistered; the finally block
		// resets the column to NULL.
		QueryEngine.getDbConnection().createStatement().executeUpdate("UPDATE APP.IUSER SET LICENCE = 'corrupt'");
		try {
			assertFalse(QueryEngine.isRegistered());
		} finally {
			QueryEngine.getDbConnection().createStatement().executeUpdate("UPDATE APP.IUSER SET LICENCE = NULL");
		}
	}

	/** HashMap's bucket for the key in the table of 32768 that a map of 20001 drivers has */
	private static int bucket(String key) {
		// HashMap spreads a hash by XORing its top 16 bits into the low bits, then masks it with
		// table size minus one (32767). With load factor 0.75, 20001 entries exceed 16384 × 0.75 =
		// 12288 but not 32768 × 0.75 = 24576, so the table has 32768 slots.
		int hash = key.hashCode();
		return (hash ^ (hash >>> 16)) & 32767;
	}

	private static RivalTableColumn column(int index) throws Exception {
		// The column is read on the UI thread.
		return onUi(() -> (RivalTableColumn) leaderboard.getColumn(index));
	}

	private static List<String> names(List<Rival> rivals) {
		List<String> names = new ArrayList<>();
		for (Rival rival : rivals) {
			names.add(rival.getDisplayName());
		}
		return names;
	}

	private static List<String> sorted(List<String> list) {
		// Sorts a copy in natural order so that checks on membership ignore the query's ordering;
		// the input list is left untouched.
		List<String> copy = new ArrayList<>(list);
		copy.sort(null);
		return copy;
	}

	private static List<String> firsts(List<String[]> rows) {
		List<String> firsts = new ArrayList<>();
		for (String[] row : rows) {
			// Keeps only the first cell of each row, such as the subsession id or the track name.
			firsts.add(row[0]);
		}
		return firsts;
	}
}
