package db;

import engine.SettingsLoader;
import engine.Utility;

import entity.Rival;
import entity.RivalDir;
import entity.SafetyRecord;
import entity.Subsession;
import entity.Track;

import exception.LicenceForAnotherPersonException;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLSyntaxErrorException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.NavigableMap;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.jfree.data.time.Minute;
import org.jfree.data.time.TimeSeries;

import ui.RivalTableColumn;
import ui.UI;

/**
 * Every query goes through the single static dbConnection, and each method catches SQLException
 * itself. On failure a method logs the error and returns an empty or partial list, a default mode
 * of 0, -1 or false, or the previous static value, instead of throwing.
 */
public class QueryEngine {
	
	private static final Logger logger = Logger.getRootLogger();

	/**
	 * Assigned once by the static block below and shared by every method. Statements are created
	 * for each call, except the leaderboard statement, which stays open between calls.
	 */
	private static Connection dbConnection;
	
	/**
	 * Holds the number of APP.RIVAL rows minus the user's own row, as adjusted by setNumRivals.
	 */
	private static int numRivals;
	
	/**
	 * Filled from the user's own RIVAL row in updateDBStats, and also writable through setName.
	 */
	private static String displayName;
	
	private static GetDbConnection gbc = new GetDbConnection();
	
	static {
		// Runs when the class loads, after gbc has been built, so a connection is in place before
		// any static query method can run.
		setDbConnection(GetDbConnection.getDbConnection());
	}
		
	/**
	 * Index from 0 to 2 into TYPE, TABLE_PREFIX and every column-name array below. Any other value
	 * makes the query builders throw ArrayIndexOutOfBoundsException. It starts at 0 and the
	 * constructor replaces it with the value stored in APP.IUSER.
	 */
	private static int mode = 0;
	
	/**
	 * SQL literal lists used inside IN (...) clauses. Index 0 matches both session types, index 1
	 * matches only 'O' (counted as oval by updateDBStats) and index 2 matches only 'R' (counted as
	 * road). Entries 1 and 2 hold a single literal, so they also work after "TYPE =".
	 */
	private static final String[] TYPE = {"'R','O'", "'O'", "'R'"};
	/**
	 * Prepended to the sort column in executeQuery so that ORDER BY uses the same mode-specific
	 * column as the SELECT. For example, mode 2 turns "WINS" into "R_WINS".
	 */
	private static final String[] TABLE_PREFIX = {"", "O_", "R_"};
	/**
	 * Each of these arrays has the combined, oval and road column name at indexes 0, 1 and 2. The
	 * queries select and read columns by name[mode], so the same Rival setters receive combined,
	 * oval-only or road-only figures depending on the mode.
	 */
	private static final String[] RACES = {"RACES", "O_RACES", "R_RACES"};
	private static final String[] WINS = {"WINS", "O_WINS", "R_WINS"};
	private static final String[] LOSSES = {"LOSSES", "O_LOSSES", "R_LOSSES"};
	private static final String[] FIRSTS = {"FIRSTS", "O_FIRSTS", "R_FIRSTS"};
	private static final String[] MY_FIRSTS = {"MY_FIRSTS", "O_MY_FIRSTS", "R_MY_FIRSTS"};
	private static final String[] TOP5 = {"TOP5", "O_TOP5", "R_TOP5"};
	private static final String[] MY_TOP5 = {"MY_TOP5", "O_MY_TOP5", "R_MY_TOP5"};
	private static final String[] TOTAL_PTS = {"TOTAL_PTS", "O_TOTAL_PTS", "R_TOTAL_PTS"};
	private static final String[] MY_TOTAL_PTS = {"MY_TOTAL_PTS", "O_MY_TOTAL_PTS", "R_MY_TOTAL_PTS"};
	private static final String[] AVG_PTS = {"AVG_PTS", "O_AVG_PTS", "R_AVG_PTS"};
	private static final String[] MY_AVG_PTS = {"MY_AVG_PTS", "O_MY_AVG_PTS", "R_MY_AVG_PTS"};
	private static final String[] OUTQUALIFIED = {"OUTQUALIFIED", "O_OUTQUALIFIED", "R_OUTQUALIFIED"};
	private static final String[] FASTEST_LAP = {"FASTEST_LAP", "O_FASTEST_LAP", "R_FASTEST_LAP"};
	private static final String[] AVG_START = {"AVG_START", "O_AVG_START", "R_AVG_START"};
	private static final String[] MY_AVG_START = {"MY_AVG_START", "O_MY_AVG_START", "R_MY_AVG_START"};
	private static final String[] AVG_FINISH = {"AVG_FINISH", "O_AVG_FINISH", "R_AVG_FINISH"};
	private static final String[] MY_AVG_FINISH = {"MY_AVG_FINISH", "O_MY_AVG_FINISH", "R_MY_AVG_FINISH"};
	private static final String[] INC = {"INC", "O_INC", "R_INC"};
	private static final String[] MY_INC = {"MY_INC", "O_MY_INC", "R_MY_INC"};
	private static final String[] AVG_INC = {"AVG_INC", "O_AVG_INC", "R_AVG_INC"};
	private static final String[] MY_AVG_INC = {"MY_AVG_INC", "O_MY_AVG_INC", "R_MY_AVG_INC"};
	private static final String[] LAST_IRATING = {"LAST_IRATING", "O_LAST_IRATING", "R_LAST_IRATING"};
	/**
	 * LAST_SUBSESSION is the last mode-specific column. The RIVAL queries read the same list of 24
	 * columns in the same order, so adding a statistic means adding an array here and a matching
	 * select term and setter call in each query method.
	 */
	private static final String[] LAST_SUBSESSION = {"LAST_SUBSESSION", "O_LAST_SUBSESSION", "R_LAST_SUBSESSION"};
	
	/**
	 * Sum of numRoadSessions and numOvalSessions, set by updateDBStats. getDriverStats uses it as
	 * the divisor for betterThanCarNum.
	 */
	private static int numSessions;
	
	private static int numRoadSessions;
	
	private static int numOvalSessions;
	
	/**
	 * Created by the constructor, not at class load. The static getDriverStats dereferences it, so
	 * it needs an instance to exist first.
	 */
	private static RivalDir rivalDir;
	
	/**
	 * Minimum race count for the leaderboard. It is concatenated into the SQL as "RACES >= mpr",
	 * so it has to be numeric text.
	 */
	private static String mpr = SettingsLoader.minRaces;
	
	/**
	 * Master switch for the leaderboard. When true, executeQuery adds a CUSTID IN (...)
	 * restriction built from the friends and/or studied lists that the two flags below select.
	 */
	private boolean filter = false;
	
	private boolean friendsFilter = true;
	
	private boolean studiedFilter = true;
	
	/**
	 * When false, executeQuery keeps only rows whose mode-specific WINS column is 0.
	 */
	private boolean includeLosers = true;
	
	/**
	 * When false, executeQuery keeps only rows whose mode-specific LOSSES column is 0.
	 */
	private boolean includeWinners = true;
	
	/**
	 * Refreshed from UI.getFriendsAsString every time a friends-filtered leaderboard query is
	 * built. It is placed straight inside IN (...), so it is expected to be comma-separated id
	 * text.
	 */
	private static String friends;
	
	/**
	 * Refreshed from UI.getStudiedAsString in the same way as friends, and appended to the same IN
	 * list.
	 */
	private static String studied;
	
	public static final String ASCENDING = "ASC";
	
	public static final String DESCENDING = "DESC";
	
	/**
	 * Holds the column name without the mode prefix, as given by RivalTableColumn.getDBColName. It
	 * starts as "WINS" because mode is still 0 when the class initialises.
	 */
	private static String orderCol = WINS[mode];
	
	/**
	 * Rebuilt from orderCol on every executeQuery call, so any value set here beforehand is
	 * overwritten.
	 */
	private static String dbFormattedOrderCol = WINS[mode];
	
	/**
	 * Appended directly after the sort column, so it should be ASCENDING or DESCENDING.
	 */
	private static String orderDir = DESCENDING;
	
	/**
	 * Display names in ascending order, as returned by the database. Each loadRivalNames call
	 * replaces the whole list.
	 */
	private static List<String> allRivalNames;
	
	/**
	 * Stays open after executeQuery returns and is closed only at the start of the next
	 * executeQuery call.
	 */
	private static PreparedStatement stmtLeaderboardQuery;
	
	// methods for all those nasty query stats below
	
	static double avgPtsBetterThan = -1;
	
	/**
	 * Percentage of rivals with more than two races whose AVG_INC is higher than the user's own.
	 * It is -1 until getDriverStats runs.
	 */
	static double avgIncPerRaceBetterThan = -1;
	
	/**
	 * getDriverStats replaces both on every run, or sets them to null when no rival has more than
	 * two races.
	 */
	static Rival safestRival, riskiestRival;

	/**
	 * Percentage of the user's own subsession rows where FINISH is not greater than CAR_NUMBER.
	 */
	static double betterThanCarNum = -1; // -1 until the driver stats have been calculated
	
	double incBetterThanField = -1;
	
	/**
	 * getDriverStats sets each of these to the top row of its own query, or to null when that
	 * query returns nothing.
	 */
	static Subsession biggestRoadWin, biggestRoadFinish, biggestOvalWin, biggestOvalFinish, dirtiestRace, 
	cleanestRace, myWorstRace;
	
	/**
	 * Copied from the losses figure of the user's own Rival.
	 */
	static int cleanSheets = -1; // -1 until the driver stats have been calculated
	
	/**
	 * Latest result of getVehicleStats. Callers get this same list object, so a later call
	 * replaces the field but leaves lists already handed out unchanged.
	 */
	static List<String[]> vehicleStats;
	
	/**
	 * Latest result of getTrackStats, shared with callers in the same way as vehicleStats.
	 */
	static List<String[]> trackStats;
	
	public static String getDisplayName() {
		return displayName;
	}
	
	public static void setName(String name) {
		QueryEngine.displayName = name;
	}
	
	/**
	 * Reuses one Statement for five queries. Under JDBC, running a new query on a statement closes
	 * its previous ResultSet, so each result is read before the next query runs. Sessions are
	 * counted as distinct SUBSESSION ids per type, so a race stored as many driver rows counts
	 * once. Run this before getDriverStats, which divides by numSessions.
	 */
	public static void updateDBStats() {
		
		try {
			
			Statement stmt = dbConnection.createStatement();
			
			ResultSet rs = stmt.executeQuery("select count(*) from APP.RIVAL");
			if (rs.next()) {
				// The count column has no alias, so it is read by the generated label "1".
				setNumRivals(rs.getInt("1"));
			}
			rs = stmt.executeQuery("select count(distinct(SUBSESSION)) from APP.SUBSESSION WHERE TYPE = " + TYPE[2]);
			if (rs.next()) {
				setNumRoadSessions(rs.getInt("1"));
			}
			rs = stmt.executeQuery("select count(distinct(SUBSESSION)) from APP.SUBSESSION WHERE TYPE = " + TYPE[1]);
			if (rs.next()) {
				setNumOvalSessions(rs.getInt("1"));
			}
			// Total sessions are the sum of the two types; for example, 30 road and 12 oval give
			// 42.
			setNumSessions(getNumRoadSessions() + getNumOvalSessions());
			
			// The display name comes from the row whose CUSTID is the user's own id. If there is
			// no such row, the previous name is kept.
			rs = stmt.executeQuery("select DISPLAYNAME from APP.RIVAL WHERE CUSTID = " + SettingsLoader.getCustId());
			if (rs.next()) {
				setName(rs.getString("DISPLAYNAME"));
			}
			// Closing the statement also closes the last ResultSet it produced.
			stmt.close();
			
		} catch (SQLException e) {
			logger.error("unable to update db stats", e.fillInStackTrace());
		}					
		
	}
	
	public static int getNumRivals() {
		return numRivals;
	}

	/**
	 * Subtracts one only when the count is positive, so an empty table stays at 0 instead of
	 * becoming -1. For example, 51 rows give 50 rivals.
	 */
	public static void setNumRivals(int numRivals) {
		if (numRivals > 0) {
			numRivals--; // you are a rival in the database
		}
		logger.debug("number of rivals in database : " + numRivals);
		QueryEngine.numRivals = numRivals;
	}

