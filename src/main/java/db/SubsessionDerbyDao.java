/*
 * Records per-customer race results in the SUBSESSION table and reports what is already stored:
 * the latest race time for a discipline and the set of stored subsession ids. getMostRecentRace
 * fetches the connection from QueryEngine into the static field that insertSubsession and
 * getSubsessionsInDB also use, so it has to run before either of them. SQL failures are logged and
 * swallowed, so callers see the fallback time, an empty or partial list, or fewer rows written
 * instead of an exception.
 */
package db;

import entity.Subsession;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class SubsessionDerbyDao {
  private static final Logger logger = Logger.getRootLogger();
  /**
   * Shared by every method here but assigned only in getMostRecentRace.
   */
  private static Connection dbConnection;

  private static PreparedStatement stmtInsertSubsession;
  /**
   * Overwritten on each getMostRecentRace call with the value it returns.
   */
  private static String mostRecentRace;
  /**
   * Both arrays are indexed by the discipline argument: 1 is oval, 2 is road, and 0 maps to empty
   * strings. DISCIPLINE supplies log text and DISCIPLINE_DB the TYPE column code, so any other
   * index throws ArrayIndexOutOfBoundsException.
   */
  private static final String[] DISCIPLINE = {"", "OVAL", "ROAD"};
  private static final String[] DISCIPLINE_DB = {"", "O", "R"};

  /**
   * The eighteen placeholders line up with the setter indexes 1 to 18 in insertSubsession.
   */
  private static final String strInsertSubsession =
      "INSERT INTO APP.SUBSESSION "
          + "   (SUBSESSION, TIMESTAMP, CUSTID, TYPE, CAR, TRACK, START, FINISH, MY_FINISH, CAR_NUMBER, POINTS, INC, AVG_INC, OLD_IRATING, NEW_IRATING, IRATING_CHANGE, SR_CAT, SR) "
          + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

  /**
   * Returns the newest stored race time for the discipline as a decimal string of epoch
   * milliseconds. For example, discipline 2 queries TYPE = 'R'.
   */
  public static String getMostRecentRace(int discipline) {
    logger.info("establishing last resync point for " + DISCIPLINE[discipline]);
    Timestamp mostRecentTimestamp = null;
    try {
      dbConnection = QueryEngine.getDbConnection();
      Statement stmt = dbConnection.createStatement();
      ResultSet resultSet =
          stmt.executeQuery("SELECT MAX(TIMESTAMP) FROM APP.SUBSESSION WHERE TYPE = '" + DISCIPLINE_DB[discipline] + "'");
      // MAX over no rows still yields one row holding SQL NULL, so next() succeeds and
      // getTimestamp returns null.
      resultSet.next();
      mostRecentTimestamp = resultSet.getTimestamp(1);
      logger.debug("most recent " + DISCIPLINE[discipline] + " race found to be (Timestamp) " + mostRecentTimestamp);
      stmt.close();
    } catch (SQLException e) {
      logger.error("unable to retrieve most recent race timestamp", e);
    }
    // fallback resync point (2005-01-01 UTC, in milliseconds) when no race is stored
    mostRecentRace = mostRecentTimestamp == null ? "1104537600000" : "" + mostRecentTimestamp.getTime();
    logger.debug("most recent race found to be (long) " + mostRecentRace);
    return mostRecentRace;
  }

  public SubsessionDerbyDao() {
    logger.debug("new SubsessionDerbyDao created");
  }

  /**
   * Writes one row per list element, which must be Subsession objects, and puts the same avg into
   * AVG_INC for every row. An SQLException stops the loop, so later elements are skipped and the
   * statement is not closed. Rows already executed are not undone here.
   */
  public synchronized void insertSubsession(List subsessionList, double avg) {
    try {
      stmtInsertSubsession = dbConnection.prepareStatement(strInsertSubsession);
      for (Iterator iterator = subsessionList.iterator(); iterator.hasNext();) {
        Subsession subsession = (Subsession) iterator.next();
        // Clearing first keeps no parameter value from the previous element.
        stmtInsertSubsession.clearParameters();

        stmtInsertSubsession.setInt(1, subsession.getSubsession());
        stmtInsertSubsession.setTimestamp(2, subsession.getRaceDate());
        stmtInsertSubsession.setInt(3, subsession.getCustId());
        stmtInsertSubsession.setString(4, subsession.getType());
        stmtInsertSubsession.setString(5, subsession.getCar());
        // Only the track name is stored, not the track object.
        stmtInsertSubsession.setString(6, subsession.getTrack().getTrackname());
        stmtInsertSubsession.setInt(7, subsession.getStartPos());
        stmtInsertSubsession.setInt(8, subsession.getFinishPos());
        stmtInsertSubsession.setInt(9, subsession.getMyFinishPos());
        stmtInsertSubsession.setInt(10, subsession.getCarNum());
        stmtInsertSubsession.setInt(11, subsession.getPoints());
        stmtInsertSubsession.setDouble(12, subsession.getInc());
        stmtInsertSubsession.setDouble(13, avg);
        stmtInsertSubsession.setInt(14, subsession.getOldIrating());
        stmtInsertSubsession.setInt(15, subsession.getNewIrating());
        stmtInsertSubsession.setInt(16, subsession.getIratingChange());
        stmtInsertSubsession.setInt(17, subsession.getSrCat());
        stmtInsertSubsession.setDouble(18, subsession.getSr());
        logger.debug("insert into SUBSESSION data for " + subsession.getSubsession() + " + " + subsession.getCustId());
        stmtInsertSubsession.executeUpdate();
      }
      stmtInsertSubsession.close();

    } catch (SQLException e) {
      logger.error("unable to insert subsession data", e);
    }
  }

  /**
   * Returns each stored subsession id once, as Integer values, because of DISTINCT. On an SQL
   * error it returns whatever was collected before the failure.
   */
  public static List getSubsessionsInDB() {
    List dbSubsessions = new ArrayList();
    try {
      Statement stmt = dbConnection.createStatement();
      ResultSet resultSet =
          stmt.executeQuery("select distinct subsession from APP.SUBSESSION");
      while (resultSet.next()) {      
        dbSubsessions.add(resultSet.getInt("SUBSESSION"));
        logger.debug("adding session " + resultSet.getInt("SUBSESSION") + " into list from DB");
      }
      stmt.close();
    } catch (SQLException e) {
      logger.error("unable to get distinct subsessions from db",e);
    }
    return dbSubsessions;
  }
}
