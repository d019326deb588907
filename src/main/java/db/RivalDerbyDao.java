/*
 * Stores, loads, updates and deletes rows of APP.RIVAL, which hold per-rival race statistics in
 * three parallel groups: overall columns, R_-prefixed road columns and O_-prefixed oval columns.
 * Each group is copied to and from the matching getters and setters of a Rival object. The
 * constructor takes its connection from QueryEngine and prepares one insert and one update
 * statement, which are shared statically; lookups and deletes build their own statement on each
 * call. insertOrUpdate picks update or insert from Rival.isKnownToDB, and insertRival itself falls
 * back to updateRival when the key already exists. releasePreparedStatementLocks closes the shared
 * statements, and insert and update re-prepare them on their next call.
 */
package db;

import entity.Rival;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.Statement;

import org.apache.log4j.Logger;

/**
 * Implements RivalDao. Every public operation catches SQLException itself and reports failure as a
 * false or null result plus a log entry, never by throwing it on.
 */
public class RivalDerbyDao implements RivalDao {

	/**
	 * Logs to log4j's root logger, so output goes wherever the root appenders send it rather than
	 * to a category named after this class.
	 */
	private static final Logger logger = Logger.getRootLogger();
	
	/**
	 * Obtained from QueryEngine in the constructor; this class never opens or closes it, and
	 * connect() refuses to create one.
	 */
	private Connection dbConnection;
	/**
	 * Set by initialiseStmts to true only when both statements were prepared, and to false on
	 * SQLException. It is returned from there but not otherwise read in this class.
	 */
	private boolean isConnected;
	/**
	 * Static, so one insert statement and one update statement are shared by every instance.
	 * Constructing another RivalDerbyDao re-prepares both and replaces the ones that earlier
	 * instances were using.
	 */
	private static PreparedStatement stmtInsertRival;
	private static PreparedStatement stmtUpdateRival;

	
	//prepared statements section
	
	private static final String insertRivalSql = 
			"INSERT INTO APP.RIVAL "
			+ "   (CUSTID, LASTNAME, FIRSTNAME, DISPLAYNAME, "
			+ "   WINS, LOSSES, FIRSTS, MY_FIRSTS, "
			+ "    TOP5, MY_TOP5, TOTAL_PTS, MY_TOTAL_PTS, "
			+ "    AVG_PTS, MY_AVG_PTS, OUTQUALIFIED, FASTEST_LAP, "
			+ "    AVG_START, AVG_FINISH, MY_AVG_START, MY_AVG_FINISH, "
			+ "   INC, MY_INC, AVG_INC, MY_AVG_INC, LAST_IRATING, LAST_SUBSESSION, RACES, "
			+ "   R_WINS, R_LOSSES, R_FIRSTS, R_MY_FIRSTS, "
			+ "    R_TOP5, R_MY_TOP5, R_TOTAL_PTS, R_MY_TOTAL_PTS, "
			+ "    R_AVG_PTS, R_MY_AVG_PTS, R_OUTQUALIFIED, R_FASTEST_LAP, "
			+ "    R_AVG_START, R_AVG_FINISH, R_MY_AVG_START, R_MY_AVG_FINISH, "
			+ "   R_INC, R_MY_INC, R_AVG_INC, R_MY_AVG_INC, R_LAST_IRATING, R_LAST_SUBSESSION, R_RACES, "
			+ "   O_WINS, O_LOSSES, O_FIRSTS, O_MY_FIRSTS, "
			+ "    O_TOP5, O_MY_TOP5, O_TOTAL_PTS, O_MY_TOTAL_PTS, "
			+ "    O_AVG_PTS, O_MY_AVG_PTS, O_OUTQUALIFIED, O_FASTEST_LAP, "
			+ "    O_AVG_START, O_AVG_FINISH, O_MY_AVG_START, O_MY_AVG_FINISH, "
			+ "   O_INC, O_MY_INC, O_AVG_INC, O_MY_AVG_INC, O_LAST_IRATING, O_LAST_SUBSESSION, O_RACES)"
			+ " VALUES (?, ?, ?, ?, "
			+ "       ?, ?, ?, ?, "
			+ "       ?, ?, ?, ?, "
			+ "       ?, ?, ?, ?, "
			+ "       ?, ?, ?, ?, "
			+ "       ?, ?, ?, ?, "
			+ "       ?, ?, ? "
			+ "       ,?, ?, ?, ?, "
			+ "       ?, ?, ?, ?, "
			+ "       ?, ?, ?, ?, "
			+ "       ?, ?, ?, ?, "
			+ "       ?, ?, ?, ?, "
			+ "       ?, ?, ? "
			+ "       ,?, ?, ?, ?, "
			+ "       ?, ?, ?, ?, "
			+ "       ?, ?, ?, ?, "
			+ "       ?, ?, ?, ?, "
			+ "       ?, ?, ?, ?, "
			+ "       ?, ?, ?)";

