/*
 * Declares the operations for reading a driver's data from the membersite. These are logging in to
 * get a session cookie, fetching user data and the subsessions of a category, and saving results.
 * Results can be saved from a list of subsession ids, or from Subsession objects via CSV on one
 * thread or several, and each save returns an int.
 */
package engine.webreader;

import entity.Subsession;
import entity.UserData;

import java.io.IOException;
import java.util.List;

import javax.security.auth.login.LoginException;

import sync.parser.Parser;

/**
 * reads the driver's data from the iRacing membersite
 */
public interface WebReader {
	/**
	 * Indexed by category number, with an empty entry at index 0, so category 1 gives "Oval" and
	 * category 2 gives "Road".
	 */
	public static final String[] CATEGORY = {"", "Oval", "Road"};

	public Parser getParser();

	public String getCookie();

	public void loginAndGetCookie() throws IOException, LoginException;

	public UserData getUserData() throws IOException, LoginException;

	public List<Subsession> retrieveSubsessions(int category) throws IOException, LoginException;

	public int saveResults(List listOfSubsessionIDs) throws IOException, LoginException;

	public int saveResultsViaCSV(List<Subsession> listOfSubsessionObjects, int category) throws IOException, LoginException;

	public int saveResultsViaCSVMultithread(List<Subsession> listOfSubsessionObjects, int category) throws IOException, LoginException;
}