	public static int getNumSessions() {
		return numSessions;
	}

	public static void setNumSessions(int numSessions) {
		logger.debug("number of sessions in database : " + numSessions);
		QueryEngine.numSessions = numSessions;
	}
	
	public static int getNumRoadSessions() {
		return numRoadSessions;
	}

	public static void setNumRoadSessions(int numRoadSessions) {
		logger.debug("number of Road sessions in database : " + numRoadSessions);
		QueryEngine.numRoadSessions = numRoadSessions;
	}

	public static int getNumOvalSessions() {
		return numOvalSessions;
	}

	public static void setNumOvalSessions(int numOvalSessions) {
		logger.debug("number of Oval sessions in database : " + numOvalSessions);
		QueryEngine.numOvalSessions = numOvalSessions;
	}

	public static void setDbConnection(Connection c) {
		QueryEngine.dbConnection = c;
	}

	public boolean isFilter() {
		return filter;
	}

	public void setFilter(boolean filter) {
		logger.debug("setting main filter to " + filter);
		this.filter = filter;
	}
	
	public boolean isFriendsFilter() {
		return friendsFilter;
	}

	public void setFriendsFilter(boolean friendsFilter) {
		logger.debug("setting friends filter to " + friendsFilter);
		this.friendsFilter = friendsFilter;
	}
	
	public boolean isStudiedFilter() {
		return studiedFilter;
	}

	public void setStudiedFilter(boolean studiedFilter) {
		logger.debug("setting studied filter to " + studiedFilter);
		this.studiedFilter = studiedFilter;
	}

	public boolean isIncludeLosers() {
		return includeLosers;
	}

	public void setIncludeLosers(boolean includeLosers) {
		this.includeLosers = includeLosers;
	}

	public boolean isIncludeWinners() {
		return includeWinners;
	}

	public void setIncludeWinners(boolean includeWinners) {
		this.includeWinners = includeWinners;
	}

	public static String getMpr() {
		return mpr;
	}

	public static void setMpr(String mpr) {
		QueryEngine.mpr = mpr;
	}

	public static String getFriends() {
		return friends;
	}

	public static void setFriends(String friends) {
		QueryEngine.friends = friends;
	}
	
	public static String getStudied() {
		return studied;
	}

	public static void setStudied(String studied) {
		QueryEngine.studied = studied;
	}

	/**
	 * The order of the steps matters. rivalDir has to exist before any rival is fetched, the name
	 * list is loaded for filterRivalNames, and setMode writes the mode it just read back to the
	 * database as well as setting the field.
	 */
	public QueryEngine() {
		
		logger.debug("new QueryEngine instance created");
		
		logger.debug("query engine is creating its connection");
		
		rivalDir = new RivalDir();
		
		loadRivalNames();
		
		setMode(getModeFromDB());

	}
	
	/**
	 * Reads MODE from every IUSER row, so the last row read wins. It returns 0 when there are no
	 * rows or when an SQLException occurs. Only SQLException is caught, so a null or non-numeric
	 * MODE passes a NumberFormatException from parseInt up to the caller.
	 */
	public static int getModeFromDB() {
		
		String query = "SELECT MODE FROM APP.IUSER";
		String res;
		
		int result = 0;
		
		try {
			logger.debug("retrieving application mode");
			logger.debug(query);
			Statement stmt = dbConnection.createStatement();
			ResultSet rs = stmt.executeQuery(query);
			while (rs.next()) {
				res = rs.getString("MODE");
				result = Integer.parseInt(res);
				logger.debug("application mode was retrieved from DB and is " + result);
			}
			stmt.close();
		} catch (SQLException e) {
			logger.error("unable to retrieve application mode, setting mode to default 0", e.fillInStackTrace());
			result = 0;
		}
		return result;
		
	}
	
	/**
	 * The UPDATE has no WHERE clause, so it sets MODE on every IUSER row. If no row is updated,
	 * that is only logged. The finally block closes the statement whether the update succeeds or
	 * fails.
	 */
	private static void setModeInDB(int mode) {
		
		logger.debug("persisting application mode as : " + mode);
		
		String querySql = "UPDATE APP.IUSER SET MODE = " + mode;
		
		Statement stmt = null;
		
		try {
			
			stmt = dbConnection.createStatement();
			
			// executeUpdate returns the number of rows changed, and that count decides which
			// message is logged.
			int update = stmt.executeUpdate(querySql);
			
			if (update > 0) {
				
				logger.debug("persisted application mode successfully");
				
			} else {
				
				logger.debug("application mode not saved as no user row found in database"); // i.e. update did nothing
				
			}
			
		} catch (SQLException e1) { // catches generic errors, logs them
			
			logger.error("unable to persist application mode", e1);
			
		} finally {
			
			try {
				
				if (stmt != null) stmt.close();
				
			} catch (SQLException e2) {
				
				logger.error("SQLException during finally block (closing statement)", e2);
				
			}
			
		}	
		
	}
	
	/**
	 * Replaces the list before querying, so a failed query leaves it empty or partly filled. The
	 * query does not exclude the user's own row, so the user's own display name is in the list
	 * too.
	 */
	public static void loadRivalNames() {
		
		allRivalNames = new ArrayList<>();
		
		String query = "SELECT DISPLAYNAME FROM APP.RIVAL ORDER BY DISPLAYNAME ASC";
		String res;
		try {
			logger.debug("retrieving full list of rival displaynames");
			logger.debug(query);
			Statement stmt = dbConnection.createStatement();
			ResultSet rs = stmt.executeQuery(query);
			while (rs.next()) {
				res = rs.getString("DISPLAYNAME");
				allRivalNames.add(res);
			}
			stmt.close();
		} catch (SQLException e) {
			logger.error("unable to get retrieve all Rival displaynames", e.fillInStackTrace());
		}
		
	}

	public static List<String> getAllRivalNames() {
		return allRivalNames;
	}
	
	/**
	 * Does a case-insensitive prefix match using the default locale. Results keep the alphabetical
	 * order of allRivalNames. For example, "ro" matches "Rover" and "ROGUE", and an empty input
	 * matches every name because every string starts with "". A null input fails at toLowerCase.
	 */
	public List<String> filterRivalNames(String input) {
		
		int i;
		
		input = input.toLowerCase();
		
		List<String> filteredRivalNames = null;

		filteredRivalNames = new ArrayList<>();
	
		for (i = 0; i < allRivalNames.size(); i++){
			
			if (allRivalNames.get(i).toLowerCase().startsWith(input))
				filteredRivalNames.add(allRivalNames.get(i));
			
		}
		
		return filteredRivalNames;

	}
	
	public static Connection getDbConnection() {
		return dbConnection;
	}

	public static String getOrderCol() {
		return orderCol;
	}

	/**
	 * Stores the name without the mode prefix. executeQuery adds the prefix each time, so sorting
	 * still follows the right variant if the mode changes after this call.
	 */
	public static void setOrderCol(RivalTableColumn column) {
		logger.debug("setting the sort column to be " + column.getDBColName());
		QueryEngine.orderCol = column.getDBColName();
	}

	public static String getOrderDir() {
		return orderDir;
	}

	/**
	 * No check is done here; the text goes into the ORDER BY clause unchanged.
	 */
	public static void setOrderDir(String orderDir) {
		QueryEngine.orderDir = orderDir;
	}
	
	/**
	 * Returns a list of Rivals who were recently seen in the last official race
	 * Ordered by final finish position
	 * @return list of Rivals
	 */
	public List executeSubsessionQuery() {
		
		List list = new ArrayList();
		
		// Joins each rival's mode-specific totals with their row in one subsession: the highest
		// SUBSESSION number among the mode's session types. The user's own row is excluded, and
		// the result is sorted by each rival's finishing position in that race.
		String query = "SELECT R.CUSTID, R.DISPLAYNAME, R." + RACES[mode] +", " + "R." + WINS[mode] + ", " + "R." + LOSSES[mode] + ", " + 
				"R." + FIRSTS[mode] + ", " + "R." + MY_FIRSTS[mode] + ", " + "R." + TOP5[mode] + ", " + "R." + MY_TOP5[mode] + ", " + 
				"R." + TOTAL_PTS[mode] + ", " + "R." + MY_TOTAL_PTS[mode] + ", " + "R." + AVG_PTS[mode] + ", " + "R." + MY_AVG_PTS[mode] + ", " + 
				"R." + OUTQUALIFIED[mode] + ", " + "R." + FASTEST_LAP[mode] + ", " + "R." + AVG_START[mode] + ", " + "R." + MY_AVG_START[mode] + ", " + 
				"R." + AVG_FINISH[mode] + ", " + "R." + MY_AVG_FINISH[mode] + ", " + "R." + INC[mode] + ", " + "R." + MY_INC[mode] + ", " + 
				"R." + AVG_INC[mode] + ", " + "R." + MY_AVG_INC[mode] + ", " + "R." + LAST_IRATING[mode] + ", " + "R." + LAST_SUBSESSION[mode] + ", " +
				"R." + AVG_FINISH[mode] + " - " + "R." + MY_AVG_FINISH[mode] + " as SORT_FINISH " +
				"FROM APP.RIVAL R, APP.SUBSESSION S " + 
				" WHERE R.CUSTID = S.CUSTID " +
				"AND R.CUSTID != " + SettingsLoader.getCustId() + " AND S.SUBSESSION IN (SELECT MAX(SUBSESSION) FROM APP.SUBSESSION WHERE TYPE IN ("+TYPE[mode]+"))" + 
				" ORDER BY S.FINISH";
		
		try {
			
			logger.debug("searching for all rivals from most recent race");
			logger.debug(query);
			
			Statement stmt = dbConnection.createStatement();
			
			ResultSet rs = stmt.executeQuery(query);
			
			Rival rival;
			
			while (rs.next()) {
				
				// Columns are read by their unqualified labels, so a column selected as "R.O_WINS"
				// is read as "O_WINS". The same setters are used whatever the mode.
				rival = new Rival(rs.getInt("CUSTID"));
				rival.setDisplayName(rs.getString("DISPLAYNAME"));
				rival.setWins(rs.getInt(QueryEngine.WINS[mode]));
				rival.setLosses(rs.getInt(QueryEngine.LOSSES[mode]));
				rival.setBattles(rs.getInt(QueryEngine.RACES[mode]));
				rival.setFirsts(rs.getInt(QueryEngine.FIRSTS[mode]));
				rival.setMyFirsts(rs.getInt(QueryEngine.MY_FIRSTS[mode]));
				rival.setTop5(rs.getInt(QueryEngine.TOP5[mode]));
				rival.setMyTop5(rs.getInt(QueryEngine.MY_TOP5[mode]));
				rival.setTotalPoints(rs.getInt(QueryEngine.TOTAL_PTS[mode]));
				rival.setMyTotalPoints(rs.getInt(QueryEngine.MY_TOTAL_PTS[mode]));
				rival.setAvgPts(rs.getDouble(QueryEngine.AVG_PTS[mode]));
				rival.setMyAvgPts(rs.getDouble(QueryEngine.MY_AVG_PTS[mode]));
				rival.setOutqualified(rs.getInt(QueryEngine.OUTQUALIFIED[mode]));
				rival.setFastestLaps(rs.getInt(QueryEngine.FASTEST_LAP[mode]));
				rival.setAvgStart(rs.getDouble(QueryEngine.AVG_START[mode]));
				rival.setAvgFinish(rs.getDouble(QueryEngine.AVG_FINISH[mode]));
				rival.setMyAvgStart(rs.getDouble(QueryEngine.MY_AVG_START[mode]));
				rival.setMyAvgFinish(rs.getDouble(QueryEngine.MY_AVG_FINISH[mode]));
				rival.setInc(rs.getInt(QueryEngine.INC[mode]));
				rival.setMyInc(rs.getInt(QueryEngine.MY_INC[mode]));
				rival.setAvgInc(rs.getDouble(QueryEngine.AVG_INC[mode]));
				rival.setMyAvgInc(rs.getDouble(QueryEngine.MY_AVG_INC[mode]));
				rival.setLastIrating(rs.getInt(QueryEngine.LAST_IRATING[mode]));
				rival.setLastSubsession(rs.getInt(QueryEngine.LAST_SUBSESSION[mode]));
				
				list.add(rival);
			}
			
			stmt.close();
			
		} catch (SQLException e) {
			logger.error("unable to get subsession data for last official race", e.fillInStackTrace());
		}
		
		// The list is empty when the query failed, or when only the user's own row matched.
		logger.debug("returning list of " + list.size() + " rivals");
		
		return list;
		
	}
	