	/**
	 * Unlike insertRivalSql, this sets 70 columns starting at DISPLAYNAME, leaves LASTNAME and
	 * FIRSTNAME untouched and takes CUSTID last as placeholder 71. The insert has 73 placeholders:
	 * 27 overall columns ending in RACES, then 23 road columns and 23 oval columns.
	 */
	private static final String updateRivalSql = "UPDATE APP.RIVAL "
			+ "SET DISPLAYNAME = ?, "
			+ "    WINS = ?, "
			+ "    LOSSES = ?, "
			+ "    FIRSTS = ?, "
			+ "    MY_FIRSTS = ?, "
			+ "    TOP5 = ?, "
			+ "    MY_TOP5 = ?, "
			+ "    TOTAL_PTS = ?, "
			+ "    MY_TOTAL_PTS = ?, "
			+ "    AVG_PTS = ?, "
			+ "    MY_AVG_PTS = ?, "
			+ "    OUTQUALIFIED = ?, "
			+ "    FASTEST_LAP = ?, "
			+ "    AVG_START = ?, "
			+ "    AVG_FINISH = ?, "
			+ "    MY_AVG_START = ?, "
			+ "    MY_AVG_FINISH = ?, "
			+ "    INC = ?, "
			+ "    MY_INC = ?, "
			+ "    AVG_INC = ?, "
			+ "    MY_AVG_INC = ?, "
			+ "    LAST_IRATING = ?, "
			+ "    LAST_SUBSESSION = ?, "
			+ "    RACES = ?, "
			+ "    R_WINS = ?, "
			+ "    R_LOSSES = ?, "
			+ "    R_FIRSTS = ?, "
			+ "    R_MY_FIRSTS = ?, "
			+ "    R_TOP5 = ?, "
			+ "    R_MY_TOP5 = ?, "
			+ "    R_TOTAL_PTS = ?, "
			+ "    R_MY_TOTAL_PTS = ?, "
			+ "    R_AVG_PTS = ?, "
			+ "    R_MY_AVG_PTS = ?, "
			+ "    R_OUTQUALIFIED = ?, "
			+ "    R_FASTEST_LAP = ?, "
			+ "    R_AVG_START = ?, "
			+ "    R_AVG_FINISH = ?, "
			+ "    R_MY_AVG_START = ?, "
			+ "    R_MY_AVG_FINISH = ?, "
			+ "    R_INC = ?, "
			+ "    R_MY_INC = ?, "
			+ "    R_AVG_INC = ?, "
			+ "    R_MY_AVG_INC = ?, "
			+ "    R_LAST_IRATING = ?, "
			+ "    R_LAST_SUBSESSION = ?, "
			+ "    R_RACES = ?, "
			+ "    O_WINS = ?, "
			+ "    O_LOSSES = ?, "
			+ "    O_FIRSTS = ?, "
			+ "    O_MY_FIRSTS = ?, "
			+ "    O_TOP5 = ?, "
			+ "    O_MY_TOP5 = ?, "
			+ "    O_TOTAL_PTS = ?, "
			+ "    O_MY_TOTAL_PTS = ?, "
			+ "    O_AVG_PTS = ?, "
			+ "    O_MY_AVG_PTS = ?, "
			+ "    O_OUTQUALIFIED = ?, "
			+ "    O_FASTEST_LAP = ?, "
			+ "    O_AVG_START = ?, "
			+ "    O_AVG_FINISH = ?, "
			+ "    O_MY_AVG_START = ?, "
			+ "    O_MY_AVG_FINISH = ?, "
			+ "    O_INC = ?, "
			+ "    O_MY_INC = ?, "
			+ "    O_AVG_INC = ?, "
			+ "    O_MY_AVG_INC = ?, "
			+ "    O_LAST_IRATING = ?, "
			+ "    O_LAST_SUBSESSION = ?, "
			+ "    O_RACES = ? "
			+ "WHERE CUSTID = ?";

	/**
	 * Each construction re-prepares the shared static statements on the connection that
	 * QueryEngine returns at that moment, and every later call on this instance uses that
	 * connection.
	 */
	public RivalDerbyDao() {
		logger.debug("new RivalDerbyDao created");
		// Fetched once only; this instance never sees a later change to QueryEngine's connection.
		dbConnection = QueryEngine.getDbConnection();
		initialiseStmts();
	}
	
	/**
	 * Prepares the insert and update statements on dbConnection and returns whether that worked.
	 * If the second prepare throws, a statement prepared before the failure stays assigned to its
	 * static field and false is returned.
	 */
	public boolean initialiseStmts(){
		try {
			stmtInsertRival = dbConnection.prepareStatement(insertRivalSql);
			stmtUpdateRival = dbConnection.prepareStatement(updateRivalSql);

			// Reached only after both prepares succeed, so a true result also implies the
			// connection accepted both statements.
			isConnected = (dbConnection != null);
			logger.info("initialised our Rival DB statements");

		} catch (SQLException e) {
			logger.error("failed to initialise the Rival DB statements", e);
			isConnected = false;
		}	
		return isConnected;
		
	}

