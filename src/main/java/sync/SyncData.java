package sync;

import db.UserDerbyDao;

import engine.webreader.WebReader;
import engine.webreader.WebReader2011Q3;

import entity.RivalDir;
import entity.Subsession;
import entity.UserData;

import java.io.IOException;
import java.util.List;

import javax.security.auth.login.LoginException;

import org.apache.log4j.Logger;

import ui.UI;

/**
 * manages the retrieval and saving of data from iRacing
 *
 */
public class SyncData {
	private static final Logger logger = Logger.getRootLogger();

	private WebReader wr;

	/**
	 * Static, so shared by all SyncData instances; each retrieval replaces it, leaving only the
	 * last mode's subsessions.
	 */
	private static List<Subsession> subsessions;

	private static int mode = 0;


	/**
	 * creates a SyncData object that can be used to login, update and synchronise data with the iRacing website.
	 */
	public SyncData() {
		logger.debug("Creating new SyncData instance");
		wr = new WebReader2011Q3();
	}

	/**
	 * performs a login operation including the downloading of customerId and other data required for baseline DB
	 * operation.
	 * 
	 * @throws LoginException
	 */
	public void performLoginOnly() throws LoginException, IOException {
		logger.debug("attempting to retrieve custid, friends and watched lists");

		// Try to retrieve customer id, friends and studied lists, then save them
		try {
			// The UI gets the friends and studied lists before the save, so it is updated even if
			// saving fails.
			UserData data = wr.getUserData();
			UI.setFriends(data.getFriendsList());
			UI.setStudied(data.getStudiedList());
			UserDerbyDao.save(data);
		} catch (LoginException e) {
			logger.error(e.fillInStackTrace());
			// The new exception carries no message or cause; the detail is only in the log.
			throw new LoginException();
		} catch (IOException e) {
			logger.error("IOException generated", e);
			throw e;
		}

	}

	/**
	 * performs synchronisation of new data into database using current login credentials
	 * 
	 * @throws IOException
	 * @throws LoginException
	 */
	public void performSync() throws IOException, LoginException {
		performLoginOnly(); // logs me in for customer id and updates friends and student details
		// capture sessions fetching rivals and creating a new DB row for each interaction
		mode = 1;
		// Mode 1 is oval and 2 is road, the values the parser expects.
		subsessions = wr.retrieveSubsessions(mode);
		wr.saveResultsViaCSVMultithread(subsessions, mode);

		// repeat for race on road
		mode = 2;
		subsessions = wr.retrieveSubsessions(mode);
		wr.saveResultsViaCSVMultithread(subsessions, mode);

		// persist generated rivals to Rival table
		UI.setSyncProgInfo("Saving to database...");
		// Runs once after both modes, saving rivals gathered from oval and road races together.
		RivalDir.saveAll();
	}

}