	/**
	 * Returns a list of Rivals who were recently seen in the given subsession ID# 
	 * Ordered by final finish position
	 * @param subsessionID
	 * @return list of Rivals
	 */
	public List executeSubsessionQuery(int subsessionID) {
		
		List list = new ArrayList();
		
		// The TYPE filter applies to the subsession rows. A subsession of another type therefore
		// yields an empty list; for example, mode 2 returns nothing for an oval subsession.
		String query = "SELECT R.CUSTID, R.DISPLAYNAME, R." + RACES[mode] +", " + "R." + WINS[mode] + ", " + "R." + LOSSES[mode] + ", " + 
				"R." + FIRSTS[mode] + ", " + "R." + MY_FIRSTS[mode] + ", " + "R." + TOP5[mode] + ", " + "R." + MY_TOP5[mode] + ", " + 
				"R." + TOTAL_PTS[mode] + ", " + "R." + MY_TOTAL_PTS[mode] + ", " + "R." + AVG_PTS[mode] + ", " + "R." + MY_AVG_PTS[mode] + ", " + 
				"R." + OUTQUALIFIED[mode] + ", " + "R." + FASTEST_LAP[mode] + ", " + "R." + AVG_START[mode] + ", " + "R." + MY_AVG_START[mode] + ", " + 
				"R." + AVG_FINISH[mode] + ", " + "R." + MY_AVG_FINISH[mode] + ", " + "R." + INC[mode] + ", " + "R." + MY_INC[mode] + ", " + 
				"R." + AVG_INC[mode] + ", " + "R." + MY_AVG_INC[mode] + ", " + "R." + LAST_IRATING[mode] + ", " + "R." + LAST_SUBSESSION[mode] + ", " +
				"R." + AVG_FINISH[mode] + " - " + "R." + MY_AVG_FINISH[mode] + " as SORT_FINISH " +
				"FROM APP.RIVAL R, APP.SUBSESSION S " + 
				" WHERE S.SUBSESSION = " + subsessionID + " AND R.CUSTID = S.CUSTID " + 
				" AND S.TYPE IN ("+TYPE[mode]+") AND R.CUSTID != " + SettingsLoader.getCustId() + " ORDER BY S.FINISH";
		
		try {
			
			logger.debug("searching for all rivals from subession " + subsessionID);
			logger.debug(query);
			
			Statement stmt = dbConnection.createStatement();
			
			ResultSet rs = stmt.executeQuery(query);
			
			Rival rival;
			
			while (rs.next()) {
				
				rival = new Rival(rs.getInt("CUSTID"));
				rival.setDisplayName(rs.getString("DISPLAYNAME"));
				rival.setWins(rs.getInt(QueryEngine.WINS[mode]));
				rival.setLosses(rs.getInt(QueryEngine.LOSSES[mode]));
				rival.setBattles(rs.getInt(QueryEngine.RACES[mode]));
				rival.setFirsts(rs.getInt(QueryEngine.FIRSTS[mode]));
				rival.setMyFirsts(rs.getInt(QueryEngine.MY_FIRSTS[mode]));
				rival.setTop5(rs.getInt(QueryEngine.TOP5[mode]));
				rival.setMyTop5(rs.getInt(QueryEngine.MY_TOP5[mode]));
				rival.setTotalPoints(rs.getInt(QueryEngine.TOTAL_PTS[mode]));
				rival.setMyTotalPoints(rs.getInt(QueryEngine.MY_TOTAL_PTS[mode]));
				rival.setAvgPts(rs.getDouble(QueryEngine.AVG_PTS[mode]));
				rival.setMyAvgPts(rs.getDouble(QueryEngine.MY_AVG_PTS[mode]));
				rival.setOutqualified(rs.getInt(QueryEngine.OUTQUALIFIED[mode]));
				rival.setFastestLaps(rs.getInt(QueryEngine.FASTEST_LAP[mode]));
				rival.setAvgStart(rs.getDouble(QueryEngine.AVG_START[mode]));
				rival.setAvgFinish(rs.getDouble(QueryEngine.AVG_FINISH[mode]));
				rival.setMyAvgStart(rs.getDouble(QueryEngine.MY_AVG_START[mode]));
				rival.setMyAvgFinish(rs.getDouble(QueryEngine.MY_AVG_FINISH[mode]));
				rival.setInc(rs.getInt(QueryEngine.INC[mode]));
				rival.setMyInc(rs.getInt(QueryEngine.MY_INC[mode]));
				rival.setAvgInc(rs.getDouble(QueryEngine.AVG_INC[mode]));
				rival.setMyAvgInc(rs.getDouble(QueryEngine.MY_AVG_INC[mode]));
				rival.setLastIrating(rs.getInt(QueryEngine.LAST_IRATING[mode]));
				rival.setLastSubsession(rs.getInt(QueryEngine.LAST_SUBSESSION[mode]));
				
				list.add(rival);
			}
			
			stmt.close();
			
		} catch (SQLException e) {
			logger.error("unable to get subsession data for " + subsessionID, e.fillInStackTrace());
		}
		
		logger.debug("returning list of " + list.size() + " rivals");
		
		return list;
		
	}
	
	/**
	 * Overloaded method to set default max rows if not explicitly chosen
	 * @return list of Rivals
	 */
	public List executeQuery() {
		
		// Uses SettingsLoader.resultsSize as the row limit for the private overload.
		return executeQuery(SettingsLoader.resultsSize);
		
	}
	
	/**
	 * Executes the Leaderboard String query and returns a list of Rivals and their corresponding stats.
	 * @param maxRows the maximum number of results to return
	 */
	private List executeQuery(int maxRows) {

		List list = new ArrayList();
		
		// The user's own CUSTID is bound into NOT IN (?) later. SORT_FINISH is AVG_FINISH minus
		// MY_AVG_FINISH, computed in SQL so that it can be an ORDER BY target; for example, 8.0 -
		// 5.5 gives 2.5.
		StringBuffer query = new StringBuffer("SELECT CUSTID, " + 
				"DISPLAYNAME, " + RACES[mode] +", " + WINS[mode] + ", " + LOSSES[mode] + ", " + 
				FIRSTS[mode] + ", " + MY_FIRSTS[mode] + ", " + TOP5[mode] + ", " + MY_TOP5[mode] + ", " + 
				TOTAL_PTS[mode] + ", " + MY_TOTAL_PTS[mode] + ", " + AVG_PTS[mode] + ", " + MY_AVG_PTS[mode] + ", " + 
				OUTQUALIFIED[mode] + ", " + FASTEST_LAP[mode] + ", " + AVG_START[mode] + ", " + MY_AVG_START[mode] + ", " + 
				AVG_FINISH[mode] + ", " + MY_AVG_FINISH[mode] + ", " + INC[mode] + ", " + MY_INC[mode] + ", " + 
				AVG_INC[mode] + ", " + MY_AVG_INC[mode] + ", " + LAST_IRATING[mode] + ", " + LAST_SUBSESSION[mode] + ", " +
				AVG_FINISH[mode] + " - " + MY_AVG_FINISH[mode] + " as SORT_FINISH " +
				"FROM APP.RIVAL " + 
				"WHERE CUSTID NOT IN (?) ");
		
		// The friends text and the studied text go into one shared IN list. For example, friends
		// "101,102" and studied "205" give "AND CUSTID IN (101,102,205) ".
		if (filter) {
			
			query.append("AND CUSTID IN (");
			
			if (friendsFilter) {
				setFriends(UI.getFriendsAsString());
				query.append(friends);
			}
			
			// Adds the separating comma only when both lists are enabled and both UI lists are
			// non-empty, so that a single list never leaves a stray comma.
			if (friendsFilter && UI.getFriends().size() > 0 && studiedFilter && UI.getStudied().size() > 0) query.append(",");
			
			if (studiedFilter) {
				setStudied(UI.getStudiedAsString());
				query.append(studied);
			}
			
			query.append(") ");
			
		}
		
		// Uses the mode-specific column name, so in mode 1 this becomes "AND O_WINS = 0".
		if (!includeLosers) {
			query.append("AND " + WINS[mode] + " = 0 ");
		}
		
		if (!includeWinners) {
			query.append("AND " + LOSSES[mode] + " = 0 ");
		}

		// Adds the minimum-races threshold, which is always applied. For example, mpr "3" in mode
		// 1 gives "AND O_RACES >= 3".
		query.append("AND " + RACES[mode] + " >= " + mpr + " ");

		// DISPLAYNAME and SORT_FINISH have no per-mode variant, so they are used as they are.
		// Every other column gets the prefix; for example, "AVG_INC" in mode 1 becomes
		// "O_AVG_INC".
		if (orderCol.equals("DISPLAYNAME") || orderCol.equals("SORT_FINISH")) {
			dbFormattedOrderCol = orderCol;
		} else {
			dbFormattedOrderCol = TABLE_PREFIX[mode] + orderCol;
		}

		query.append("ORDER BY " + dbFormattedOrderCol + " " + orderDir + " ");

		logger.debug(query);

		try {
			// Closes the previous leaderboard statement before replacing it. Lists returned
			// earlier are unaffected, because their rows were already copied into Rival objects.
			if (stmtLeaderboardQuery != null) stmtLeaderboardQuery.close();

			stmtLeaderboardQuery = dbConnection.prepareStatement(query.toString());
			
			stmtLeaderboardQuery.clearParameters();
			
			// Caps the number of rows the driver returns. Under JDBC, a value of 0 means no limit.
			stmtLeaderboardQuery.setMaxRows(maxRows);
			
			// Binds the user's own id as the single parameter in NOT IN (?).
			stmtLeaderboardQuery.setInt(1, SettingsLoader.getCustId());
			
			ResultSet rs = stmtLeaderboardQuery.executeQuery();
			
			Rival rival;
			
			while (rs.next()) {
				
				rival = new Rival(rs.getInt("CUSTID"));
				rival.setDisplayName(rs.getString("DISPLAYNAME"));
				rival.setWins(rs.getInt(QueryEngine.WINS[mode]));
				rival.setLosses(rs.getInt(QueryEngine.LOSSES[mode]));
				rival.setBattles(rs.getInt(QueryEngine.RACES[mode]));
				rival.setFirsts(rs.getInt(QueryEngine.FIRSTS[mode]));
				rival.setMyFirsts(rs.getInt(QueryEngine.MY_FIRSTS[mode]));
				rival.setTop5(rs.getInt(QueryEngine.TOP5[mode]));
				rival.setMyTop5(rs.getInt(QueryEngine.MY_TOP5[mode]));
				rival.setTotalPoints(rs.getInt(QueryEngine.TOTAL_PTS[mode]));
				rival.setMyTotalPoints(rs.getInt(QueryEngine.MY_TOTAL_PTS[mode]));
				rival.setAvgPts(rs.getDouble(QueryEngine.AVG_PTS[mode]));
				rival.setMyAvgPts(rs.getDouble(QueryEngine.MY_AVG_PTS[mode]));
				rival.setOutqualified(rs.getInt(QueryEngine.OUTQUALIFIED[mode]));
				rival.setFastestLaps(rs.getInt(QueryEngine.FASTEST_LAP[mode]));
				rival.setAvgStart(rs.getDouble(QueryEngine.AVG_START[mode]));
				rival.setAvgFinish(rs.getDouble(QueryEngine.AVG_FINISH[mode]));
				rival.setMyAvgStart(rs.getDouble(QueryEngine.MY_AVG_START[mode]));
				rival.setMyAvgFinish(rs.getDouble(QueryEngine.MY_AVG_FINISH[mode]));
				rival.setInc(rs.getInt(QueryEngine.INC[mode]));
				rival.setMyInc(rs.getInt(QueryEngine.MY_INC[mode]));
				rival.setAvgInc(rs.getDouble(QueryEngine.AVG_INC[mode]));
				rival.setMyAvgInc(rs.getDouble(QueryEngine.MY_AVG_INC[mode]));
				rival.setLastIrating(rs.getInt(QueryEngine.LAST_IRATING[mode]));
				rival.setLastSubsession(rs.getInt(QueryEngine.LAST_SUBSESSION[mode]));
				
				list.add(rival); // add this rival to the list
				
			}
			
		} catch (SQLSyntaxErrorException ssee) {
			
			// bad syntax or column name etc etc
			logger.error("query has bad syntax", ssee);
			
		} catch (SQLException e) {
			
			// execution of query failed
						
			logger.error("query failed execution", e);
			
		}
		
		// Returns an empty list if the query failed, or a partial list if reading the rows failed
		// partway through.
		return list;
	}
	