	/**
	 * Input that parses as an int is treated as a CUSTID; anything else is treated as a
	 * DISPLAYNAME. Returns a fully populated Rival built from the first matching row, or null when
	 * no row matches or the query fails. LASTNAME and FIRSTNAME are not read back.
	 */
	@Override
	/**
	 * Get Rival by CustId or DisplayName
	 */
	public Rival getRival(String nameOrId) {
		Statement sqlStatement = null;
		ResultSet results1 = null;
		Rival rival = null;
		
		// A placeholder that parseInt overwrites before the numeric branch uses it; the
		// display-name branch never reads it.
		int iCustId = -999;
		//is the id numeric?
		try {
			// Decides the branch. "12345" parses and is searched by CUSTID, while "Speedy" throws
			// NumberFormatException and drops into the name search below. A display name made only
			// of digits is therefore always looked up as an id.
			iCustId = Integer.parseInt(nameOrId);
			
			try {
				logger.debug("searching for rival in DB by CUSTID");
				sqlStatement = dbConnection.createStatement();
				// The value concatenated here is the parsed int, so the query text can only
				// contain digits and an optional minus sign.
				results1 = sqlStatement.executeQuery("select * from APP.RIVAL where CUSTID = "+iCustId);
				// Only the first row is read.
				if (results1.next()){
					// The id comes from the parsed input rather than the CUSTID column; the two
					// are equal because the query matched on it.
					rival = new Rival(iCustId);
					rival.setDisplayName(results1.getString("DISPLAYNAME"));
					rival.setWins(results1.getInt("WINS"));
					rival.setLosses(results1.getInt("LOSSES"));
					// RACES fills the battles field; the road and oval blocks below map R_RACES
					// and O_RACES the same way.
					rival.setBattles(results1.getInt("RACES"));
					rival.setFirsts(results1.getInt("FIRSTS"));
					rival.setMyFirsts(results1.getInt("MY_FIRSTS"));
					rival.setTop5(results1.getInt("TOP5"));
					rival.setMyTop5(results1.getInt("MY_TOP5"));
					rival.setTotalPoints(results1.getInt("TOTAL_PTS"));
					rival.setMyTotalPoints(results1.getInt("MY_TOTAL_PTS"));
					rival.setAvgPts(results1.getDouble("AVG_PTS"));
					rival.setMyAvgPts(results1.getDouble("MY_AVG_PTS"));
					rival.setOutqualified(results1.getInt("OUTQUALIFIED"));
					rival.setFastestLaps(results1.getInt("FASTEST_LAP"));
					rival.setAvgStart(results1.getDouble("AVG_START"));
					rival.setAvgFinish(results1.getDouble("AVG_FINISH"));
					rival.setMyAvgStart(results1.getDouble("MY_AVG_START"));
					rival.setMyAvgFinish(results1.getDouble("MY_AVG_FINISH"));
					rival.setInc(results1.getInt("INC"));
					rival.setMyInc(results1.getInt("MY_INC"));
					rival.setAvgInc(results1.getDouble("AVG_INC"));
					rival.setMyAvgInc(results1.getDouble("MY_AVG_INC"));
					rival.setLastIrating(results1.getInt("LAST_IRATING"));
					rival.setLastSubsession(results1.getInt("LAST_SUBSESSION"));
					
					// Road statistics come from the R_-prefixed columns, field for field parallel
					// to the overall block above.
					rival.setRoadWins(results1.getInt("R_WINS"));
					rival.setRoadLosses(results1.getInt("R_LOSSES"));
					rival.setRoadBattles(results1.getInt("R_RACES"));
					rival.setRoadFirsts(results1.getInt("R_FIRSTS"));
					rival.setRoadMyFirsts(results1.getInt("R_MY_FIRSTS"));
					rival.setRoadTop5(results1.getInt("R_TOP5"));
					rival.setRoadMyTop5(results1.getInt("R_MY_TOP5"));
					rival.setRoadTotalPoints(results1.getInt("R_TOTAL_PTS"));
					rival.setRoadMyTotalPoints(results1.getInt("R_MY_TOTAL_PTS"));
					rival.setRoadAvgPts(results1.getDouble("R_AVG_PTS"));
					rival.setRoadMyAvgPts(results1.getDouble("R_MY_AVG_PTS"));
					rival.setRoadOutqualified(results1.getInt("R_OUTQUALIFIED"));
					rival.setRoadFastestLaps(results1.getInt("R_FASTEST_LAP"));
					rival.setRoadAvgStart(results1.getDouble("R_AVG_START"));
					rival.setRoadAvgFinish(results1.getDouble("R_AVG_FINISH"));
					rival.setRoadMyAvgStart(results1.getDouble("R_MY_AVG_START"));
					rival.setRoadMyAvgFinish(results1.getDouble("R_MY_AVG_FINISH"));
					
					rival.setRoadInc(results1.getInt("R_INC"));
					rival.setRoadMyInc(results1.getInt("R_MY_INC"));
					rival.setRoadAvgInc(results1.getDouble("R_AVG_INC"));
					rival.setRoadMyAvgInc(results1.getDouble("R_MY_AVG_INC"));
					rival.setRoadLastIrating(results1.getInt("R_LAST_IRATING"));
					rival.setRoadLastSubsession(results1.getInt("R_LAST_SUBSESSION"));
					
					// Oval statistics come from the O_-prefixed columns, in the same layout again.
					rival.setOvalWins(results1.getInt("O_WINS"));
					rival.setOvalLosses(results1.getInt("O_LOSSES"));
					rival.setOvalBattles(results1.getInt("O_RACES"));
					rival.setOvalFirsts(results1.getInt("O_FIRSTS"));
					rival.setOvalMyFirsts(results1.getInt("O_MY_FIRSTS"));
					rival.setOvalTop5(results1.getInt("O_TOP5"));
					rival.setOvalMyTop5(results1.getInt("O_MY_TOP5"));
					rival.setOvalTotalPoints(results1.getInt("O_TOTAL_PTS"));
					rival.setOvalMyTotalPoints(results1.getInt("O_MY_TOTAL_PTS"));
					rival.setOvalAvgPts(results1.getDouble("O_AVG_PTS"));
					rival.setOvalMyAvgPts(results1.getDouble("O_MY_AVG_PTS"));
					rival.setOvalOutqualified(results1.getInt("O_OUTQUALIFIED"));
					rival.setOvalFastestLaps(results1.getInt("O_FASTEST_LAP"));
					rival.setOvalAvgStart(results1.getDouble("O_AVG_START"));
					rival.setOvalAvgFinish(results1.getDouble("O_AVG_FINISH"));
					rival.setOvalMyAvgStart(results1.getDouble("O_MY_AVG_START"));
					rival.setOvalMyAvgFinish(results1.getDouble("O_MY_AVG_FINISH"));
					
					rival.setOvalInc(results1.getInt("O_INC"));
					rival.setOvalMyInc(results1.getInt("O_MY_INC"));
					rival.setOvalAvgInc(results1.getDouble("O_AVG_INC"));
					rival.setOvalMyAvgInc(results1.getDouble("O_MY_AVG_INC"));
					rival.setOvalLastIrating(results1.getInt("O_LAST_IRATING"));
					rival.setOvalLastSubsession(results1.getInt("O_LAST_SUBSESSION"));
				}
				// Closing the Statement also closes results1, as JDBC requires.
				sqlStatement.close();
			} catch (SQLException e) {
				// fillInStackTrace resets the exception's trace to this catch point before it is
				// logged. rival stays null, so the caller gets the same result as for a missing
				// row.
				logger.error("unable to retrieve rival "+nameOrId, e.fillInStackTrace());
			}
		} catch (NumberFormatException e) {
			//not numeric, look it up by display name instead
			try{
				sqlStatement = dbConnection.createStatement();
				logger.debug("searching for rival in DB by DISPLAYNAME");
				// Doubles each single quote so it stays inside the SQL literal. For example,
				// O'Neil becomes O''Neil, and the query still compares against the name O'Neil.
				String escapedName = nameOrId.replaceAll("'", "''");
				logger.debug("Rival lookup SQL : select * from APP.RIVAL where DISPLAYNAME = '"+escapedName+"'");
				results1 = sqlStatement.executeQuery("select * from APP.RIVAL where DISPLAYNAME = '"+escapedName+"'");
				
				// If several rows share a display name, only the first row the database returns is
				// used.
				if (results1.next()){
					// Here the id must come from the row, because the caller supplied only a name.
					rival = new Rival(results1.getInt("CUSTID"));
					rival.setDisplayName(results1.getString("DISPLAYNAME"));
					rival.setWins(results1.getInt("WINS"));
					rival.setLosses(results1.getInt("LOSSES"));
					rival.setBattles(results1.getInt("RACES"));
					rival.setFirsts(results1.getInt("FIRSTS"));
					rival.setMyFirsts(results1.getInt("MY_FIRSTS"));
					rival.setTop5(results1.getInt("TOP5"));
					rival.setMyTop5(results1.getInt("MY_TOP5"));
					rival.setTotalPoints(results1.getInt("TOTAL_PTS"));
					rival.setMyTotalPoints(results1.getInt("MY_TOTAL_PTS"));
					rival.setAvgPts(results1.getDouble("AVG_PTS"));
					rival.setMyAvgPts(results1.getDouble("MY_AVG_PTS"));
					rival.setOutqualified(results1.getInt("OUTQUALIFIED"));
					rival.setFastestLaps(results1.getInt("FASTEST_LAP"));
					rival.setAvgStart(results1.getDouble("AVG_START"));
					rival.setAvgFinish(results1.getDouble("AVG_FINISH"));
					rival.setMyAvgStart(results1.getDouble("MY_AVG_START"));
					rival.setMyAvgFinish(results1.getDouble("MY_AVG_FINISH"));
					rival.setInc(results1.getInt("INC"));
					rival.setMyInc(results1.getInt("MY_INC"));
					rival.setAvgInc(results1.getDouble("AVG_INC"));
					rival.setMyAvgInc(results1.getDouble("MY_AVG_INC"));
					rival.setLastIrating(results1.getInt("LAST_IRATING"));
					rival.setLastSubsession(results1.getInt("LAST_SUBSESSION"));

					rival.setRoadWins(results1.getInt("R_WINS"));
					rival.setRoadLosses(results1.getInt("R_LOSSES"));
					rival.setRoadBattles(results1.getInt("R_RACES"));
					rival.setRoadFirsts(results1.getInt("R_FIRSTS"));
					rival.setRoadMyFirsts(results1.getInt("R_MY_FIRSTS"));
					rival.setRoadTop5(results1.getInt("R_TOP5"));
					rival.setRoadMyTop5(results1.getInt("R_MY_TOP5"));
					rival.setRoadTotalPoints(results1.getInt("R_TOTAL_PTS"));
					rival.setRoadMyTotalPoints(results1.getInt("R_MY_TOTAL_PTS"));
					rival.setRoadAvgPts(results1.getDouble("R_AVG_PTS"));
					rival.setRoadMyAvgPts(results1.getDouble("R_MY_AVG_PTS"));
					rival.setRoadOutqualified(results1.getInt("R_OUTQUALIFIED"));
					rival.setRoadFastestLaps(results1.getInt("R_FASTEST_LAP"));
					rival.setRoadAvgStart(results1.getDouble("R_AVG_START"));
					rival.setRoadAvgFinish(results1.getDouble("R_AVG_FINISH"));
					rival.setRoadMyAvgStart(results1.getDouble("R_MY_AVG_START"));
					rival.setRoadMyAvgFinish(results1.getDouble("R_MY_AVG_FINISH"));
					rival.setRoadInc(results1.getInt("R_INC"));
					rival.setRoadMyInc(results1.getInt("R_MY_INC"));
					rival.setRoadAvgInc(results1.getDouble("R_AVG_INC"));
					rival.setRoadMyAvgInc(results1.getDouble("R_MY_AVG_INC"));
					rival.setRoadLastIrating(results1.getInt("R_LAST_IRATING"));
					rival.setRoadLastSubsession(results1.getInt("R_LAST_SUBSESSION"));
					
					rival.setOvalWins(results1.getInt("O_WINS"));
					rival.setOvalLosses(results1.getInt("O_LOSSES"));
					rival.setOvalBattles(results1.getInt("O_RACES"));
					rival.setOvalFirsts(results1.getInt("O_FIRSTS"));
					rival.setOvalMyFirsts(results1.getInt("O_MY_FIRSTS"));
					rival.setOvalTop5(results1.getInt("O_TOP5"));
					rival.setOvalMyTop5(results1.getInt("O_MY_TOP5"));
					rival.setOvalTotalPoints(results1.getInt("O_TOTAL_PTS"));
					rival.setOvalMyTotalPoints(results1.getInt("O_MY_TOTAL_PTS"));
					rival.setOvalAvgPts(results1.getDouble("O_AVG_PTS"));
					rival.setOvalMyAvgPts(results1.getDouble("O_MY_AVG_PTS"));
					rival.setOvalOutqualified(results1.getInt("O_OUTQUALIFIED"));
					rival.setOvalFastestLaps(results1.getInt("O_FASTEST_LAP"));
					rival.setOvalAvgStart(results1.getDouble("O_AVG_START"));
					rival.setOvalAvgFinish(results1.getDouble("O_AVG_FINISH"));
					rival.setOvalMyAvgStart(results1.getDouble("O_MY_AVG_START"));
					rival.setOvalMyAvgFinish(results1.getDouble("O_MY_AVG_FINISH"));
					rival.setOvalInc(results1.getInt("O_INC"));
					rival.setOvalMyInc(results1.getInt("O_MY_INC"));
					rival.setOvalAvgInc(results1.getDouble("O_AVG_INC"));
					rival.setOvalMyAvgInc(results1.getDouble("O_MY_AVG_INC"));
					rival.setOvalLastIrating(results1.getInt("O_LAST_IRATING"));
					rival.setOvalLastSubsession(results1.getInt("O_LAST_SUBSESSION"));
					
				}
				sqlStatement.close();
				
			} catch (SQLException ex) {
				logger.error("unable to retrive rival by DISPLAYNAME", ex.fillInStackTrace());
			}
		}			
		return rival;
	}

