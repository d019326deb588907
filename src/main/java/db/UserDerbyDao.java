/*
 * Keeps one user's settings row (customer id, friend and studied lists, mode) and saved logon
 * credentials in the IUSER table. When the class loads, static blocks reset log4j from a
 * properties file and prepare three shared statements on the QueryEngine connection. save inserts
 * and falls back to an update when the insert hits a constraint violation, and getUserData reads
 * the first row back by splitting the comma-joined lists. releasePreparedStatementLocks closes the
 * shared statements. save and getUserData re-prepare them when closed, and initialiseStmts
 * re-prepares all three.
 */
package db;

import engine.SettingsLoader;
import engine.Utility;

import entity.UserData;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

import ui.UI;

public class UserDerbyDao {

  private static final Logger logger = Logger.getRootLogger();

  static {
    // Resetting first removes existing appenders, so the console setup is not attached twice
    // before the properties file is applied.
    BasicConfigurator.resetConfiguration();
    BasicConfigurator.configure();
    PropertyConfigurator.configure("log4j/log4j.properties");
  }

  private static Connection dbConnection;
  /**
   * True only after all three statements were prepared; initialiseStmts returns it.
   */
  private static boolean isConnected;

  private static PreparedStatement stmtInsertUser;
  private static PreparedStatement stmtUpdateUser;
  private static PreparedStatement stmtGetUser;

  private static final String strInsertUser =
      "INSERT INTO APP.IUSER "
          + "   (CUSTID, FRIENDS, STUDIED, MODE) "
          + "VALUES (?, ?, ?, ?)";

  /**
   * Has no WHERE clause, so it sets these columns on every row of IUSER.
   */
  private static final String strUpdateUser =
      "UPDATE APP.IUSER " + "SET FRIENDS = ?, " + "    STUDIED = ?, " + "    MODE = ?";

  /**
   * getUserData reads only the first row this returns.
   */
  private static final String strGetUser = 
      "SELECT * FROM APP.IUSER";

  static {
    try {
      dbConnection = QueryEngine.getDbConnection();
      stmtInsertUser = dbConnection.prepareStatement(strInsertUser);
      stmtUpdateUser = dbConnection.prepareStatement(strUpdateUser);
      stmtGetUser = dbConnection.prepareStatement(strGetUser);
      isConnected = (dbConnection != null);
      logger.info("initialised our User DB statements");
    } catch (SQLException e) {
      logger.error("failed to initialise the User DB statements", e);
      isConnected = false;
    }
  }

  private UserDerbyDao() {
    logger.debug("new UserDerbyDao created");
  }

  /**
   * The username is stored in the EMAIL column. Returns true only when encryption and the update
   * both succeed, and any exception leaves it false.
   */
  public static boolean savePassword(String username, String password) {
    String encrypted = null;
    boolean saved = false;
      try {
      encrypted = Utility.encrypt(password);
      PreparedStatement stmt =
          dbConnection.prepareStatement("UPDATE APP.IUSER SET EMAIL = ?, PASSWORD = ?");
      stmt.setString(1, username);
      stmt.setString(2, encrypted);
      stmt.execute();
      stmt.close();
      saved = true;
    } catch (SQLException e) {
      logger.error("unable to persist user logon information", e);
    } catch (GeneralSecurityException e) {
      logger.error("security error during encryption", e);
    }
    return saved;
  }

  /**
   * Returns {email, decrypted password} from the first row. It returns null when the table is
   * empty, because getString on a row-less cursor throws SQLException, or when decryption fails.
   */
  public static String[] getPassword() {
    try {
      Statement stmt = dbConnection.createStatement();
      ResultSet resultSet =
          stmt.executeQuery("SELECT EMAIL, PASSWORD FROM APP.IUSER");
      resultSet.next();
      String decrypted = Utility.decrypt(resultSet.getString(2));
      String[] result = {resultSet.getString(1), decrypted};
      stmt.close();
      return result;
    } catch (SQLException e) {
      logger.error("unable to retrieve user logon information, possibly no data present?");
    } catch (GeneralSecurityException e) {
      logger.error("security exception during decryption", e);
    } catch (IOException e) {
      logger.error("IO exception during decryption", e);
    }
    return null;
  }