	/**
	 * Disables/turns off all filters
	 */
	public void disableFilters() {
		// Turns off the master filter and both list flags; includeLosers and includeWinners are
		// left as they are.
		filter = false;
		friendsFilter = false;
		studiedFilter = false;
	}
	
	/**
	 * Finds the Rival object matching the given ID (in the cache if possible)
	 * @param CUSTID
	 * @return the matching Rival
	 */
	public Rival getRival(int CUSTID) {
		logger.debug("user requested full details for rival " + CUSTID);
		// Converts the id to its decimal string, so both getRival overloads use
		// fetchRival(String).
		return rivalDir.fetchRival(CUSTID+"");
	}
	
	/**
	 * Finds the Rival object matching the given Name (in the cache if possible)
	 * @param name
	 * @return the matching Rival
	 */
	public Rival getRival(String name) {
		logger.debug("user requested full details for rival " + name);
		return rivalDir.fetchRival(name);
	}
	
	/**
	 * Returns a map containing data points in the form of TIMESTAMP, IR
	 * to be used to generate an IR graph
	 * @param type
	 * @return map of TIMESTAMP to IR
	 */
	public NavigableMap<Timestamp, Integer> generateIRGraphData(char type) {
		
		logger.debug("fetching data to be used in the " + type + " IR graph");
		
		// A TreeMap keeps the points sorted by timestamp. If two rows share a timestamp, the
		// NEW_IRATING read last replaces the earlier one.
		NavigableMap<Timestamp, Integer> dataMap = new TreeMap<>();
		
		try {
			
			Statement stmt2 = dbConnection.createStatement();

			// Wraps the type character in single quotes, so 'R' becomes TYPE = 'R'. Only the
			// user's own rows are selected.
			String query2 = "SELECT TIMESTAMP, NEW_IRATING FROM APP.SUBSESSION WHERE CUSTID = " +
					SettingsLoader.getCustId() + " AND TYPE = '" + type + "' ORDER BY TIMESTAMP ASC";

			logger.debug("executing query : " + query2);
			
			ResultSet rs2 = stmt2.executeQuery(query2);

			// fill datasets
			while (rs2.next()) {
				dataMap.put(rs2.getTimestamp("TIMESTAMP"), rs2.getInt("NEW_IRATING"));
			}
			
			stmt2.close();
			
		} catch (SQLException e) {
			logger.error("unable to retrieve data for graphing", e.fillInStackTrace());
		}
		
		return dataMap;
		
	}
	
	/**
	 * Returns a list containing data points in the form of TIMESTAMP, SR
	 * to be used to generate an SR graph
	 * @param type
	 * @return list of SafetyRecords
	 */
	public LinkedList<SafetyRecord> generateSRGraphData(char type) {
		
		logger.debug("fetching data to be used in the " + type + " SR graph");
		
		// Unlike the iRating map, this list keeps every row, including rows with the same
		// timestamp, in query order.
		LinkedList<SafetyRecord> dataMap = new LinkedList<>();
		
		try {
			
			Statement stmt2 = dbConnection.createStatement();

			String query2 = "SELECT TIMESTAMP, SR, SR_CAT FROM APP.SUBSESSION WHERE CUSTID = "
					+ SettingsLoader.getCustId() + " AND TYPE = '" + type + "' ORDER BY TIMESTAMP ASC";

			logger.debug("executing query : " + query2);
			
			ResultSet rs2 = stmt2.executeQuery(query2);

			// fill datasets
			while (rs2.next()) {
				// Arguments are passed in the order timestamp, SR_CAT, SR.
				dataMap.add(new SafetyRecord(rs2.getTimestamp("TIMESTAMP"), rs2.getInt("SR_CAT"), rs2.getDouble("SR")));
			}
			
			stmt2.close();
			
		} catch (SQLException e) {
			logger.error("unable to retrieve data for graphing", e.fillInStackTrace());
		}
		
		return dataMap;
		
	}

	/**
	 * Fetches all the races shared with the given driver
	 * @param CUSTID 
	 * @return List of Strings containing, in order, SUBSESSION, TIMESTAMP, CAR, MY_FINISH, FINISH
	 */
	public List<String[]> getPreviousRaces(int CUSTID) {
		
		List<String[]> list = new ArrayList<>();
		
		String doTS;
		
		try {

			Statement stmt2 = dbConnection.createStatement();
			
			// Selects the given driver's rows for the mode's session types, with the oldest
			// subsession number first.
			String query2 = "SELECT SUBSESSION, TIMESTAMP, CAR, MY_FINISH, FINISH FROM APP.SUBSESSION WHERE CUSTID = " 
							+ CUSTID + " AND TYPE IN (" + TYPE[mode] + ") ORDER BY SUBSESSION ASC";
			
			logger.debug("previous races query : " + query2);

			ResultSet rs2 = stmt2.executeQuery(query2);

			// Pattern "d" gives the day of the month without padding and feeds the suffix logic.
			// The second formatter gives the full month name, the year and the 24-hour time.
			SimpleDateFormat sdfDate = new SimpleDateFormat("d"); 
			SimpleDateFormat sdfDate2 = new SimpleDateFormat("MMMMM yyyy, HH:mm");
			
			// fill dataset
			while (rs2.next()) {
			
				// Picks the ordinal suffix from the last digit, treating 11 to 13 as "th". For
				// example, day 22 has dv 2 and gets "nd", day 12 falls in 11 to 13 and keeps "th",
				// and day 30 has dv 0 and keeps "th".
				int dn = Integer.parseInt(sdfDate.format(rs2.getTimestamp("TIMESTAMP")));
				int dv  = dn % 10;
				String ds = "th";			
				if (!(dn >= 11 && dn <= 13))
				{			
					switch (dv) 
					{
					case 1: ds = "st"; break;
					case 2: ds = "nd"; break;
					case 3: ds = "rd"; break;
					}
				}
				
				doTS = sdfDate2.format(rs2.getTimestamp("TIMESTAMP"));
				
				// Puts the day and its suffix in front of the month text, for example "22nd "
				// followed by the month, year and time.
				doTS = dn + ds + " " + doTS;
				
				// The two finishing positions are read with getInt, which returns 0 for SQL NULL
				// under JDBC, so a missing value becomes "0".
				list.add(new String[] { 
						rs2.getString("SUBSESSION"),
						doTS,
						rs2.getString("CAR"),
						Integer.toString(rs2.getInt("MY_FINISH")),
						Integer.toString(rs2.getInt("FINISH"))
				});
				
			}
			
			stmt2.close();
			
		} catch (SQLException e) {
			logger.error("unable to previous races against " + CUSTID, e.fillInStackTrace());
		}
		
		return list;
		
	}

	public double getAvgPtsBetterThan() {
		return avgPtsBetterThan;
	}
	
	public double getAvgIncPerRaceBetterThan() {
		return avgIncPerRaceBetterThan;
	}

	public Rival getSafestRival() {
		return safestRival;
	}
	
	public Rival getRiskiestRival() {
		return riskiestRival;
	}

	public double getBetterThanCarNum() {
		return betterThanCarNum;
	}

	public double getIncBetterThanField() {
		return incBetterThanField;
	}

	public Subsession getBiggestOvalWin() {
		return biggestOvalWin;
	}

	public Subsession getBiggestOvalFinish() {
		return biggestOvalFinish;
	}

	public Subsession getBiggestRoadWin() {
		return biggestRoadWin;
	}

	public Subsession getBiggestRoadFinish() {
		return biggestRoadFinish;
	}

	public Subsession getDirtiestRace() {
		return dirtiestRace;
	}

	public Subsession getCleanestRace() {
		return cleanestRace;
	}

	public Subsession getMyWorstRace() {
		return myWorstRace;
	}

	public int getCleanSheets() {
		return cleanSheets;
	}
	
	/**
	 * typeCondition is appended unchanged after "TYPE in", so it must include its own parentheses,
	 * for example "('R','O')". A track of "ALL" means there is no track filter. Rows are grouped
	 * by car and contain car, races, wins, win percentage, total iRating change, change per race,
	 * average incidents and average points.
	 */
	public static List<String[]> getVehicleStats(String typeCondition, String track) {
		
		logger.debug("retrieving vehicle stats data");
		
		StringBuilder statsCarQuery = new StringBuilder(
				"select " + 
				"CAR, " +
				"count(*) as RACES, " +
				"count(case when my_finish = 1 then 1 end) as WINS, " +
				"sum(IRATING_CHANGE) as IRATING_CHANGE, " + 
				"avg(points) as AVG_POINTS, " +
				"avg(inc) as AVG_INC " + 	
				"from APP.SUBSESSION " +
				"where custid = ?");
		
		statsCarQuery.append(" and TYPE in " + typeCondition);
		
		// This check has to agree with the one before setString below, because parameter 2 exists
		// only when this clause has been appended.
		if (!"ALL".equals(track)) {
			statsCarQuery.append(" AND track = ?");
		}
		
		// Cars with the largest total iRating gain come first.
		statsCarQuery.append(" group by car order by sum(IRATING_CHANGE) DESC");
		
		logger.debug("query is : " + statsCarQuery);
		
		try {
			
			PreparedStatement stmt = dbConnection.prepareStatement(statsCarQuery.toString());
			
			stmt.setInt(1, SettingsLoader.getCustId());
			
			if (!"ALL".equals(track)) {
				stmt.setString(2, track);
			}
			
			ResultSet rs = stmt.executeQuery();
			
			String[] row;
			
			// The field is replaced only after the query has run. If preparing or running it
			// throws, the method returns the previous list, which is null on the first call.
			vehicleStats = new ArrayList<>();

			while (rs.next()) {

				double avgInc 			= rs.getDouble("AVG_INC");

				// Formats with at most two decimals and drops trailing zeros; for example, 1.5
				// stays "1.5" and 2.456 becomes "2.46".
				DecimalFormat f 		= new DecimalFormat("##.##");
				
				String avgIncFormatted	= f.format(avgInc);

				int numRaces 			= Integer.parseInt(rs.getString("RACES"));
				int iratingChange 		= Integer.parseInt(rs.getString("IRATING_CHANGE"));

				// Win percentage is wins / races * 100; for example, 3 wins in 8 races gives
				// "37.5". Every group holds at least one row, so numRaces is at least 1.
				String winRatio			= f.format(Double.parseDouble(rs.getString("WINS")) / numRaces * 100);

				// Integer division truncates toward zero; for example, -7 over 2 races gives "-3".
				String iratingChangePerRace = (iratingChange / numRaces) + "";

				row = new String[] {
						rs.getString("CAR"),
						rs.getString("RACES"),
						rs.getString("WINS"),
						winRatio,
						rs.getString("IRATING_CHANGE"),
						iratingChangePerRace,
						avgIncFormatted,
						rs.getString("AVG_POINTS")
				};

				vehicleStats.add(row);
			}
			
			stmt.close();
			
		} catch (SQLException e) {
			logger.error("SQLException whilst fetching track stats for stats window", e);
		}
		
		return vehicleStats;
		
		
	}
	