	/**
	 * Binds every Rival field to the shared insert statement in column order and executes it.
	 * Returns true after a successful insert, the result of updateRival when the key already
	 * exists, and false on any other SQL error.
	 */
	@Override
	public boolean insertRival(Rival rival) {
		boolean inserted = false;

		try {
			// releasePreparedStatementLocks may have closed the shared statement; re-preparing it
			// here lets inserts continue after a release.
			if (stmtInsertRival.isClosed()){
				stmtInsertRival = dbConnection.prepareStatement(insertRivalSql);
			}
			// Clears the values left by the previous rival, because the statement object is reused
			// across calls and across instances.
			stmtInsertRival.clearParameters();
			// CUSTID is bound with setString from getCustId, whereas getRival parses the lookup
			// key to an int.
			stmtInsertRival.setString(1, rival.getCustId());
			stmtInsertRival.setString(2, rival.getLastName());
			stmtInsertRival.setString(3, rival.getFirstName());
			stmtInsertRival.setString(4, rival.getDisplayName());
			stmtInsertRival.setInt(5, rival.getWins());
			stmtInsertRival.setInt(6, rival.getLosses());
			stmtInsertRival.setInt(7, rival.getFirsts());
			stmtInsertRival.setInt(8, rival.getMyFirsts());
			stmtInsertRival.setInt(9, rival.getTop5());
			stmtInsertRival.setInt(10, rival.getMyTop5());
			stmtInsertRival.setInt(11, rival.getTotalPoints());
			stmtInsertRival.setInt(12, rival.getMyTotalPoints());
			stmtInsertRival.setDouble(13, rival.getAvgPts());
			stmtInsertRival.setDouble(14, rival.getMyAvgPts());
			stmtInsertRival.setInt(15, rival.getOutqualified());
			stmtInsertRival.setInt(16, rival.getFastestLaps());
			stmtInsertRival.setDouble(17, rival.getAvgStart());
			stmtInsertRival.setDouble(18, rival.getAvgFinish());
			stmtInsertRival.setDouble(19, rival.getMyAvgStart());
			stmtInsertRival.setDouble(20, rival.getMyAvgFinish());
			stmtInsertRival.setInt(21, rival.getInc());
			stmtInsertRival.setInt(22, rival.getMyInc());
			stmtInsertRival.setDouble(23, rival.getAvgInc());
			stmtInsertRival.setDouble(24, rival.getMyAvgInc());
			stmtInsertRival.setInt(25, rival.getLastIrating());
			stmtInsertRival.setInt(26, rival.getLastSubsession());
			// Index 27 is RACES, the last column of the overall group in insertRivalSql. Battles
			// is therefore bound after the last-subsession value, not next to wins and losses.
			stmtInsertRival.setInt(27, rival.getBattles());
			
			stmtInsertRival.setInt(28, rival.getRoadWins());
			stmtInsertRival.setInt(29, rival.getRoadLosses());
			stmtInsertRival.setInt(30, rival.getRoadFirsts());
			stmtInsertRival.setInt(31, rival.getRoadMyFirsts());
			stmtInsertRival.setInt(32, rival.getRoadTop5());
			stmtInsertRival.setInt(33, rival.getRoadMyTop5());
			stmtInsertRival.setInt(34, rival.getRoadTotalPoints());
			stmtInsertRival.setInt(35, rival.getRoadMyTotalPoints());
			stmtInsertRival.setDouble(36, rival.getRoadAvgPts());
			stmtInsertRival.setDouble(37, rival.getRoadMyAvgPts());
			stmtInsertRival.setInt(38, rival.getRoadOutqualified());
			stmtInsertRival.setInt(39, rival.getRoadFastestLaps());
			stmtInsertRival.setDouble(40, rival.getRoadAvgStart());
			stmtInsertRival.setDouble(41, rival.getRoadAvgFinish());
			stmtInsertRival.setDouble(42, rival.getRoadMyAvgStart());
			stmtInsertRival.setDouble(43, rival.getRoadMyAvgFinish());
			stmtInsertRival.setInt(44, rival.getRoadInc());
			stmtInsertRival.setInt(45, rival.getRoadMyInc());
			stmtInsertRival.setDouble(46, rival.getRoadAvgInc());
			stmtInsertRival.setDouble(47, rival.getRoadMyAvgInc());
			stmtInsertRival.setInt(48, rival.getRoadLastIrating());
			stmtInsertRival.setInt(49, rival.getRoadLastSubsession());
			// Indexes 50 and 73 close the road and oval groups with R_RACES and O_RACES. Adding a
			// column means renumbering every later index here and keeping the SQL column list in
			// step.
			stmtInsertRival.setInt(50, rival.getRoadBattles());

			stmtInsertRival.setInt(51, rival.getOvalWins());
			stmtInsertRival.setInt(52, rival.getOvalLosses());
			stmtInsertRival.setInt(53, rival.getOvalFirsts());
			stmtInsertRival.setInt(54, rival.getOvalMyFirsts());
			stmtInsertRival.setInt(55, rival.getOvalTop5());
			stmtInsertRival.setInt(56, rival.getOvalMyTop5());
			stmtInsertRival.setInt(57, rival.getOvalTotalPoints());
			stmtInsertRival.setInt(58, rival.getOvalMyTotalPoints());
			stmtInsertRival.setDouble(59, rival.getOvalAvgPts());
			stmtInsertRival.setDouble(60, rival.getOvalMyAvgPts());
			stmtInsertRival.setInt(61, rival.getOvalOutqualified());
			stmtInsertRival.setInt(62, rival.getOvalFastestLaps());
			stmtInsertRival.setDouble(63, rival.getOvalAvgStart());
			stmtInsertRival.setDouble(64, rival.getOvalAvgFinish());
			stmtInsertRival.setDouble(65, rival.getOvalMyAvgStart());
			stmtInsertRival.setDouble(66, rival.getOvalMyAvgFinish());
			stmtInsertRival.setInt(67, rival.getOvalInc());
			stmtInsertRival.setInt(68, rival.getOvalMyInc());
			stmtInsertRival.setDouble(69, rival.getOvalAvgInc());
			stmtInsertRival.setDouble(70, rival.getOvalMyAvgInc());
			stmtInsertRival.setInt(71, rival.getOvalLastIrating());
			stmtInsertRival.setInt(72, rival.getOvalLastSubsession());
			stmtInsertRival.setInt(73, rival.getOvalBattles());
						
			// Executes once, and no commit is issued here, so the connection's commit mode decides
			// when the row becomes durable.
			stmtInsertRival.executeUpdate();
			inserted = true;
			logger.debug(rival+" inserted in DB");
		} catch (SQLIntegrityConstraintViolationException e){
			logger.info("Cannot insert " + rival+", switching from insert to update");
			inserted = updateRival(rival);
		} catch (SQLException e) {
			logger.error("error inserting " + rival);
			logger.error(rival.printVerbose());
			logger.error(e.fillInStackTrace());
		}
		
		return inserted;
	}

