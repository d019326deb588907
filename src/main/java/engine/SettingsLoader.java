/*
 * Loads the application settings once, from a properties file on the classpath, in a static
 * initializer and keeps them in static fields. They are read through getters or public fields.
 * getVersion shows the stored version until updateVersion rebuilds it from the base version and
 * the registration state that QueryEngine reports.
 */
package engine;

import db.QueryEngine;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * holds the application settings, read from settings.properties on the classpath
 */
public class SettingsLoader {
	private static final Logger logger = Logger.getRootLogger();

	private static String version;
	private static String baseVersion;
	private static String env;
	/**
	 * Stays -1 until setCustId is called.
	 */
	private static int custId = -1;
	private static int maxResults;
	public static String minRaces;
	public static int resultsSize;
	public static int SUBSESSION_DOWNLOAD_THREADS;

	static {
		getSettings();
	}

	/**
	 * A read failure is only logged, so a key missing from the empty properties reaches
	 * Integer.parseInt as null and throws NumberFormatException.
	 */
	public static void getSettings() {
		Properties settings = new Properties();
		try (InputStream in = SettingsLoader.class.getResourceAsStream("/settings.properties")) {
			settings.load(in);
		} catch (IOException e) {
			logger.error("unable to load settings", e);
		}
		baseVersion = settings.getProperty("version");
		// Starts equal to the base version, so getVersion has a value before updateVersion first
		// runs.
		version = baseVersion;
		env = settings.getProperty("env");
		maxResults = Integer.parseInt(settings.getProperty("maxResults"));
		minRaces = settings.getProperty("minRaces");
		resultsSize = Integer.parseInt(settings.getProperty("resultsSize"));
		SUBSESSION_DOWNLOAD_THREADS = Integer.parseInt(settings.getProperty("subsessionDownloadThreads"));
	}

	public static String getVersion() {
		return version;
	}

	/**
	 * Rebuilds the version from baseVersion each time, so repeated calls never stack the suffix:
	 * base "X" gives "X (unregistered)" while unregistered, and plain "X" once registered.
	 */
	public static void updateVersion() {
		version = QueryEngine.isRegistered() ? baseVersion : baseVersion + " (unregistered)";
	}

	public static String getEnv() {
		return env;
	}

	public static int getCustId() {
		return custId;
	}

	public static void setCustId(int custId) {
		SettingsLoader.custId = custId;
	}

	public static int getMaxResults() {
		return maxResults;
	}

	public static void setMaxResults(int maxResults) {
		SettingsLoader.maxResults = maxResults;
	}
}