	/**
	 * Mirrors getVehicleStats, but groups by track and takes an optional CAR filter ("ALL" means
	 * no filter). The same typeCondition format, row layout and failure behaviour apply.
	 */
	public static List<String[]> getTrackStats(String typeCondition, String car) {
		
		logger.debug("retrieving track stats data");
		
		StringBuilder statsTrackQuery = new StringBuilder(
				"select " + 
				"track, " +
				"count(*) as RACES, " +
				"count(case when my_finish = 1 then 1 end) as WINS, " +
				"sum(IRATING_CHANGE) as IRATING_CHANGE, " + 
				"avg(points) as AVG_POINTS, " +
				"avg(inc) as AVG_INC " + 	
				"from APP.SUBSESSION " +
				"where custid = ?");
		
		statsTrackQuery.append(" and TYPE in " + typeCondition);
		
		// This check has to agree with the check before setString below, because parameter 2 is
		// bound only when this clause exists.
		if (!"ALL".equals(car)) {
			statsTrackQuery.append(" AND CAR = ?");
		}
		
		statsTrackQuery.append(" group by track order by sum(IRATING_CHANGE) DESC");
		
		logger.debug("query is : " + statsTrackQuery);
		
		try {
			
			PreparedStatement stmt = dbConnection.prepareStatement(statsTrackQuery.toString());
			
			stmt.setInt(1, SettingsLoader.getCustId());
			
			if (!"ALL".equals(car)) {
				stmt.setString(2, car);
			}
			
			ResultSet rs = stmt.executeQuery();
			
			String[] row;
			
			// The field is replaced only once the query has run; otherwise the previous list, or
			// null, is returned.
			trackStats = new ArrayList<>();

			while (rs.next()) {

				double avgInc 			= rs.getDouble("AVG_INC");

				DecimalFormat f 		= new DecimalFormat("##.##");
				
				String avgIncFormatted	= f.format(avgInc);

				int numRaces 			= Integer.parseInt(rs.getString("RACES"));
				int iratingChange 		= Integer.parseInt(rs.getString("IRATING_CHANGE"));

				String winRatio			= f.format(Double.parseDouble(rs.getString("WINS")) / numRaces * 100);

				String iratingChangePerRace = (iratingChange / numRaces) + "";

				// The lowercase "track" in the select list is an unquoted identifier, which SQL
				// folds to upper case, so reading it by the label "TRACK" matches.
				row = new String[] {
						rs.getString("TRACK"),
						rs.getString("RACES"),
						rs.getString("WINS"),
						winRatio,
						rs.getString("IRATING_CHANGE"),
						iratingChangePerRace,
						avgIncFormatted,
						rs.getString("AVG_POINTS")
				};

				trackStats.add(row);
			}
			
			stmt.close();
			
		} catch (SQLException e) {
			logger.error("SQLException whilst fetching track stats for stats window", e);
		}
		
		return trackStats;
		
		
	}
		