	/**
	 * Overwrites DISPLAYNAME and every statistic in the row whose CUSTID matches. Returns true
	 * whenever executeUpdate completes, and false on SQLException.
	 */
	@Override
	public boolean updateRival(Rival rival) {
		boolean updated = false;
		try {
			// Re-prepares the statement after a release, the same way insertRival does.
			if (stmtUpdateRival.isClosed()){
				stmtUpdateRival = dbConnection.prepareStatement(updateRivalSql);
			}
			stmtUpdateRival.clearParameters();
			// Indexes run three lower than in the insert because LASTNAME and FIRSTNAME are
			// absent. For example, wins is 2 here against 5 there, and battles is 24 against 27.
			stmtUpdateRival.setString(1, rival.getDisplayName());
			stmtUpdateRival.setInt(2, rival.getWins());
			stmtUpdateRival.setInt(3, rival.getLosses());
			stmtUpdateRival.setInt(4, rival.getFirsts());
			stmtUpdateRival.setInt(5, rival.getMyFirsts());
			stmtUpdateRival.setInt(6, rival.getTop5());
			stmtUpdateRival.setInt(7, rival.getMyTop5());
			stmtUpdateRival.setInt(8, rival.getTotalPoints());
			stmtUpdateRival.setInt(9, rival.getMyTotalPoints());
			stmtUpdateRival.setDouble(10, rival.getAvgPts());
			stmtUpdateRival.setDouble(11, rival.getMyAvgPts());
			stmtUpdateRival.setInt(12, rival.getOutqualified());
			stmtUpdateRival.setInt(13, rival.getFastestLaps());
			stmtUpdateRival.setDouble(14, rival.getAvgStart());
			stmtUpdateRival.setDouble(15, rival.getAvgFinish());
			stmtUpdateRival.setDouble(16, rival.getMyAvgStart());
			stmtUpdateRival.setDouble(17, rival.getMyAvgFinish());
			stmtUpdateRival.setInt(18, rival.getInc());
			stmtUpdateRival.setInt(19, rival.getMyInc());
			stmtUpdateRival.setDouble(20, rival.getAvgInc());
			stmtUpdateRival.setDouble(21, rival.getMyAvgInc());
			stmtUpdateRival.setInt(22, rival.getLastIrating());
			stmtUpdateRival.setInt(23, rival.getLastSubsession());
			stmtUpdateRival.setInt(24, rival.getBattles());
			
			stmtUpdateRival.setInt(25, rival.getRoadWins());
			stmtUpdateRival.setInt(26, rival.getRoadLosses());
			stmtUpdateRival.setInt(27, rival.getRoadFirsts());
			stmtUpdateRival.setInt(28, rival.getRoadMyFirsts());
			stmtUpdateRival.setInt(29, rival.getRoadTop5());
			stmtUpdateRival.setInt(30, rival.getRoadMyTop5());
			stmtUpdateRival.setInt(31, rival.getRoadTotalPoints());
			stmtUpdateRival.setInt(32, rival.getRoadMyTotalPoints());
			stmtUpdateRival.setDouble(33, rival.getRoadAvgPts());
			stmtUpdateRival.setDouble(34, rival.getRoadMyAvgPts());
			stmtUpdateRival.setInt(35, rival.getRoadOutqualified());
			stmtUpdateRival.setInt(36, rival.getRoadFastestLaps());
			stmtUpdateRival.setDouble(37, rival.getRoadAvgStart());
			stmtUpdateRival.setDouble(38, rival.getRoadAvgFinish());
			stmtUpdateRival.setDouble(39, rival.getRoadMyAvgStart());
			stmtUpdateRival.setDouble(40, rival.getRoadMyAvgFinish());	
			stmtUpdateRival.setInt(41, rival.getRoadInc());
			stmtUpdateRival.setInt(42, rival.getRoadMyInc());
			stmtUpdateRival.setDouble(43, rival.getRoadAvgInc());
			stmtUpdateRival.setDouble(44, rival.getRoadMyAvgInc());
			stmtUpdateRival.setInt(45, rival.getRoadLastIrating());
			stmtUpdateRival.setInt(46, rival.getRoadLastSubsession());
			stmtUpdateRival.setInt(47, rival.getRoadBattles());
			
			stmtUpdateRival.setInt(48, rival.getOvalWins());
			stmtUpdateRival.setInt(49, rival.getOvalLosses());
			stmtUpdateRival.setInt(50, rival.getOvalFirsts());
			stmtUpdateRival.setInt(51, rival.getOvalMyFirsts());
			stmtUpdateRival.setInt(52, rival.getOvalTop5());
			stmtUpdateRival.setInt(53, rival.getOvalMyTop5());
			stmtUpdateRival.setInt(54, rival.getOvalTotalPoints());
			stmtUpdateRival.setInt(55, rival.getOvalMyTotalPoints());
			stmtUpdateRival.setDouble(56, rival.getOvalAvgPts());
			stmtUpdateRival.setDouble(57, rival.getOvalMyAvgPts());
			stmtUpdateRival.setInt(58, rival.getOvalOutqualified());
			stmtUpdateRival.setInt(59, rival.getOvalFastestLaps());
			stmtUpdateRival.setDouble(60, rival.getOvalAvgStart());
			stmtUpdateRival.setDouble(61, rival.getOvalAvgFinish());
			stmtUpdateRival.setDouble(62, rival.getOvalMyAvgStart());
			stmtUpdateRival.setDouble(63, rival.getOvalMyAvgFinish());
			stmtUpdateRival.setInt(64, rival.getOvalInc());
			stmtUpdateRival.setInt(65, rival.getOvalMyInc());
			stmtUpdateRival.setDouble(66, rival.getOvalAvgInc());
			stmtUpdateRival.setDouble(67, rival.getOvalMyAvgInc());
			stmtUpdateRival.setInt(68, rival.getOvalLastIrating());
			stmtUpdateRival.setInt(69, rival.getOvalLastSubsession());
			stmtUpdateRival.setInt(70, rival.getOvalBattles());
			
			// CUSTID is the WHERE key and the final placeholder, 71.
			stmtUpdateRival.setString(71, rival.getCustId());
						
			// The affected-row count is discarded, so a call that matched no row still sets
			// updated to true.
			stmtUpdateRival.executeUpdate();
			updated = true;
			logger.debug(rival+" updated in DB with most recent changes");
		} catch (SQLException e) {
			logger.error("critical error - unable to update rival", e.fillInStackTrace());
		}
		
		return updated;
	}