  /**
   * Joins each list with commas by prefixing every item and then dropping the leading comma. For
   * example, ["a","b"] becomes ",a,b" and then "a,b", and an empty list stays "".
   */
  public static boolean save(UserData data) {
    boolean saved = false;
    logger.debug("attempting to save user data with " + data);
    String friendList = "";
    for (String friend : data.getFriendsList()) {
      friendList += "," + friend;
    }
    String studiedList = "";
    for (String studied : data.getStudiedList()) {
      studiedList += "," + studied;
    }
    if (friendList.startsWith(",")) {
      friendList = friendList.substring(1);
    }
    if (studiedList.startsWith(",")) {
      studiedList = studiedList.substring(1);
    }
    
    try {
      // The statement may have been closed by releasePreparedStatementLocks, so it is prepared
      // again before use.
      if (stmtInsertUser.isClosed())
        stmtInsertUser = dbConnection.prepareStatement(strInsertUser);
      logger.debug("about to execute " + strInsertUser);
      logger.debug("custid : " + SettingsLoader.getCustId());
      logger.debug("friends : " + friendList);
      logger.debug("studied : " + studiedList);
      logger.debug("mode : " + UI.mode);
      stmtInsertUser.clearParameters();
      stmtInsertUser.setInt(1, SettingsLoader.getCustId());
      stmtInsertUser.setString(2, friendList);
      stmtInsertUser.setString(3, studiedList);
      stmtInsertUser.setInt(4, UI.mode);
      stmtInsertUser.executeUpdate();
      saved = true;
      logger.debug("user data saved in DB");
    } catch (SQLIntegrityConstraintViolationException e1) {
      logger.info(
          "Cannot insert user data so switching from insert to update");
      try {
        if (stmtUpdateUser.isClosed())
          stmtUpdateUser = dbConnection.prepareStatement(strUpdateUser);
        logger.debug("about to execute " + strUpdateUser);
        stmtUpdateUser.clearParameters();
        stmtUpdateUser.setString(1, friendList);
        stmtUpdateUser.setString(2, studiedList);
        stmtUpdateUser.setInt(3, UI.mode);
        stmtUpdateUser.executeUpdate();
        saved = true;
        logger.debug("user data saved in DB");
      } catch (SQLException e2) {
        logger.error(e2);
      }
    } catch (SQLException e) {
      logger.error(e);
    }    
    return saved;
  }

  /**
   * Prepares fresh statements over the current ones without closing the old ones. It returns false
   * if any prepare fails.
   */
  public static boolean initialiseStmts() {
    try {
      stmtInsertUser = dbConnection.prepareStatement(strInsertUser);
      stmtUpdateUser = dbConnection.prepareStatement(strUpdateUser);
      stmtGetUser = dbConnection.prepareStatement(strGetUser);
      isConnected = (dbConnection != null);
      logger.info("initialised our User DB statements");
    } catch (SQLException e) {
      logger.error("failed to initialise the User DB statements", e);
      isConnected = false;
    }
    return isConnected;
  }

  /**
   * Always returns a UserData object. Its fields keep their defaults when there is no row or the
   * query fails.
   */
  public static UserData getUserData() {
    UserData data = new UserData(); 
    List friendsList = new ArrayList();
    List studiedList = new ArrayList();
    String[] list = null;
    try {
      if (stmtGetUser.isClosed())
        stmtGetUser = dbConnection.prepareStatement(strGetUser);
      stmtGetUser.clearParameters();
      logger.debug("about to execute " + strGetUser);
      ResultSet resultSet = stmtGetUser.executeQuery();
      if (resultSet.next()) {
        data.setCustId(resultSet.getInt("CUSTID"));
        // Splitting an empty column gives a single empty string, which the isEmpty check drops.
        // For example, "a,,b" yields a and b.
        list = resultSet.getString("FRIENDS").split(",");
        for (String string : list) {
          if (!string.isEmpty()) friendsList.add(string);
        }
        list = resultSet.getString("STUDIED").split(",");
        for (String string : list) {
          if (!string.isEmpty()) studiedList.add(string);
        }
        data.setFriendsList(friendsList);
        data.setStudiedList(studiedList);
        // Closing here makes the next call re-prepare through the isClosed check. When no row is
        // found, the statement stays open.
        stmtGetUser.close();
      }
    } catch (SQLException e) {
      logger.error("unable to retrieve user data", e);
    }
    return data;
  }

  /**
   * Closes the statements in order, so if one close throws, the later ones stay open. save and
   * getUserData re-prepare closed statements on their next call.
   */
  public static void releasePreparedStatementLocks() {
      try {
        stmtInsertUser.close();
        stmtUpdateUser.close();
        stmtGetUser.close();
      } catch (SQLException e) {
        logger.error("error whilst releasing prepared statement locks", e);
      }  
  }

}