	/**
	 * Generates all the driver stats and populates the class fields
	 */
	public static int getDriverStats() {
		
		logger.debug("about to calculate our personal stats");
		
		// Looks up the user's own Rival by the id string. Its averages and losses are the
		// reference values for the comparisons below.
		Rival me = rivalDir.fetchRival(SettingsLoader.getCustId()+"");

		UI.setDisplayName(me.displayName);
		
		try {

			Statement stmt = dbConnection.createStatement();

			ResultSet rs;

			int totalRivalsGT2 = 0;

			rs = stmt.executeQuery("select count(*) from APP.RIVAL where RACES > 2");
			if (rs.next()) {
				totalRivalsGT2 = rs.getInt(1);
			}
			
			// The count includes the user's own row when the user has more than two races, so one
			// is subtracted; for example, 41 becomes 40.
			totalRivalsGT2--; // take out yourself
			
			// calculate ptsBetterThan
			
			String ptsbt = "select count(*) from APP.RIVAL where AVG_PTS < " + me.getAvgPts() + " and RACES > 2 and CUSTID != " + SettingsLoader.getCustId();

			logger.debug("query is : " + ptsbt);

			rs = stmt.executeQuery(ptsbt);

			if (rs.next()) {
				// Share of rivals with lower average points, as a percentage; for example, 30 of
				// 40 gives 75.0.
				avgPtsBetterThan = (rs.getInt(1) / (double)totalRivalsGT2) * 100;
			} else {
				avgPtsBetterThan = -1;
			}
						
			// Counts rivals whose AVG_INC is higher than the user's, that is, the share of the
			// field with more incidents per race; for example, 10 of 40 gives 25.0.
			rs = stmt.executeQuery("select count(*) from APP.RIVAL where AVG_INC > " + me.getAvgInc() + " and RACES > 2");
			
			if (rs.next()) {
				avgIncPerRaceBetterThan = (rs.getInt(1) / (double)totalRivalsGT2) * 100;
			} else {
				avgIncPerRaceBetterThan = -1;
			}

			// calculate safest rival

			String query = "select * from APP.RIVAL where RACES > 2 and CUSTID != " + SettingsLoader.getCustId() + " order by avg_inc asc, RACES desc fetch first 1 row only";
			logger.debug("query is : " + query);
			// Lowest average incidents comes first, with ties going to the rival with more races.
			// Only rivals with more than two races qualify, and only one row is fetched.
			rs = stmt.executeQuery(query);

			// select * returns all three column sets, so the combined, road and oval setters are
			// all filled, unlike the leaderboard queries.
			if (rs.next()) {
				safestRival = new Rival(rs.getInt("CUSTID"));
				safestRival.setDisplayName(rs.getString("DISPLAYNAME"));
				safestRival.setWins(rs.getInt("WINS"));
				safestRival.setLosses(rs.getInt("LOSSES"));
				safestRival.setBattles(rs.getInt("RACES"));
				safestRival.setFirsts(rs.getInt("FIRSTS"));
				safestRival.setMyFirsts(rs.getInt("MY_FIRSTS"));
				safestRival.setTop5(rs.getInt("TOP5"));
				safestRival.setMyTop5(rs.getInt("MY_TOP5"));
				safestRival.setTotalPoints(rs.getInt("TOTAL_PTS"));
				safestRival.setMyTotalPoints(rs.getInt("MY_TOTAL_PTS"));
				safestRival.setAvgPts(rs.getDouble("AVG_PTS"));
				safestRival.setMyAvgPts(rs.getDouble("MY_AVG_PTS"));
				safestRival.setOutqualified(rs.getInt("OUTQUALIFIED"));
				safestRival.setFastestLaps(rs.getInt("FASTEST_LAP"));
				safestRival.setAvgStart(rs.getDouble("AVG_START"));
				safestRival.setAvgFinish(rs.getDouble("AVG_FINISH"));
				safestRival.setMyAvgStart(rs.getDouble("MY_AVG_START"));
				safestRival.setMyAvgFinish(rs.getDouble("MY_AVG_FINISH"));
				safestRival.setInc(rs.getInt("INC"));
				safestRival.setMyInc(rs.getInt("MY_INC"));
				safestRival.setAvgInc(rs.getDouble("AVG_INC"));
				safestRival.setMyAvgInc(rs.getDouble("MY_AVG_INC"));
				safestRival.setLastIrating(rs.getInt("LAST_IRATING"));
				safestRival.setLastSubsession(rs.getInt("LAST_SUBSESSION"));
				safestRival.setRoadWins(rs.getInt("R_WINS"));
				safestRival.setRoadLosses(rs.getInt("R_LOSSES"));
				safestRival.setRoadBattles(rs.getInt("R_RACES"));
				safestRival.setRoadFirsts(rs.getInt("R_FIRSTS"));
				safestRival.setRoadMyFirsts(rs.getInt("R_MY_FIRSTS"));
				safestRival.setRoadTop5(rs.getInt("R_TOP5"));
				safestRival.setRoadMyTop5(rs.getInt("R_MY_TOP5"));
				safestRival.setRoadTotalPoints(rs.getInt("R_TOTAL_PTS"));
				safestRival.setRoadMyTotalPoints(rs.getInt("R_MY_TOTAL_PTS"));
				safestRival.setRoadAvgPts(rs.getDouble("R_AVG_PTS"));
				safestRival.setRoadMyAvgPts(rs.getDouble("R_MY_AVG_PTS"));
				safestRival.setRoadOutqualified(rs.getInt("R_OUTQUALIFIED"));
				safestRival.setRoadFastestLaps(rs.getInt("R_FASTEST_LAP"));
				safestRival.setRoadAvgStart(rs.getDouble("R_AVG_START"));
				safestRival.setRoadAvgFinish(rs.getDouble("R_AVG_FINISH"));
				safestRival.setRoadMyAvgStart(rs.getDouble("R_MY_AVG_START"));
				safestRival.setRoadMyAvgFinish(rs.getDouble("R_MY_AVG_FINISH"));
				safestRival.setRoadInc(rs.getInt("R_INC"));
				safestRival.setRoadMyInc(rs.getInt("R_MY_INC"));
				safestRival.setRoadAvgInc(rs.getDouble("R_AVG_INC"));
				safestRival.setRoadMyAvgInc(rs.getDouble("R_MY_AVG_INC"));
				safestRival.setRoadLastIrating(rs.getInt("R_LAST_IRATING"));
				safestRival.setRoadLastSubsession(rs.getInt("R_LAST_SUBSESSION"));
				safestRival.setOvalWins(rs.getInt("O_WINS"));
				safestRival.setOvalLosses(rs.getInt("O_LOSSES"));
				safestRival.setOvalBattles(rs.getInt("O_RACES"));
				safestRival.setOvalFirsts(rs.getInt("O_FIRSTS"));
				safestRival.setOvalMyFirsts(rs.getInt("O_MY_FIRSTS"));
				safestRival.setOvalTop5(rs.getInt("O_TOP5"));
				safestRival.setOvalMyTop5(rs.getInt("O_MY_TOP5"));
				safestRival.setOvalTotalPoints(rs.getInt("O_TOTAL_PTS"));
				safestRival.setOvalMyTotalPoints(rs.getInt("O_MY_TOTAL_PTS"));
				safestRival.setOvalAvgPts(rs.getDouble("O_AVG_PTS"));
				safestRival.setOvalMyAvgPts(rs.getDouble("O_MY_AVG_PTS"));
				safestRival.setOvalOutqualified(rs.getInt("O_OUTQUALIFIED"));
				safestRival.setOvalFastestLaps(rs.getInt("O_FASTEST_LAP"));
				safestRival.setOvalAvgStart(rs.getDouble("O_AVG_START"));
				safestRival.setOvalAvgFinish(rs.getDouble("O_AVG_FINISH"));
				safestRival.setOvalMyAvgStart(rs.getDouble("O_MY_AVG_START"));
				safestRival.setOvalMyAvgFinish(rs.getDouble("O_MY_AVG_FINISH"));
				safestRival.setOvalInc(rs.getInt("O_INC"));
				safestRival.setOvalMyInc(rs.getInt("O_MY_INC"));
				safestRival.setOvalAvgInc(rs.getDouble("O_AVG_INC"));
				safestRival.setOvalMyAvgInc(rs.getDouble("O_MY_AVG_INC"));
				safestRival.setOvalLastIrating(rs.getInt("O_LAST_IRATING"));
				safestRival.setOvalLastSubsession(rs.getInt("O_LAST_SUBSESSION"));

				rivalDir.registerRival(safestRival); // add to rival directory

			} else {
				safestRival = null;
			}

			logger.debug("Safest Rival is " + safestRival);

			// calculate most dangerous rival

			String query3 = "select * from APP.RIVAL where RACES > 2 and CUSTID != " + SettingsLoader.getCustId()
			+ " order by avg_inc desc, RACES desc fetch first 1 row only";

			logger.debug("query is : " + query3);
			// Uses the same filters as the safest-rival query, but takes the highest average
			// incidents first.
			rs = stmt.executeQuery(query3);

			if (rs.next()) {

				riskiestRival = new Rival(rs.getInt("CUSTID"));
				riskiestRival.setDisplayName(rs.getString("DISPLAYNAME"));
				riskiestRival.setWins(rs.getInt("WINS"));
				riskiestRival.setLosses(rs.getInt("LOSSES"));
				riskiestRival.setBattles(rs.getInt("RACES"));
				riskiestRival.setFirsts(rs.getInt("FIRSTS"));
				riskiestRival.setMyFirsts(rs.getInt("MY_FIRSTS"));
				riskiestRival.setTop5(rs.getInt("TOP5"));
				riskiestRival.setMyTop5(rs.getInt("MY_TOP5"));
				riskiestRival.setTotalPoints(rs.getInt("TOTAL_PTS"));
				riskiestRival.setMyTotalPoints(rs.getInt("MY_TOTAL_PTS"));
				riskiestRival.setAvgPts(rs.getDouble("AVG_PTS"));
				riskiestRival.setMyAvgPts(rs.getDouble("MY_AVG_PTS"));
				riskiestRival.setOutqualified(rs.getInt("OUTQUALIFIED"));
				riskiestRival.setFastestLaps(rs.getInt("FASTEST_LAP"));
				riskiestRival.setAvgStart(rs.getDouble("AVG_START"));
				riskiestRival.setAvgFinish(rs.getDouble("AVG_FINISH"));
				riskiestRival.setMyAvgStart(rs.getDouble("MY_AVG_START"));
				riskiestRival.setMyAvgFinish(rs.getDouble("MY_AVG_FINISH"));
				riskiestRival.setInc(rs.getInt("INC"));
				riskiestRival.setMyInc(rs.getInt("MY_INC"));
				riskiestRival.setAvgInc(rs.getDouble("AVG_INC"));
				riskiestRival.setMyAvgInc(rs.getDouble("MY_AVG_INC"));
				riskiestRival.setLastIrating(rs.getInt("LAST_IRATING"));
				riskiestRival.setLastSubsession(rs.getInt("LAST_SUBSESSION"));
				riskiestRival.setRoadWins(rs.getInt("R_WINS"));
				riskiestRival.setRoadLosses(rs.getInt("R_LOSSES"));
				riskiestRival.setRoadBattles(rs.getInt("R_RACES"));
				riskiestRival.setRoadFirsts(rs.getInt("R_FIRSTS"));
				riskiestRival.setRoadMyFirsts(rs.getInt("R_MY_FIRSTS"));
				riskiestRival.setRoadTop5(rs.getInt("R_TOP5"));
				riskiestRival.setRoadMyTop5(rs.getInt("R_MY_TOP5"));
				riskiestRival.setRoadTotalPoints(rs.getInt("R_TOTAL_PTS"));
				riskiestRival.setRoadMyTotalPoints(rs.getInt("R_MY_TOTAL_PTS"));
				riskiestRival.setRoadAvgPts(rs.getDouble("R_AVG_PTS"));
				riskiestRival.setRoadMyAvgPts(rs.getDouble("R_MY_AVG_PTS"));
				riskiestRival.setRoadOutqualified(rs.getInt("R_OUTQUALIFIED"));
				riskiestRival.setRoadFastestLaps(rs.getInt("R_FASTEST_LAP"));
				riskiestRival.setRoadAvgStart(rs.getDouble("R_AVG_START"));
				riskiestRival.setRoadAvgFinish(rs.getDouble("R_AVG_FINISH"));
				riskiestRival.setRoadMyAvgStart(rs.getDouble("R_MY_AVG_START"));
				riskiestRival.setRoadMyAvgFinish(rs.getDouble("R_MY_AVG_FINISH"));
				riskiestRival.setRoadInc(rs.getInt("R_INC"));
				riskiestRival.setRoadMyInc(rs.getInt("R_MY_INC"));
				riskiestRival.setRoadAvgInc(rs.getDouble("R_AVG_INC"));
				riskiestRival.setRoadMyAvgInc(rs.getDouble("R_MY_AVG_INC"));
				riskiestRival.setRoadLastIrating(rs.getInt("R_LAST_IRATING"));
				riskiestRival.setRoadLastSubsession(rs.getInt("R_LAST_SUBSESSION"));
				riskiestRival.setOvalWins(rs.getInt("O_WINS"));
				riskiestRival.setOvalLosses(rs.getInt("O_LOSSES"));
				riskiestRival.setOvalBattles(rs.getInt("O_RACES"));
				riskiestRival.setOvalFirsts(rs.getInt("O_FIRSTS"));
				riskiestRival.setOvalMyFirsts(rs.getInt("O_MY_FIRSTS"));
				riskiestRival.setOvalTop5(rs.getInt("O_TOP5"));
				riskiestRival.setOvalMyTop5(rs.getInt("O_MY_TOP5"));
				riskiestRival.setOvalTotalPoints(rs.getInt("O_TOTAL_PTS"));
				riskiestRival.setOvalMyTotalPoints(rs.getInt("O_MY_TOTAL_PTS"));
				riskiestRival.setOvalAvgPts(rs.getDouble("O_AVG_PTS"));
				riskiestRival.setOvalMyAvgPts(rs.getDouble("O_MY_AVG_PTS"));
				riskiestRival.setOvalOutqualified(rs.getInt("O_OUTQUALIFIED"));
				riskiestRival.setOvalFastestLaps(rs.getInt("O_FASTEST_LAP"));
				riskiestRival.setOvalAvgStart(rs.getDouble("O_AVG_START"));
				riskiestRival.setOvalAvgFinish(rs.getDouble("O_AVG_FINISH"));
				riskiestRival.setOvalMyAvgStart(rs.getDouble("O_MY_AVG_START"));
				riskiestRival.setOvalMyAvgFinish(rs.getDouble("O_MY_AVG_FINISH"));
				riskiestRival.setOvalInc(rs.getInt("O_INC"));
				riskiestRival.setOvalMyInc(rs.getInt("O_MY_INC"));
				riskiestRival.setOvalAvgInc(rs.getDouble("O_AVG_INC"));
				riskiestRival.setOvalMyAvgInc(rs.getDouble("O_MY_AVG_INC"));
				riskiestRival.setOvalLastIrating(rs.getInt("O_LAST_IRATING"));
				riskiestRival.setOvalLastSubsession(rs.getInt("O_LAST_SUBSESSION"));

				rivalDir.registerRival(riskiestRival); // add to rival directory

			} else {
				riskiestRival = null;
			}

			logger.debug("Riskiest Rival is " + riskiestRival);

			// calculate better than car #

			String query4 = "select count(*) from APP.SUBSESSION where CUSTID = " + SettingsLoader.getCustId() + " and FINISH <= CAR_NUMBER";

			logger.debug("query is : " + query4);

			// Percentage of the user's own rows where FINISH is not greater than CAR_NUMBER,
			// divided by numSessions; for example, 12 of 40 gives 30.0. If numSessions is still 0,
			// the double division gives Infinity, or NaN when the count is also 0.
			rs = stmt.executeQuery(query4);

			if (rs.next()) {
				betterThanCarNum = (rs.getInt(1) / (double)numSessions) * 100;
			} else {
				betterThanCarNum = -1;
			}

			// calculate biggest road win

			String query5 = "select * from APP.SUBSESSION where CUSTID = " 
					+ SettingsLoader.getCustId() + " and FINISH = 1 AND TYPE = 'R' order by POINTS DESC fetch first 1 row only";

			logger.debug("query is : " + query5);

			// Only the user's own road rows with FINISH = 1 are considered, and the one with the
			// most POINTS is taken.
			rs = stmt.executeQuery(query5);

			if (rs.next()) {

				biggestRoadWin = new Subsession(rs.getInt("SUBSESSION"), rs.getTimestamp("TIMESTAMP"), rs.getInt("CUSTID"), rs.getString("TYPE"), 
						rs.getString("CAR"), new Track(rs.getString("TRACK")), rs.getInt("START"), rs.getInt("FINISH"), rs.getInt("MY_FINISH"), 
						rs.getInt("CAR_NUMBER"), rs.getInt("POINTS"), rs.getInt("INC"), rs.getInt("OLD_IRATING"), rs.getInt("NEW_IRATING"), 
						rs.getInt("IRATING_CHANGE"), rs.getInt("SR_CAT"), rs.getDouble("SR"));
				biggestRoadWin.setAvgInc(rs.getDouble("AVG_INC"));

			} else {
				biggestRoadWin = null;
			}

			// calculate biggest road finish

			String query6 = "select * from APP.SUBSESSION where CUSTID = " 
					+ SettingsLoader.getCustId() + " AND TYPE = 'R' order by POINTS DESC fetch first 1 row only";

			logger.debug("query is : " + query6);

			// Same as the road win, but for any finishing position, so it can return a non-winning
			// race.
			rs = stmt.executeQuery(query6);

			if (rs.next()) {

				biggestRoadFinish = new Subsession(rs.getInt("SUBSESSION"), rs.getTimestamp("TIMESTAMP"), rs.getInt("CUSTID"), rs.getString("TYPE"), 
						rs.getString("CAR"), new Track(rs.getString("TRACK")), rs.getInt("START"), rs.getInt("FINISH"), rs.getInt("MY_FINISH"), 
						rs.getInt("CAR_NUMBER"), rs.getInt("POINTS"), rs.getInt("INC"), rs.getInt("OLD_IRATING"), rs.getInt("NEW_IRATING"), 
						rs.getInt("IRATING_CHANGE"), rs.getInt("SR_CAT"), rs.getDouble("SR"));
				biggestRoadFinish.setAvgInc(rs.getDouble("AVG_INC"));

			} else {
				biggestRoadFinish = null;
			}

			// calculate biggest oval win

			String query7 = "select * from APP.SUBSESSION where CUSTID = " 
					+ SettingsLoader.getCustId() + " and FINISH = 1 AND TYPE = 'O' order by POINTS DESC fetch first 1 row only";

			logger.debug("query is : " + query7);

			// Uses the oval counterpart of the road-win query: only wins, highest POINTS first.
			rs = stmt.executeQuery(query7);

			if (rs.next()) {

				biggestOvalWin = new Subsession(rs.getInt("SUBSESSION"), rs.getTimestamp("TIMESTAMP"), rs.getInt("CUSTID"), rs.getString("TYPE"), 
						rs.getString("CAR"), new Track(rs.getString("TRACK")), rs.getInt("START"), rs.getInt("FINISH"), rs.getInt("MY_FINISH"), 
						rs.getInt("CAR_NUMBER"), rs.getInt("POINTS"), rs.getInt("INC"), rs.getInt("OLD_IRATING"), rs.getInt("NEW_IRATING"), 
						rs.getInt("IRATING_CHANGE"), rs.getInt("SR_CAT"), rs.getDouble("SR"));
				biggestOvalWin.setAvgInc(rs.getDouble("AVG_INC"));

			} else {
				biggestOvalWin = null;
			}

			// calculate biggest oval finish

			String query8 = "select * from APP.SUBSESSION where CUSTID = " + SettingsLoader.getCustId() + " AND TYPE = 'O' order by POINTS DESC fetch first 1 row only";

			logger.debug("query is : " + query8);

			// Takes the oval row with the most POINTS, whatever the finishing position.
			rs = stmt.executeQuery(query8);

			if (rs.next()) {

				biggestOvalFinish = new Subsession(rs.getInt("SUBSESSION"), rs.getTimestamp("TIMESTAMP"), rs.getInt("CUSTID"), rs.getString("TYPE"), 
						rs.getString("CAR"), new Track(rs.getString("TRACK")), rs.getInt("START"), rs.getInt("FINISH"), rs.getInt("MY_FINISH"), 
						rs.getInt("CAR_NUMBER"), rs.getInt("POINTS"), rs.getInt("INC"), rs.getInt("OLD_IRATING"), rs.getInt("NEW_IRATING"), 
						rs.getInt("IRATING_CHANGE"), rs.getInt("SR_CAT"), rs.getDouble("SR"));
				biggestOvalFinish.setAvgInc(rs.getDouble("AVG_INC"));

			} else {
				biggestOvalFinish = null;
			}

			// calculate dirtiest race

			String query9 = "select * from APP.SUBSESSION where CUSTID = " + SettingsLoader.getCustId()
			+ " order by AVG_INC DESC fetch first 1 row only";

			logger.debug("query is : " + query9);

			// Covers both session types and takes the row with the highest AVG_INC value.
			rs = stmt.executeQuery(query9);

			if (rs.next()) {

				dirtiestRace = new Subsession(rs.getInt("SUBSESSION"), rs.getTimestamp("TIMESTAMP"), rs.getInt("CUSTID"), rs.getString("TYPE"), 
						rs.getString("CAR"), new Track(rs.getString("TRACK")), rs.getInt("START"), rs.getInt("FINISH"), rs.getInt("MY_FINISH"), 
						rs.getInt("CAR_NUMBER"), rs.getInt("POINTS"), rs.getInt("INC"), rs.getInt("OLD_IRATING"), rs.getInt("NEW_IRATING"), 
						rs.getInt("IRATING_CHANGE"), rs.getInt("SR_CAT"), rs.getDouble("SR"));
				dirtiestRace.setAvgInc(rs.getDouble("AVG_INC"));

			} else {
				dirtiestRace = null;
			}

			// calculate cleanest race

			String query10 = "select * from APP.SUBSESSION where CUSTID = " + SettingsLoader.getCustId()
			+ " order by AVG_INC ASC fetch first 1 row only";

			logger.debug("query is : " + query10);

			// Covers both session types and takes the row with the lowest AVG_INC value.
			rs = stmt.executeQuery(query10);

			if (rs.next()) {

				cleanestRace = new Subsession(rs.getInt("SUBSESSION"), rs.getTimestamp("TIMESTAMP"), rs.getInt("CUSTID"), rs.getString("TYPE"), 
						rs.getString("CAR"), new Track(rs.getString("TRACK")), rs.getInt("START"), rs.getInt("FINISH"), rs.getInt("MY_FINISH"), 
						rs.getInt("CAR_NUMBER"), rs.getInt("POINTS"), rs.getInt("INC"), rs.getInt("OLD_IRATING"), rs.getInt("NEW_IRATING"), 
						rs.getInt("IRATING_CHANGE"), rs.getInt("SR_CAT"), rs.getDouble("SR"));
				cleanestRace.setAvgInc(rs.getDouble("AVG_INC"));

			} else {
				cleanestRace = null;
			}

			// calculate worst race

			String query11 = "select * from APP.SUBSESSION where CUSTID = " + SettingsLoader.getCustId()
			+ " order by INC DESC fetch first 1 row only";

			logger.debug("query is : " + query11);

			// Orders by the user's own INC count rather than AVG_INC, so this can be a different
			// race from the dirtiest one.
			rs = stmt.executeQuery(query11);

			if (rs.next()) {

				myWorstRace = new Subsession(rs.getInt("SUBSESSION"), rs.getTimestamp("TIMESTAMP"), rs.getInt("CUSTID"), rs.getString("TYPE"), 
						rs.getString("CAR"), new Track(rs.getString("TRACK")), rs.getInt("START"), rs.getInt("FINISH"), rs.getInt("MY_FINISH"), 
						rs.getInt("CAR_NUMBER"), rs.getInt("POINTS"), rs.getInt("INC"), rs.getInt("OLD_IRATING"), rs.getInt("NEW_IRATING"), 
						rs.getInt("IRATING_CHANGE"), rs.getInt("SR_CAT"), rs.getDouble("SR"));

				myWorstRace.setAvgInc(rs.getDouble("AVG_INC"));
			} else {
				myWorstRace = null;
			}

			// Set last, so it is updated only when every query before it has succeeded.
			cleanSheets = me.getLosses();
			stmt.close();

		} catch (SQLException e) {
			logger.error(e.fillInStackTrace());
			return -1;
		}

		return 1;

	}
	