	/**
	 * Deletes by CUSTID with a one-off statement that is closed after it runs. Returns true
	 * whenever the statement executes without error, whether or not a row existed.
	 */
	@Override
	public boolean deleteRival(Rival rival) {
		boolean deleted = false;
		try {
			// Prepared on every call rather than shared, so releasePreparedStatementLocks has
			// nothing to close for deletes.
			PreparedStatement stmtDeleteRival = dbConnection.prepareStatement("DELETE FROM APP.RIVAL WHERE CUSTID = ?");
			stmtDeleteRival.setString(1, rival.getCustId());
			stmtDeleteRival.executeUpdate();
			stmtDeleteRival.close();
			deleted = true;
		} catch (SQLException e) {
			logger.error(e.fillInStackTrace());
		}
		
		return deleted;
	}
	
	/**
	 * Updates rivals that the Rival object marks as known to the database and inserts the others.
	 * An unknown rival whose CUSTID is already stored still ends up updated, through insertRival's
	 * fallback.
	 */
	@Override
	public boolean insertOrUpdate(Rival rival){
		logger.debug("About to save or insert "+rival);
		boolean saved;
		if (rival.isKnownToDB()){
			logger.debug("Rival already exists in DB, switching to update mode");
			saved = updateRival(rival);
		} else {
			logger.debug("Rival not present in DB, attempting to insert");
			saved = insertRival(rival);
		}
		
		
		return saved;
	}

	/**
	 * Closes both shared statements; the next insert or update re-prepares them on dbConnection.
	 */
	@Override
	public void releasePreparedStatementLocks() {
		try {
			stmtInsertRival.close();
			stmtUpdateRival.close();
		} catch (SQLException e) {
			logger.error("error releasing prepared statement locks", e.fillInStackTrace());
		}		
	}

	/**
	 * Always returns false after logging an error. Connections come only from QueryEngine, as the
	 * constructor shows.
	 */
	@Override
	public boolean connect() {
		boolean connected = false;
		logger.error("cannot create a connection to DB in a DAO!  Use a query engine instead");
		return connected;
	}

}
