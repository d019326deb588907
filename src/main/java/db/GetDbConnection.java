/*
 * Sets up an embedded Derby database and keeps one JDBC connection in a static field shared by
 * every instance. The constructor works in a fixed order: it configures log4j, points
 * derby.system.home at the working directory, loads the properties file and the driver, and builds
 * the URL. If the database directory is missing, it then creates the database and its tables,
 * which also opens the connection; otherwise it connects only while the shared field is still
 * null. disconnect shuts Derby down through a property and clears the shared connection.
 */
package db;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class GetDbConnection {
	private static final Logger logger;
	private Properties dbProperties;
	private String dbName;
	private String dbUrl;
	/**
	 * Shared by all instances, so a second instance reuses an open connection; its own isConnected
	 * then stays false, so its disconnect does nothing.
	 */
	private static Connection dbConnection = null;
	private boolean isConnected = false;
	/**
	 * Run only by createTables on a fresh database; one row per CUSTID, with the same block of
	 * statistics columns repeated unprefixed, with R_ and with O_.
	 */
	private static final String strCreateRivalTable =
		"create table APP.RIVAL (" +
		"    CUSTID        INTEGER NOT NULL PRIMARY KEY," +
		"    LASTNAME      VARCHAR(50), " +
		"    FIRSTNAME     VARCHAR(50), " +
		"    DISPLAYNAME   VARCHAR(60), " +
		"    RACES         INTEGER," +
		"    WINS          INTEGER, " +
		"    LOSSES        INTEGER, " +
		"    FIRSTS        INTEGER, " +
		"    MY_FIRSTS     INTEGER, " +
		"    TOP5          INTEGER, " +
		"    MY_TOP5       INTEGER, " +
		"    TOTAL_PTS     INTEGER, " +
		"    MY_TOTAL_PTS  INTEGER, " +
		"    AVG_PTS       NUMERIC(5,2), " +
		"    MY_AVG_PTS    NUMERIC(5,2), " +
		"    OUTQUALIFIED  INTEGER, " +
		"    FASTEST_LAP   VARCHAR(30), " +
		"    AVG_START     NUMERIC(5,2), " +
		"    AVG_FINISH    NUMERIC(5,2), " +
		"    MY_AVG_START  NUMERIC(5,2), " +
		"    MY_AVG_FINISH NUMERIC(5,2)," +
		"    INC           INTEGER," +
		"    MY_INC        INTEGER," +
		"    AVG_INC       NUMERIC(5,2)," +
		"    MY_AVG_INC    NUMERIC(5,2)," +
		"    LAST_IRATING  INTEGER, " +
		"    LAST_SUBSESSION INTEGER, " +
		"    R_RACES         INTEGER," +
		"    R_WINS          INTEGER, " +
		"    R_LOSSES        INTEGER, " +
		"    R_FIRSTS        INTEGER, " +
		"    R_MY_FIRSTS     INTEGER, " +
		"    R_TOP5          INTEGER, " +
		"    R_MY_TOP5       INTEGER, " +
		"    R_TOTAL_PTS     INTEGER, " +
		"    R_MY_TOTAL_PTS  INTEGER, " +
		"    R_AVG_PTS       NUMERIC(5,2), " +
		"    R_MY_AVG_PTS    NUMERIC(5,2), " +
		"    R_OUTQUALIFIED  INTEGER, " +
		"    R_FASTEST_LAP   VARCHAR(30), " +
		"    R_AVG_START     NUMERIC(5,2), " +
		"    R_AVG_FINISH    NUMERIC(5,2), " +
		"    R_MY_AVG_START  NUMERIC(5,2), " +
		"    R_MY_AVG_FINISH NUMERIC(5,2)," +
		"    R_INC           INTEGER," +
		"    R_MY_INC        INTEGER," +
		"    R_AVG_INC       NUMERIC(5,2)," +
		"    R_MY_AVG_INC    NUMERIC(5,2)," +
		"    R_LAST_IRATING  INTEGER, " +
		"    R_LAST_SUBSESSION INTEGER, " +
		"    O_RACES         INTEGER," +
		"    O_WINS          INTEGER, " +
		"    O_LOSSES        INTEGER, " +
		"    O_FIRSTS        INTEGER, " +
		"    O_MY_FIRSTS     INTEGER, " +
		"    O_TOP5          INTEGER, " +
		"    O_MY_TOP5       INTEGER, " +
		"    O_TOTAL_PTS     INTEGER, " +
		"    O_MY_TOTAL_PTS  INTEGER, " +
		"    O_AVG_PTS       NUMERIC(5,2), " +
		"    O_MY_AVG_PTS    NUMERIC(5,2), " +
		"    O_OUTQUALIFIED  INTEGER, " +
		"    O_FASTEST_LAP   VARCHAR(30), " +
		"    O_AVG_START     NUMERIC(5,2), " +
		"    O_AVG_FINISH    NUMERIC(5,2), " +
		"    O_MY_AVG_START  NUMERIC(5,2), " +
		"    O_MY_AVG_FINISH NUMERIC(5,2)," +
		"    O_INC           INTEGER," +
		"    O_MY_INC        INTEGER," +
		"    O_AVG_INC       NUMERIC(5,2)," +
		"    O_MY_AVG_INC    NUMERIC(5,2)," +
		"    O_LAST_IRATING  INTEGER, " +
		"    O_LAST_SUBSESSION INTEGER" +
		")";
	/**
	 * One row per CUSTID; FRIENDS and STUDIED are the wide text columns, at 9000 characters each.
	 */
	private static final String strCreateUserTable =
		"create table APP.IUSER (" +
		"    CUSTID        INTEGER NOT NULL PRIMARY KEY," +
		"    FRIENDS       VARCHAR(9000), " +
		"    STUDIED       VARCHAR(9000)," +
		"    LICENCE       VARCHAR(100)," +
		"    EMAIL         VARCHAR(100)," +
		"    PASSWORD      VARCHAR(100)," +
		"    MODE          INTEGER" +
		")";
	/**
	 * Has no primary key, so many rows can share a CUSTID; every column is NOT NULL, so inserts
	 * must supply all of them.
	 */
	private static final String strCreateSubsessionTable =
		"create table APP.SUBSESSION (" +
		"    SUBSESSION    INTEGER NOT NULL," +
		"\t TIMESTAMP\t   TIMESTAMP NOT NULL," +
		"    CUSTID        INTEGER NOT NULL, " +
		"    TYPE          VARCHAR(1) NOT NULL, " +
		"    CAR           VARCHAR(100) NOT NULL, " +
		"    TRACK         VARCHAR(70) NOT NULL, " +
		"    START         INTEGER NOT NULL, " +
		"    FINISH        INTEGER NOT NULL, " +
		"    MY_FINISH     INTEGER NOT NULL, " +
		"    CAR_NUMBER    INTEGER NOT NULL, " +
		"    POINTS        INTEGER NOT NULL, " +
		"    INC           NUMERIC(5,2) NOT NULL, " +
		"    AVG_INC       NUMERIC(5,2) NOT NULL, " +
		"\t SR_CAT\t\t   INTEGER NOT NULL, " +
		"\t SR\t\t\t   NUMERIC(5,2) NOT NULL, " +
		"    OLD_IRATING   INTEGER NOT NULL, " +
		"    NEW_IRATING   INTEGER NOT NULL, " +
		"    IRATING_CHANGE INTEGER NOT NULL" +
		")";
	/**
	 * Supports lookups of SUBSESSION rows by CUSTID; created after the table in createTables,
	 * since it needs the table to exist.
	 */
	private static final String strCreateSubsessionIndex =
		"create index SS_CUSTID on APP.SUBSESSION(CUSTID)";
	
	public String getDbUrl() {
		return dbUrl;
	}

	public void setDbUrl(String dbUrl) {
		this.dbUrl = dbUrl;
	}
	public boolean isConnected() {
		return isConnected;
	}

	public void setConnected(boolean isConnected) {
		this.isConnected = isConnected;
	}

	static {
		logger = Logger.getRootLogger();
	}

	public GetDbConnection() {
		super();

		// Resetting first stops repeated construction from stacking another console appender on
		// the root logger; the properties file is then read relative to the working directory.
		BasicConfigurator.resetConfiguration();
		BasicConfigurator.configure();
		PropertyConfigurator.configure("log4j/log4j.properties");

		// Must come before the driver is loaded, because the embedded engine reads
		// derby.system.home when it starts.
		setDBSystemDir();
		dbProperties = loadDBProperties();
		// Both getDatabaseUrl and getDatabaseLocation append this, so it must be set before either
		// is called.
		dbName = dbProperties.getProperty("db.name");
		loadDatabaseDriver(dbProperties.getProperty("derby.driver"));
		
		// For example, a derby.url of "jdbc:derby:" and a db.name of "rivalsdb" give
		// "jdbc:derby:rivalsdb".
		setDbUrl(getDatabaseUrl());
		// createDatabase also opens and stores the connection, so on a fresh database the connect
		// block below is skipped.
		if (!dbExists()) {
			logger.info("no rivalsdb DB exists, will need to create it");
			createDatabase();
		}

		if (getDbConnection()==null) {
			try {
				logger.debug("about to create a connection to our DB");
				dbConnection = DriverManager.getConnection(dbUrl, dbProperties);
				// DriverManager either returns a connection or throws, so this sets the flag true
				// on success.
				setConnected(dbConnection != null);
				setDbConnection(dbConnection);
			} catch (SQLException d) {
				logger.error("unable to create connection to db", d);
				isConnected = false;
			}
		}
	}
	
	public static Connection getDbConnection() {
		return dbConnection;
	}

	public void setDbConnection(Connection dbConnection) {
		GetDbConnection.dbConnection = dbConnection;
	}

	/**
	 * Connects with create=true so Derby builds the database, then removes the property so later
	 * connections and the shutdown don't carry it. The result reports only whether the tables were
	 * made; isConnected is set true even when table creation fails.
	 */
	private boolean createDatabase() {

		boolean tablesCreated = false;
		String databaseUrl = getDatabaseUrl();

		dbProperties.put("create", "true");
		
		try {
			dbConnection = DriverManager.getConnection(databaseUrl, dbProperties);
			tablesCreated = createTables(dbConnection);
			setDbConnection(dbConnection);
			isConnected = true;
		} catch (SQLException d) {
			logger.error("unable to create the database", d);
			isConnected = false;
		}
		
		dbProperties.remove("create");

		return tablesCreated;
	}

	public String getDatabaseUrl() {
		// If db.name is absent, dbName is null and the URL ends in the text "null".
		return dbProperties.getProperty("derby.url")+dbName;
	}

	/**
	 * Overrides user.home for the whole JVM with ".", so the Derby home becomes the working
	 * directory and mkdir on "." changes nothing.
	 */
	private void setDBSystemDir() {
		// set a home directory
		System.setProperty("user.home", ".");
		String userHome = System.getProperty("user.home", ".");

		logger.info("users home directory is " + userHome);

		String systemHome = userHome;

		logger.info("system home directory is " + systemHome);

		System.setProperty("derby.system.home", systemHome);

		new File(systemHome).mkdir();
	}

	private void loadDatabaseDriver(String driverClassName) {
		try {
			Class.forName(driverClassName);
		} catch (ClassNotFoundException e) {
			// Only logged; construction carries on, and any later connection failure surfaces in
			// the constructor's catch.
			logger.error("unable to load Derby db driver", e);
		}
	}

	private Properties loadDBProperties() {
		logger.debug("about to load DB properties from file");
		InputStream inStream = null;
		// The resource name is resolved relative to the package of RivalDerbyDao.
		inStream = RivalDerbyDao.class.getResourceAsStream("Configuration.properties");
		// Assigns the field as well as returning it, so the constructor's assignment stores the
		// same object.
		dbProperties = new Properties();
		try {
			dbProperties.load(inStream);
			inStream.close();
		}
		catch (IOException e) {
			logger.error("unable to load db properties from file", e);
		}
		return dbProperties;
	}

	/**
	 * Tests only that the path exists, not that it holds a usable Derby database.
	 */
	private boolean dbExists() {
		boolean exists = false;
		String location = getDatabaseLocation();
		File testLocation = new File(location);
		if (testLocation.exists())
			exists = true;
		return exists;
	}

	public String getDatabaseLocation() {
		// With derby.system.home set to "." and a name of "rivalsdb", this gives "./rivalsdb".
		return System.getProperty("derby.system.home") + "/" + dbName;
	}

	private boolean createTables(Connection con) {
		boolean created = false;
		Statement stmt = null;

		try {
			stmt = con.createStatement();
			logger.debug("about to create our application tables");
			// The statements run in order; if one fails, the ones after it are skipped, the tables
			// already made stay, and the method returns false.
			stmt.execute(strCreateRivalTable);
			stmt.execute(strCreateUserTable);
			stmt.execute(strCreateSubsessionTable);
			stmt.execute(strCreateSubsessionIndex);
			stmt.close();
			created = true;
		} catch (SQLException sq) {
			logger.error("encountered SQLException", sq);
		}

		// Logged whether or not creation succeeded; use the return value to tell.
		logger.debug("all database tables created and ready for application use");
		return created;
	}
	
	public void disconnect() {
		if (isConnected) {
			String databaseUrl = getDatabaseUrl();
			// Derby reports a completed shutdown by throwing SQLException, so the empty catch
			// below covers the normal outcome.
			dbProperties.put("shutdown", "true");
			try {
				DriverManager.getConnection(databaseUrl, dbProperties);
			} catch (SQLException sq) {
			}
			setDbConnection(null);
			isConnected = false;
		}
	}
}