	/**
	 * Retrieve a list of rivals which you have a similar average points to.
	 * Query retrieves rivals with more than 2 races whose average points are within 2 +/- of yours
	 * @return List of Rivals
	 */
	public List<Rival> getClosestRivals(int count) {
		
		List<Rival> closeRivals = new ArrayList<>();
		
		String query;
		
		try {

			Statement stmt = dbConnection.createStatement();
			
			// The closeness test is strict on both sides; for example, a difference of 1.5 passes
			// and a difference of exactly 2.0 does not. count goes straight into FETCH FIRST, and
			// among the close rivals the ones with the most races are kept.
			query = "select " +
					"CUSTID, " +
					"DISPLAYNAME, " +
					"WINS, " +
					"LOSSES, " +
					"RACES, " +
					"FIRSTS, " +
					"MY_FIRSTS, " +
					"TOP5, " +
					"MY_TOP5, " +
					"TOTAL_PTS, " +
					"MY_TOTAL_PTS, " +
					"AVG_PTS, " +
					"MY_AVG_PTS, " +
					"OUTQUALIFIED, " +
					"FASTEST_LAP, " +
					"AVG_START, " +
					"AVG_FINISH, " +
					"MY_AVG_START, " +
					"MY_AVG_FINISH, " +
					"INC, " +
					"MY_INC, " +
					"AVG_INC, " + 
					"MY_AVG_INC, " + 
					"LAST_IRATING, " + 
					"LAST_SUBSESSION, " + 

					"R_WINS, " + 
					"R_LOSSES, " + 
					"R_RACES, " + 
					"R_FIRSTS, " + 
					"R_MY_FIRSTS, " + 
					"R_TOP5, " + 
					"R_MY_TOP5, " + 
					"R_TOTAL_PTS, " + 
					"R_MY_TOTAL_PTS, " + 
					"R_AVG_PTS, " + 
					"R_MY_AVG_PTS, " + 
					"R_OUTQUALIFIED, " + 
					"R_FASTEST_LAP, " + 
					"R_AVG_START, " + 
					"R_AVG_FINISH, " + 
					"R_MY_AVG_START, " + 
					"R_MY_AVG_FINISH, " + 
					"R_INC, " + 
					"R_MY_INC, " + 
					"R_AVG_INC, " +  
					"R_MY_AVG_INC, " +  
					"R_LAST_IRATING, " +  
					"R_LAST_SUBSESSION, " +   

					"O_WINS, " + 
					"O_LOSSES, " + 
					"O_RACES, " + 
					"O_FIRSTS, " + 
					"O_MY_FIRSTS, " + 
					"O_TOP5, " + 
					"O_MY_TOP5, " + 
					"O_TOTAL_PTS, " + 
					"O_MY_TOTAL_PTS, " + 
					"O_AVG_PTS, " + 
					"O_MY_AVG_PTS, " + 
					"O_OUTQUALIFIED, " + 
					"O_FASTEST_LAP, " + 
					"O_AVG_START, " + 
					"O_AVG_FINISH, " + 
					"O_MY_AVG_START, " + 
					"O_MY_AVG_FINISH, " + 
					"O_INC, " + 
					"O_MY_INC, " + 
					"O_AVG_INC, " +  
					"O_MY_AVG_INC, " +  
					"O_LAST_IRATING, " +  
					"O_LAST_SUBSESSION " +  
					"from APP.RIVAL where CUSTID != " + SettingsLoader.getCustId() + " AND " +
					"AVG_PTS - MY_AVG_PTS < 2 and AVG_PTS - MY_AVG_PTS > -2" + " and RACES > 2 " + // get rivals with similar AVG_PTS
					"order by RACES DESC " +
					"fetch first " + count + " rows only";

			logger.debug("query is : " + query);

			ResultSet rs = stmt.executeQuery(query);

			Rival guy;

			while (rs.next()) {
				
				// Fills the combined, road and oval setters. Unlike the safest and riskiest
				// rivals, these objects are not registered in rivalDir.
				guy = new Rival(rs.getInt("CUSTID"));
				
				guy.setDisplayName(rs.getString("DISPLAYNAME"));
				guy.setWins(rs.getInt("WINS"));
				guy.setLosses(rs.getInt("LOSSES"));
				guy.setBattles(rs.getInt("RACES"));
				guy.setFirsts(rs.getInt("FIRSTS"));
				guy.setMyFirsts(rs.getInt("MY_FIRSTS"));
				guy.setTop5(rs.getInt("TOP5"));
				guy.setMyTop5(rs.getInt("MY_TOP5"));
				guy.setTotalPoints(rs.getInt("TOTAL_PTS"));
				guy.setMyTotalPoints(rs.getInt("MY_TOTAL_PTS"));
				guy.setAvgPts(rs.getDouble("AVG_PTS"));
				guy.setMyAvgPts(rs.getDouble("MY_AVG_PTS"));
				guy.setOutqualified(rs.getInt("OUTQUALIFIED"));
				guy.setFastestLaps(rs.getInt("FASTEST_LAP"));
				guy.setAvgStart(rs.getDouble("AVG_START"));
				guy.setAvgFinish(rs.getDouble("AVG_FINISH"));
				guy.setMyAvgStart(rs.getDouble("MY_AVG_START"));
				guy.setMyAvgFinish(rs.getDouble("MY_AVG_FINISH"));
				guy.setInc(rs.getInt("INC"));
				guy.setMyInc(rs.getInt("MY_INC"));
				guy.setAvgInc(rs.getDouble("AVG_INC"));
				guy.setMyAvgInc(rs.getDouble("MY_AVG_INC"));
				guy.setLastIrating(rs.getInt("LAST_IRATING"));
				guy.setLastSubsession(rs.getInt("LAST_SUBSESSION"));

				guy.setRoadWins(rs.getInt("R_WINS"));
				guy.setRoadLosses(rs.getInt("R_LOSSES"));
				guy.setRoadBattles(rs.getInt("R_RACES"));
				guy.setRoadFirsts(rs.getInt("R_FIRSTS"));
				guy.setRoadMyFirsts(rs.getInt("R_MY_FIRSTS"));
				guy.setRoadTop5(rs.getInt("R_TOP5"));
				guy.setRoadMyTop5(rs.getInt("R_MY_TOP5"));
				guy.setRoadTotalPoints(rs.getInt("R_TOTAL_PTS"));
				guy.setRoadMyTotalPoints(rs.getInt("R_MY_TOTAL_PTS"));
				guy.setRoadAvgPts(rs.getDouble("R_AVG_PTS"));
				guy.setRoadMyAvgPts(rs.getDouble("R_MY_AVG_PTS"));
				guy.setRoadOutqualified(rs.getInt("R_OUTQUALIFIED"));
				guy.setRoadFastestLaps(rs.getInt("R_FASTEST_LAP"));
				guy.setRoadAvgStart(rs.getDouble("R_AVG_START"));
				guy.setRoadAvgFinish(rs.getDouble("R_AVG_FINISH"));
				guy.setRoadMyAvgStart(rs.getDouble("R_MY_AVG_START"));
				guy.setRoadMyAvgFinish(rs.getDouble("R_MY_AVG_FINISH"));
				guy.setRoadInc(rs.getInt("R_INC"));
				guy.setRoadMyInc(rs.getInt("R_MY_INC"));
				guy.setRoadAvgInc(rs.getDouble("R_AVG_INC"));
				guy.setRoadMyAvgInc(rs.getDouble("R_MY_AVG_INC"));	
				guy.setRoadLastIrating(rs.getInt("R_LAST_IRATING"));
				guy.setRoadLastSubsession(rs.getInt("R_LAST_SUBSESSION"));

				guy.setOvalWins(rs.getInt("O_WINS"));
				guy.setOvalLosses(rs.getInt("O_LOSSES"));
				guy.setOvalBattles(rs.getInt("O_RACES"));
				guy.setOvalFirsts(rs.getInt("O_FIRSTS"));
				guy.setOvalMyFirsts(rs.getInt("O_MY_FIRSTS"));
				guy.setOvalTop5(rs.getInt("O_TOP5"));
				guy.setOvalMyTop5(rs.getInt("O_MY_TOP5"));
				guy.setOvalTotalPoints(rs.getInt("O_TOTAL_PTS"));
				guy.setOvalMyTotalPoints(rs.getInt("O_MY_TOTAL_PTS"));
				guy.setOvalAvgPts(rs.getDouble("O_AVG_PTS"));
				guy.setOvalMyAvgPts(rs.getDouble("O_MY_AVG_PTS"));
				guy.setOvalOutqualified(rs.getInt("O_OUTQUALIFIED"));
				guy.setOvalFastestLaps(rs.getInt("O_FASTEST_LAP"));
				guy.setOvalAvgStart(rs.getDouble("O_AVG_START"));
				guy.setOvalAvgFinish(rs.getDouble("O_AVG_FINISH"));
				guy.setOvalMyAvgStart(rs.getDouble("O_MY_AVG_START"));
				guy.setOvalMyAvgFinish(rs.getDouble("O_MY_AVG_FINISH"));
				guy.setOvalInc(rs.getInt("O_INC"));
				guy.setOvalMyInc(rs.getInt("O_MY_INC"));
				guy.setOvalAvgInc(rs.getDouble("O_AVG_INC"));
				guy.setOvalMyAvgInc(rs.getDouble("O_MY_AVG_INC"));	
				guy.setOvalLastIrating(rs.getInt("O_LAST_IRATING"));
				guy.setOvalLastSubsession(rs.getInt("O_LAST_SUBSESSION"));
				
				closeRivals.add(guy);

			}
			stmt.close();

		} catch (SQLException e) {
			logger.error("unable to get closest rivals", e.fillInStackTrace());
		}
		
		return closeRivals;
		
	}
	
	/**
	 * Sets both QueryEngine and Database application modes
	 * @param mode new mode
	 */
	public static void setMode(int mode) {
		logger.debug("setting QueryEngine mode to : " + mode);
		// Persisting comes first, but a failure there is only logged, so the in-memory mode still
		// changes. The next query built uses the new index at once.
		setModeInDB(mode);
		QueryEngine.mode = mode;
	}
	
	/**
	 * Uses the same rule as the inline suffix code in getPreviousRaces; for example, 1 gives "st",
	 * 11 gives "th", 21 gives "st" and 23 gives "rd".
	 */
	public String getDayOfMonthSuffix(final int n) {
	         if (n >= 11 && n <= 13) {
	             return "th";
	         }
	         switch (n % 10) {
	             case 1:  return "st";
	             case 2:  return "nd";
	             case 3:  return "rd";
	             default: return "th";
	         }
	     }
	
	/**
	 * Returns the distinct cars driven in sessions of the given types
	 * @param typesAsSQL
	 * @return list of car names
	 */
	public static List<String> getVehicleList(String typesAsSQL) {
		
		// typesAsSQL is appended unchanged, so it must include its parentheses. The result lists
		// each car once, in alphabetical order, from the user's own rows.
		String query = "SELECT DISTINCT CAR FROM APP.SUBSESSION WHERE TYPE IN " + typesAsSQL + " AND CUSTID = " + SettingsLoader.getCustId() + " ORDER BY CAR ASC";
		
		logger.debug(query);
		
		List<String> list = new ArrayList<>();
		
		try {
			
			Statement stmt = dbConnection.createStatement();
			
			ResultSet rs = stmt.executeQuery(query);
								
			while (rs.next()) {
				// Read by position because the only selected column is CAR.
				list.add(rs.getString(1)); // CAR
			}
			stmt.close();
			
		} catch (SQLException e) {
			logger.error(e);
		}
		
		return list;
	}
	
	/**
	 * Returns the distinct tracks raced in sessions of the given types
	 * @param typesAsSQL
	 * @return list of track names
	 */
	public static List<String> getTrackList(String typesAsSQL) {
		
		// Works like getVehicleList, but returns the user's distinct tracks in alphabetical order.
		String query = "SELECT DISTINCT TRACK FROM APP.SUBSESSION WHERE TYPE IN " + typesAsSQL + " AND CUSTID = " + SettingsLoader.getCustId() + " ORDER BY TRACK ASC";
		
		logger.debug(query);
		
		List<String> list = new ArrayList<>();
		
		try {
			
			Statement stmt = dbConnection.createStatement();
			
			ResultSet rs = stmt.executeQuery(query);
								
			while (rs.next()) {
				list.add(rs.getString(1)); // TRACK
			}
			stmt.close();
			
		} catch (SQLException e) {
			logger.error(e);
		}
		
		return list;
	}
	
	/**
	 * metricName is concatenated as a column name, and bestCarName "ALL" means no car filter. Each
	 * point is the mean of the most recent 25 races up to and including that race, plotted at that
	 * race's time.
	 */
	public TimeSeries getRollingAvgDoubleGraph(String metricName, String typesAsSQL, String bestCarName) {
		
		StringBuilder query = new StringBuilder("SELECT " + metricName + ", TIMESTAMP FROM APP.SUBSESSION WHERE TYPE IN ");
		query.append(typesAsSQL);
		query.append(" AND CUSTID = ?");
		if (!"ALL".equals(bestCarName)) {
			query.append(" AND CAR = ?");
		}
		query.append(" ORDER BY TIMESTAMP ASC");
		
		logger.debug(query);
		
		// Points are stored in one-minute periods, so when two races fall in the same minute,
		// addOrUpdate keeps only the later average.
		TimeSeries dataset = new TimeSeries("Average " + metricName + " (Rolling Average)", Minute.class); 
        
		List<Double> rollingGame = new ArrayList<Double>();
		
		double total = 0;
		
		double rollingAvg = 0.0;
		
		double cumulativeCount = 0.0;
		
		try {
			
			PreparedStatement stmt = dbConnection.prepareStatement(query.toString());
			
			stmt.setInt(1, SettingsLoader.getCustId());
			
			if (!"ALL".equals(bestCarName)) {
				stmt.setString(2, bestCarName);
			}
								
			ResultSet rs = stmt.executeQuery();
			
			while (rs.next()) {
				
				rollingGame.add(rs.getDouble(1));
				
				total += rs.getDouble(1);
				
				// cumulativeCount grows with each row until the window is full, then stays at 25
				// because the block below decrements it.
				cumulativeCount++;
				
				// keep the average over the last 25 races only
				if (rollingGame.size() > 25) {
					
					// Once 26 values are held, the oldest is taken out of the total and removed
					// from the list, so the window stays at 25.
					total -= rollingGame.get(0);
					
					rollingGame.remove(0);
					
					cumulativeCount--;
					
				}
				
				// For example, readings 2.0, 4.0 and 0.0 give averages of 2.0, 3.0 and 2.0. The
				// 26th reading averages readings 2 to 26 over 25.
				rollingAvg = total / cumulativeCount;
				
				// The SQL timestamp is converted through Utility.toDate before it is placed into
				// its minute period.
				dataset.addOrUpdate(new Minute(Utility.toDate(rs.getTimestamp(2))), rollingAvg);
				
			}
			stmt.close();
			
		} catch (SQLException e) {
			logger.error(e);
		}
		
		return dataset;
		
	}
	
	/** Same as getRollingAvgDoubleGraph, but reads the metric column as an INT **/
	public TimeSeries getRollingAvgIntegerGraph(String metricName, String typesAsSQL, String bestCarName) {
		
		StringBuilder query = new StringBuilder("SELECT " + metricName + ", TIMESTAMP FROM APP.SUBSESSION WHERE TYPE IN ");
		query.append(typesAsSQL);
		query.append(" AND CUSTID = ?");
		if (!"ALL".equals(bestCarName)) {
			query.append(" AND CAR = ?");
		}
		query.append(" ORDER BY TIMESTAMP ASC");
		
		logger.debug(query);
		
		TimeSeries dataset = new TimeSeries("Average Points (Rolling Average)", Minute.class); 
        
		List<Integer> rollingGame = new ArrayList<Integer>();
		
		int total = 0;
		
		double rollingAvg = 0.0;
		
		double cumulativeCount = 0.0;
		
		try {
			
			PreparedStatement stmt = dbConnection.prepareStatement(query.toString());
			
			stmt.setInt(1, SettingsLoader.getCustId());
			
			if (!"ALL".equals(bestCarName)) {
				stmt.setString(2, bestCarName);
			}
								
			ResultSet rs = stmt.executeQuery();
			
			while (rs.next()) {
				
				// The window stores int values, so the metric column is read with getInt; SQL NULL
				// becomes 0 under JDBC.
				rollingGame.add(rs.getInt(1));
				
				total += rs.getInt(1);
				
				cumulativeCount++;
				
				// keep the average over the last 25 races only
				if (rollingGame.size() > 25) {
					
					total -= rollingGame.get(0);
					
					rollingGame.remove(0);
					
					cumulativeCount--;
					
				}
				
				// An int total divided by a double count gives floating-point division, so no
				// truncation happens; for example, 101 over 4 gives 25.25.
				rollingAvg = total / cumulativeCount;
				
				dataset.addOrUpdate(new Minute(Utility.toDate(rs.getTimestamp(2))), rollingAvg);
				
			}
			stmt.close();
			
		} catch (SQLException e) {
			logger.error(e);
		}
		
		return dataset;
		
	}
	
	public static String getLicence() {
		return "licence";
	}
	
	/**
	 * Reads the first IUSER row's LICENCE and returns true only when it decrypts to the customer
	 * id as text; for example, id 12345 needs exactly "12345". A missing row, a null value, a
	 * query error or a decryption exception all give false.
	 */
	public static boolean isRegistered() {
				
		logger.debug("checking isRegistered?");
		
		String encryptedLicence = null;
		
		// query for a row of licence data
		try {
			
			ResultSet rs = dbConnection.createStatement().executeQuery("SELECT LICENCE FROM APP.IUSER");
			
			if (rs.next()) {
				encryptedLicence = rs.getString(1);
				logger.debug("stored licence is " + encryptedLicence);
			}
			
		} catch (SQLException e) {
			// licence doesn't exist at all or database problem
			logger.error("error retrieving licence", e);
			return false;
		} catch (NullPointerException npe) {
			// if this error occurs, the driver is likely building their table, so treat as no login
			logger.error("error retrieving licence (USER table not created yet?)", npe);
			return false;
		}
		
		// if there's no licence there
		if (encryptedLicence == null) return false;
		
		// if licence is corrupted and gives an exception
		String decryptedLicence = null;
		try {
			// If decryption throws, decryptedLicence stays null and the check below fails.
			decryptedLicence = Utility.decrypt(encryptedLicence);
		} catch (GeneralSecurityException gse) {
			logger.debug("GeneralSecurityException during processing licence '" + decryptedLicence + "' for custid " + SettingsLoader.getCustId());
		} catch (IOException ioe) {
			logger.debug("IOException during processing licence '" + decryptedLicence + "' for custid " + SettingsLoader.getCustId());
		}
		
		if (decryptedLicence != null && decryptedLicence.equals(SettingsLoader.getCustId() + "")) {
			logger.info("licence is found and valid");
			return true;
		}
		
		logger.info("licence not found or is invalid");
		
		return false;
		
	}
	
	/**
	 * Returns false if decryption throws and throws LicenceForAnotherPersonException if the
	 * decrypted id differs. Otherwise it stores the licence, raises the result limit, removes the
	 * nags and returns true.
	 */
	public static boolean registerLicence(String licence) throws LicenceForAnotherPersonException {
		
		logger.info("checking licence eligibility");
		
		String decryptedLicence = null;
		
		String querySql;
		
		PreparedStatement stmt;
		try {
			decryptedLicence = Utility.decrypt(licence);
		} catch (GeneralSecurityException gse) {
			logger.error("GeneralSecurityException during registering licence '" + licence + "' for custid " + SettingsLoader.getCustId());
			return false;
		} catch (IOException ioe) {
			logger.error("IOException during registering licence '" + licence + "' for custid " + SettingsLoader.getCustId());
			return false;
		}

		logger.debug("custid is " + SettingsLoader.getCustId());
		logger.debug("licence is for " + decryptedLicence);
		
		if (decryptedLicence.equals(SettingsLoader.getCustId()+"")) {

			// The UPDATE has no WHERE clause, so every IUSER row receives the licence.
			querySql = "UPDATE APP.IUSER SET LICENCE = ?";

			logger.debug(querySql);

			try {

				stmt = dbConnection.prepareStatement(querySql.toString());

				// Stores the encrypted text as it was passed in, which is the form isRegistered
				// decrypts later.
				stmt.setString(1, licence);

				stmt.execute();

			} catch (SQLException e) {
				// An SQLException here is printed but does not stop the method, so it still goes
				// on to return true.
				e.printStackTrace();
			}

			logger.info("licence accepted, application registered!");

			logger.debug("setting max subsession results to 60000");
			// Raises the subsession results cap through SettingsLoader as part of registration.
			SettingsLoader.setMaxResults(60000);

			UI.removeNags();

			logger.info("licence is valid");
			
			return true;

		} else {
			
			logger.error("valid licence (" + licence + "), but for another user");
			
			// Thrown for any licence that decrypts successfully to a different customer id.
			throw new exception.LicenceForAnotherPersonException();
			
		}

	}
}
