/*
 * Builds and runs the desktop window that compares the signed-in driver against the rivals met in
 * races, from a splash screen through to process exit. The constructor shows a splash while it
 * creates the QueryEngine, loads the stored user row and computes stats, then calls drawUI and
 * runs the SWT event loop until the main shell closes. Nearly all state lives in static fields
 * shared by the widgets, the background query threads and the sync thread; work done off the UI
 * thread hands its result back through asyncExec or syncExec before touching widgets. The
 * leaderboard, the rival detail pane and the previous-races tree are rebuilt from QueryEngine
 * results after a search, sort, row selection or sync, and they read whichever road, oval or
 * combined mode setMode last stored.
 */
package ui;

import com.swtdesigner.SWTResourceManager;

import db.QueryEngine;
import db.UserDerbyDao;

import engine.SettingsLoader;

import entity.Rival;
import entity.UserData;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.security.auth.login.LoginException;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

import sync.SyncData;

/**
 * One window per process: widgets and session state are static so the anonymous listeners, the
 * worker threads and other classes in the package can reach them without an instance.
 */
public class UI {

	static Shell shell;
	/**
	 * The leaderboard; drawTable creates it and its columns, and refreshTable clears and refills
	 * its rows.
	 */
	static Table table;
	private static QueryEngine qe;
	private static Display display;
	private static Group leaderboardGroup;
	private static Menu menu;
	private static MenuItem purchaseMI;
	private static ScrolledComposite scrolledComposite;
	private static GridData gd_table;
	/**
	 * Latest leaderboard result. Worker threads assign it after qe.executeQuery returns, and
	 * refreshTable reads it on the UI thread, which is why each worker posts refreshTable through
	 * asyncExec only after the assignment.
	 */
	private static List<Rival> tableRivalData;
	private static Button filterFriends;
	private static Button filterStudied;
	private static Button combinedOnly;
	private static Button roadOnly;
	private static Button ovalOnly;
	private static Label filterFriendsLabel;
	private static Label filterStudiedLabel;
	private static Label filterLosersLabel;
	private static Label filterWinnersLabel;
	private static Label minRacesLabel;
	private static Group detailGroup;
	static Button refreshTableButton;
	static Button syncButton;
	private static Composite rivalComp;
	private static Composite syncComp;
	/**
	 * Credentials held in memory between the logon prompt and performSync; a failed login clears
	 * both, and they are written to the user table only when rememberLogon is set.
	 */
	private static String username = null;
	private static String password = null;
	/**
	 * While true, lockUI keeps every control disabled even when asked to unlock.
	 */
	private static Boolean syncInProgress = false;
	/**
	 * Customer ids held as strings; refreshTable and refreshRivalDetail test membership with
	 * indexOf against a rival's custId string to pick highlight colours.
	 */
	private static List<String> friends;
	private static List<String> studied;
	private static ProgressBar syncBar;
	private static Button searchButton;
	/**
	 * Decides what both sync buttons do: false loads any saved credentials and opens the logon
	 * prompt, true goes straight to performSync.
	 */
	private static boolean authenticated = false;
	private static Label dbStats;
	/**
	 * Created once in drawUI on the main display; the busy cursor is shown while a query thread
	 * runs and the normal one is restored in the posted UI step.
	 */
	private static Cursor cursorBusy;
	private static Cursor cursorNormal;
	private static Cursor cursorPartial;
	private static Group previousRacesGroup;
	private static Tree tree;
	private static StyledText prevInstructions;
	private static StyledText syncInstructions;
	/**
	 * Exists only on the first-run pane; refreshRivalDetail disposes it, so lockUI checks it for
	 * null and disposal before use.
	 */
	static Button firstSyncButton;
	private Text searchRivalNotFound;
	private static Shell shlDriverStats;
	private static Button filterWinners;
	private static Button filterLosers;
	private static Button subsessionSearchButton;
	private static Text subsessionSearchBox;
	private static Text searchBox;
	private static Text minRaces;
	/**
	 * Name matches last placed in the search popup; the arrow-key handler reads its size to decide
	 * whether to reopen the popup.
	 */
	private static List<String> autocompletes;
	/**
	 * Values held in mode and passed unchanged to QueryEngine.setMode; refreshRivalDetail treats
	 * any value other than COMBINED or OVAL_ONLY as road.
	 */
	public static final int COMBINED = 0;
	public static final int OVAL_ONLY = 1;
	public static final int ROAD_ONLY = 2;
	public static int mode;
	/**
	 * Driver stats window; created once after the splash, opened from the menu and closed when the
	 * main shell is disposed.
	 */
	public static DriverStats ds;
	/**
	 * Set only when stored credentials are both non-empty; performSync reads it to decide between
	 * saving the pair and storing blanks.
	 */
	private static boolean rememberLogon = false;
	private final static Logger logger = Logger.getRootLogger();
	private static String displayName;
	

	public static QueryEngine getQe() {
		return qe;
	}

	static Cursor getCursorPartial() {
		return cursorPartial;
	}

	/**
	 * @return the rememberLogon
	 */
	static boolean isRememberLogon() {
		return rememberLogon;
	}

	/**
	 * @param rememberLogon the rememberLogon to set
	 */
	static void setRememberLogon(boolean rememberLogon) {
		UI.rememberLogon = rememberLogon;
	}



	public static int getMode() {
		return mode;
	}

	/**
	 * Keeps the UI's copy and QueryEngine's copy in step. Nothing is redrawn here, so a new mode
	 * shows in the table and detail pane only on the next query or rival selection.
	 */
	public static void setMode(int mode) {
		UI.mode = mode;
		QueryEngine.setMode(mode);
	}

	/**
	 * @return the authenticated
	 */
	public static boolean isAuthenticated() {
		return authenticated;
	}

	/**
	 * @param authenticated the authenticated to set
	 */
	public static void setAuthenticated(boolean authenticated) {
		UI.authenticated = authenticated;
	}

	/**
	 * Runs the whole application in two stages: a splash on its own Display while startup data
	 * loads, then the main window on the display drawUI obtains, returning only through
	 * System.exit(0) once the main shell is disposed.
	 */
	public UI() {

		// This local shadows the static display field; it serves only the splash and is disposed
		// before drawUI builds the main window.
		final Display display = new Display();
		final Image image = new Image(display,300,300);
		final Shell splash = new Shell(SWT.NONE);
		final ProgressBar splashBar = new ProgressBar(splash,SWT.NULL);
		// Six steps: the bar is moved from 1 to 6 as each startup task below completes.
		splashBar.setMaximum(6);
		splashBar.setSelection(1);
		final Label splashLabel = new Label(splash,SWT.NULL);
		splashLabel.setImage(SWTResourceManager.getImage(UI.class, "/splash.png"));
		splash.setLayout(new FormLayout());

		FormData labelData = new FormData();
		labelData.right = new FormAttachment(100,0);
		labelData.bottom = new FormAttachment(100,0);
		splashLabel.setLayoutData(labelData);

		FormData barData = new FormData();
		barData.left = new FormAttachment(0,5);
		barData.right = new FormAttachment(100,-5);
		barData.bottom = new FormAttachment(100,-5);
		splashBar.setLayoutData(barData);

		splash.pack();
		Rectangle splashBounds = splash.getBounds();

		Rectangle screenBounds = display.getBounds();

		// Centres the packed splash on the screen; e.g. a 300x320 splash on a 1920x1080 screen is
		// placed at ((1920-300)/2, (1080-320)/2) = (810, 380).
		splash.setLocation((screenBounds.width - splashBounds.width) / 2,(screenBounds.height - splashBounds.height) / 2);
		splashBar.setSelection(1);
		splash.open();


		//startup work runs once the splash event loop is going
		display.asyncExec(new Runnable(){public void run(){

			// Runs inside the queued runnable, so it starts only after the splash has opened and
			// the dispatch loop below is running.
			splashBar.setSelection(2);
			// Created before anything else reads qe; every later startup step and the whole of
			// drawUI depend on it.
			qe = new QueryEngine();

			splashBar.setSelection(3);
			UserData userData = UserDerbyDao.getUserData();

			try {
				// The stored customer id is copied in only while the settings still hold -1, the
				// value this class treats as no id, so an id already present in the settings wins.
				if (userData.getCustId() != null){
					if (SettingsLoader.getCustId() == -1) SettingsLoader.setCustId(userData.getCustId());
				}
				// Null lists become empty lists so the later indexOf checks and the comma joins
				// always have a list to work on.
				if (userData.getFriendsList() != null){
					setFriends(userData.getFriendsList());
				} else {
					setFriends(new ArrayList<String>());
				}
				if (userData.getStudiedList() != null){
					setStudied(userData.getStudiedList());
				} else {
					setStudied(new ArrayList<String>());
				}
			} catch (NullPointerException e) {
				// When getUserData yields no row, the NullPointerException is caught here, logged,
				// and friends and studied are not assigned by this block.
				logger.error("no data in the USER table currently");
			}

			splashBar.setSelection(4);
			// Refreshes the counts that drawUI later reads for the default minimum-races value and
			// for choosing the first-run pane.
			QueryEngine.updateDBStats();

			splashBar.setSelection(5);
			qe.getDriverStats();

			splashBar.setSelection(6);
			if (logger.isDebugEnabled()) {
				logger.debug("Current session data (before any sync) :");
				logger.debug("custid : " + SettingsLoader.getCustId());
				logger.debug("friends list : " + UI.getFriends());
				logger.debug("studied list : " + UI.getStudied());
			}

			// Starts empty so the arrow-key handler can call size() before the first name lookup
			// has run.
			autocompletes = new ArrayList<>();

			// Closing the splash disposes it, which ends the splash loop below and lets the
			// constructor continue.
			splash.close();
			image.dispose();
		}
		});


		while(!splash.isDisposed()) if (!display.readAndDispatch()) display.sleep(); 


		// The splash Display is released here, before drawUI sets up the main window's display.
		display.dispose();
		logger.debug("splash close");

		// Built after the startup data is loaded; the Driver Stats menu item and the dispose
		// listener below use it.
		ds = new DriverStats();
		SettingsLoader.updateVersion();
		// Restores the saved mode before drawUI, because drawUI picks the initially selected radio
		// button from mode.
		setMode(QueryEngine.getModeFromDB());
		drawUI();
		shell.setImage(SWTResourceManager.getImage(UI.class, "/flag.png"));

		// Closing the main window also closes the driver stats window when it is open.
		shell.addDisposeListener(new DisposeListener(){
			public void widgetDisposed(DisposeEvent e) {
				if (ds != null && ds.isActive()) ds.closeWindow();
			}
		});	

		// Main event loop on the static display set in drawUI; it runs until the user closes the
		// main shell.
		while (!shell.isDisposed()) { 
			if (!UI.display.readAndDispatch()) UI.display.sleep(); 
		}
		// Ends the process once the main window is gone, whatever other threads are still running.
		System.exit(0);
	}

	/**
	 * @return the friends
	 */
	public static List<String> getFriends() {
		return friends;
	}

	/**
	 * Joins the ids by prefixing each with a comma and then dropping the leading comma; e.g.
	 * ["12","34"] gives ",12,34" and then "12,34", and an empty list gives "".
	 */
	public static String getFriendsAsString(){
		String out = "";
		for (String st : getFriends()){
			out = out + "," + st;
		}
		if (out.startsWith(",")) out = out.substring(1);
		return out;
	}

	/**
	 * Same joining rule as getFriendsAsString, applied to the studied list.
	 */
	public static String getStudiedAsString(){
		String out = "";
		for (String st : getStudied()){
			out = out + "," + st;
		}
		if (out.startsWith(",")) out = out.substring(1);
		return out;
	}

	/**
	 * @param friends the friends to set
	 */
	public static void setFriends(List<String> friends) {
		UI.friends = friends;
	}

	/**
	 * @return the studied
	 */
	public static List<String> getStudied() {
		return studied;
	}

	/**
	 * @param studied the studied to set
	 */
	public static void setStudied(List<String> studied) {
		UI.studied = studied;
	}

	/**
	 * A true status always locks; a false status unlocks only when no sync is running, which is
	 * why performSync clears syncInProgress before calling lockUI(false). Each button is both
	 * disabled and grayed, and the text boxes and table are disabled.
	 */
	public static void lockUI(boolean status){
		if (status || getSyncInProgress()) {	
			menu.setEnabled(false);
			syncButton.setEnabled(false);
			syncButton.setGrayed(true);
			if (firstSyncButton != null && !firstSyncButton.isDisposed()) {
				firstSyncButton.setEnabled(false);
				firstSyncButton.setGrayed(true);
			}
			refreshTableButton.setEnabled(false);
			refreshTableButton.setGrayed(true);
			searchButton.setEnabled(false);
			searchButton.setGrayed(true);
			subsessionSearchButton.setEnabled(false);
			subsessionSearchButton.setGrayed(true);
			searchBox.setEnabled(false);
			subsessionSearchBox.setEnabled(false);
			minRaces.setEnabled(false);
			table.setEnabled(false);
		}else {
			menu.setEnabled(true);
			searchBox.setEnabled(true);
			subsessionSearchBox.setEnabled(true);
			syncButton.setEnabled(true);
			syncButton.setGrayed(false);
			if (firstSyncButton != null && !firstSyncButton.isDisposed()) {
				firstSyncButton.setEnabled(true);
				firstSyncButton.setGrayed(false);
			}
			refreshTableButton.setEnabled(true);
			refreshTableButton.setGrayed(false);
			searchButton.setEnabled(true);
			searchButton.setGrayed(false);
			subsessionSearchButton.setEnabled(true);
			subsessionSearchButton.setGrayed(false);
			minRaces.setEnabled(true);
			table.setEnabled(true);
		}
	}

	static Boolean getSyncInProgress() {
		return syncInProgress;
	}

	public static void setSyncInProgress(Boolean status) {
		UI.syncInProgress = status;
	}

	/**
	 * Called at the start of performSync; the final UI step of the sync hides the bar and resets
	 * it.
	 */
	public static void showSyncProgressBar(){
		syncBar.setVisible(true);
	}

	/**
	 * Can be called from the sync thread: the text is posted to the UI thread with asyncExec and
	 * written into the stats label there.
	 */
	public static void setSyncProgInfo(final String text){
		Runnable r = new Runnable(){
			public void run(){
				logger.debug("updating sync progress info text");
				displayLoginProgress(text);
			}
		};
		shell.getDisplay().asyncExec(r);
	}
	
	/**
	 * Posts the bar and label update to the UI thread; e.g. count 40, total 200 and category road
	 * set the bar to 40 of 200 and show "Downloading road race results 40/200". The maximum is set
	 * before the selection so the new selection is not held to the old maximum.
	 */
	public static void updateSyncProgressBar(final int count, final int total, final String category){
		Runnable r = new Runnable(){
			public void run(){
				syncBar.setMaximum(total);
				syncBar.setSelection(count);
				displayLoginProgress("Downloading " + category + " race results " + count + "/" + total);
			}
		};
		shell.getDisplay().asyncExec(r);
	}

	/**
	 * Builds the main shell in a two-column grid: the sync row and stats label, the leaderboard
	 * spanning both columns, the detail and previous-races groups side by side, the search row
	 * spanning both columns, and finally the menu bar. It expects qe, the friends and studied
	 * lists and mode to be set already, and opens the shell at the end.
	 */
	public void drawUI() {
		// Stored in the static field that the constructor's main loop and the popup listeners use.
		display = Display.getDefault();


		shell = new Shell(display);

		GridLayout gl_shell = new GridLayout();
		gl_shell.horizontalSpacing = 0;
		gl_shell.numColumns = 2;
		shell.setLayout(gl_shell);
		shell.setSize(980, 880);
		shell.setText(SettingsLoader.getVersion());
		
		// Three cursors shared by every handler that marks a long query or sync; they are created
		// once here and reused.
		cursorBusy = new Cursor(display,SWT.CURSOR_WAIT);
		cursorNormal = new Cursor(display,SWT.CURSOR_ARROW);
		cursorPartial = new Cursor(display,SWT.CURSOR_APPSTARTING);
		
		// Top-left cell of the shell grid; holds the sync button, its progress bar and a spacer.
		syncComp = new Composite(shell,SWT.NONE);
		GridData gd_syncComp = new GridData();
		gd_syncComp.widthHint = 614;
		gd_syncComp.grabExcessHorizontalSpace = true;
		gd_syncComp.horizontalAlignment = SWT.FILL;
		gd_syncComp.horizontalSpan = 1;
		syncComp.setLayoutData(gd_syncComp);

		GridLayout gl_syncComp = new GridLayout();
		gl_syncComp.numColumns = 4;
		gl_syncComp.horizontalSpacing = 1;
		syncComp.setLayout(gl_syncComp);

		syncButton = new Button(syncComp,SWT.NONE);
		// Locks the UI first. Without authentication it loads any saved credentials, marks them to
		// be remembered when both parts are non-empty, and opens the logon window; with
		// authentication it syncs directly. The first-run Sync button repeats this handler.
		syncButton.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){
				lockUI(true);
				if (!authenticated){
					// Index 0 is read as the username and index 1 as the password; a null result
					// leaves the current in-memory values untouched.
					String[] passwordFromDB = UserDerbyDao.getPassword();
					if (passwordFromDB != null){
						setUsername(passwordFromDB[0]);
						setPassword(passwordFromDB[1]);
					}
					if ("".equals(username) || username == null || "".equals(password) || password == null){
						//nothing stored worth remembering
					} else {
						setRememberLogon(true);
					}
					LoginWindow.displayLogon();
				} else {
					performSync();
				}

			}
		});
		syncButton.setToolTipText("Fetches the latest race results from iRacing.com");
		syncButton.setText("Synchronise race data with iRacing.com");

		syncBar = new ProgressBar(syncComp,SWT.SMOOTH);
		GridData gd_syncBar = new GridData(SWT.LEFT,SWT.FILL, false, false, 1, 1);
		gd_syncBar.widthHint = 267;
		gd_syncBar.horizontalIndent = 10;
		syncBar.setLayoutData(gd_syncBar);
		syncBar.setBounds(10, 10, 200, 32);
		syncBar.setVisible(false);




		// Empty label filling the next cell of the four-column sync row.
		new Label(syncComp,SWT.NONE);

		// Right-hand cell of the shell's first row; displayLoginProgress reuses this label for
		// sync progress text until displayDBStats writes the counts back.
		dbStats = new Label(shell,SWT.NONE);
		displayDBStats();
		GridData gd_dbstats = new GridData();
		gd_dbstats.widthHint = 300;
		gd_dbstats.grabExcessHorizontalSpace = true;
		gd_dbstats.horizontalAlignment = SWT.RIGHT;
		dbStats.setLayoutData(gd_dbstats);


		leaderboardGroup = new Group(shell,SWT.NONE);
		leaderboardGroup.setText("Leaderboard");
		GridData gd_leaderboardGroup = new GridData();
		gd_leaderboardGroup.grabExcessHorizontalSpace = true;
		gd_leaderboardGroup.horizontalSpan = 2;
		gd_leaderboardGroup.horizontalAlignment = SWT.FILL;
		gd_leaderboardGroup.verticalAlignment = SWT.FILL;
		gd_leaderboardGroup.grabExcessVerticalSpace = true;
		leaderboardGroup.setLayoutData(gd_leaderboardGroup);
		GridLayout gl_leaderboardGroup = new GridLayout();
		gl_leaderboardGroup.numColumns = 1;
		leaderboardGroup.setLayout(gl_leaderboardGroup);

		gd_table = new GridData();
		gd_table.horizontalAlignment = SWT.CENTER;
		gd_table.verticalAlignment = SWT.FILL;

		// The leaderboard table becomes this scrolled composite's content in drawTable, so the
		// composite must exist before drawTable runs.
		scrolledComposite = new ScrolledComposite(leaderboardGroup, SWT.H_SCROLL | SWT.V_SCROLL);
		scrolledComposite.setExpandVertical(true);
		scrolledComposite.setExpandHorizontal(true);
		GridData gd_scrolledComposite = new GridData(SWT.CENTER, SWT.FILL, true, true, 1, 1);
		scrolledComposite.setLayoutData(gd_scrolledComposite);
		scrolledComposite.setSize(500, 500);

		// drawTable reads scrolledComposite and gd_table, so both are set up before this call.
		drawTable();


		Composite buttonsComp = new Composite(leaderboardGroup,SWT.NONE);
		GridData gd_buttonsComp = new GridData();
		gd_buttonsComp.horizontalAlignment = SWT.CENTER;
		gd_buttonsComp.verticalAlignment = GridData.END;
		buttonsComp.setLayoutData(gd_buttonsComp);

		GridLayout gl_buttonsComp = new GridLayout();
		gl_buttonsComp.horizontalSpacing = 0;
		gl_buttonsComp.numColumns = 4;
		buttonsComp.setLayout(gl_buttonsComp);

		Composite modeComp = new Composite(buttonsComp,SWT.NONE);
		GridData gd_modeComp = new GridData();
		gd_modeComp.widthHint = 160;
		gd_modeComp.verticalAlignment = SWT.BEGINNING;
		gd_modeComp.horizontalAlignment = SWT.RIGHT;
		modeComp.setLayoutData(gd_modeComp);

		GridLayout gl_modeComp = new GridLayout();
		gl_modeComp.numColumns = 1;
		modeComp.setLayout(gl_modeComp);

		// Each radio button only changes the mode; the table and detail pane pick up the change on
		// the next search, sort or selection.
		combinedOnly = new Button(modeComp,SWT.RADIO);
		combinedOnly.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){
				logger.debug("data mode : road & oval (combined)");
				setMode(COMBINED);
			}
		});
		combinedOnly.setText("Combined Results");

		roadOnly = new Button(modeComp,SWT.RADIO);
		roadOnly.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){
				logger.debug("data mode : road results only");
				setMode(ROAD_ONLY);
			}
		});
		roadOnly.setText("Road Results Only");

		ovalOnly = new Button(modeComp,SWT.RADIO);
		ovalOnly.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){
				logger.debug("data mode : oval results only");
				setMode(OVAL_ONLY);
			}
		});
		ovalOnly.setText("Oval Results Only");

		// Selects the radio button matching the mode restored at startup; a value outside the
		// three constants leaves none selected.
		switch (mode) {
		case COMBINED :
			combinedOnly.setSelection(true);
			break;
		case OVAL_ONLY :
			ovalOnly.setSelection(true);
			break;
		case ROAD_ONLY :
			roadOnly.setSelection(true);
			break;
		}

		Composite filterComp = new Composite(buttonsComp,SWT.NONE);
		GridData gd_filterComp = new GridData();
		gd_filterComp.verticalAlignment = SWT.BEGINNING;
		gd_filterComp.horizontalAlignment = SWT.RIGHT;
		filterComp.setLayoutData(gd_filterComp);

		GridLayout gl_filterComp = new GridLayout();
		gl_filterComp.numColumns = 2;
		filterComp.setLayout(gl_filterComp);

		// Both include boxes start checked and each change is passed straight to QueryEngine; the
		// listener only updates the setting, and the table refreshes when Search or Enter runs the
		// query.
		filterLosers = new Button(filterComp,SWT.CHECK);
		filterLosers.setLayoutData(new GridData(SWT.RIGHT,SWT.CENTER,false,false,1,1));
		filterLosers.setSelection(true);

		filterLosers.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){
				qe.setIncludeLosers(filterLosers.getSelection());
			}
		});
		filterLosersLabel = new Label(filterComp,SWT.NONE);
		filterLosersLabel.setText("Include rivals I've beaten");

		filterWinners = new Button(filterComp,SWT.CHECK);
		filterWinners.setLayoutData(new GridData(SWT.RIGHT,SWT.CENTER,false,false,1,1));
		filterWinners.setSelection(true);

		filterWinners.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){
				qe.setIncludeWinners(filterWinners.getSelection());
			}
		});
		filterWinnersLabel = new Label(filterComp,SWT.NONE);
		filterWinnersLabel.setText("Include rivals that have beaten me");

		minRaces = new Text(filterComp,SWT.BORDER);
		// Gaining focus clears the box for typing; leaving it empty restores QueryEngine's current
		// value, so the field is never left blank after focus moves away.
		minRaces.addFocusListener(new FocusAdapter(){
			public void focusGained(FocusEvent e){
				minRaces.setText("");
			}

			public void focusLost(FocusEvent e){
				if (minRaces.getText().equals("")) minRaces.setText(qe.getMpr());
			}
		});

		// Default minimum is one race per 400 sessions, applied only when above 1; e.g. 1000
		// sessions give 2, which is set, while 700 give 1 and QueryEngine's own value is kept.
		int defaultMpr = QueryEngine.getNumSessions() / 400;
		logger.debug("default mpr is " + defaultMpr);
		if (defaultMpr > 1){
			qe.setMpr(defaultMpr + "");
		}

		// Set before the verify listener is attached, so this programmatic text is not checked
		// against the digits-only, two-character rule.
		minRaces.setText(qe.getMpr());

		GridData gd_minRaces = new GridData(SWT.RIGHT,SWT.CENTER,false,false,1,1);
		gd_minRaces.widthHint = 12;
		minRaces.setLayoutData(gd_minRaces);
		minRaces.setBounds(10, 10, 200, 200);



		//digits only, at most two of them
		minRaces.addVerifyListener(new VerifyListener(){
			// Refuses any inserted text containing a non-digit, then any insertion that would make
			// the text longer than two characters; e.g. typing 9 into "12" gives 2 + 1 = 3 and is
			// refused. Deletions arrive with empty text and always pass.
			public void verifyText(VerifyEvent e){
				String string = e.text;
				char[] chars = new char[string.length()];
				string.getChars(0,chars.length,chars,0);
				for (int i = 0; i < chars.length; i++){
					if ('0' > chars[i] || chars[i] > '9'){
						e.doit = false;
						return;
					}
				}
				if (minRaces.getText().length() + string.length() > 2){
					e.doit = false;
					return;
				}
			}
		});



		// Passes every non-empty value to QueryEngine; clearing the box on focus leaves the
		// previous minimum in force until a digit is typed.
		minRaces.addModifyListener(new ModifyListener(){
			public void modifyText(ModifyEvent e){
				String minimum = minRaces.getText();
				if (minimum != null && !minimum.equals("")){
					logger.debug("setting minimum race requirements to " + minRaces.getText());
					qe.setMpr(minRaces.getText());
				}
			}
		});

		// Enter in the minimum box runs the same threaded query as the Search button.
		minRaces.addListener(SWT.DefaultSelection, new Listener(){
			public void handleEvent(Event e){
				// The query runs on a worker thread so the window keeps repainting; only the
				// asyncExec part touches widgets, and the button stays disabled until that part
				// runs so a second query is not started on top of the first.
				refreshTableButton.setCursor(cursorBusy);
				shell.setCursor(cursorBusy);
				refreshTableButton.setEnabled(false);
				new Thread(new Runnable(){ //thread process query
					public void run(){
						logger.debug("about to execute query");
						tableRivalData = qe.executeQuery();
						logger.debug("query returned, UI table data updated");
						shell.getDisplay().asyncExec(new Runnable(){ //swtpaint thread
							public void run(){
								refreshTableButton.setEnabled(true);
								refreshTable();
								shell.setCursor(cursorNormal);
								refreshTableButton.setCursor(cursorNormal);
							}
						});
					} //run
				}).start(); //thread initialise
			} //handleEvent
		});



		minRacesLabel = new Label(filterComp,SWT.NONE);
		minRacesLabel.setText("Minimum races needed to appear");

		final Composite filterButtonsComp = new Composite(buttonsComp,SWT.NONE);
		GridData gd_filterButtonsComp = new GridData();
		gd_filterButtonsComp.verticalAlignment = SWT.BEGINNING;
		gd_filterButtonsComp.horizontalAlignment = SWT.LEFT;
		filterButtonsComp.setLayoutData(gd_filterButtonsComp);

		GridLayout gl_filterButtonsComp = new GridLayout();
		gl_filterButtonsComp.numColumns = 3;
		filterButtonsComp.setLayout(gl_filterButtonsComp);

		// Master switch, unchecked at start while the friends and studied boxes and labels start
		// disabled; each click flips their enabled state, which keeps them matched to the master's
		// checked state.
		final Button filterButton = new Button(filterButtonsComp,SWT.CHECK);
		filterButton.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){
				filterFriends.setEnabled(!filterFriends.getEnabled());
				filterFriendsLabel.setEnabled(!filterFriendsLabel.getEnabled());
				filterStudied.setEnabled(!filterStudied.getEnabled());
				filterStudiedLabel.setEnabled(!filterStudiedLabel.getEnabled());
				qe.setFilter(filterButton.getSelection());
			}
		});
		GridData gd_filterButton = new GridData();
		gd_filterButton.horizontalSpan = 1;
		gd_filterButton.horizontalIndent = 0;
		filterButton.setLayoutData(gd_filterButton);

		Label filterHintLabel = new Label(filterButtonsComp,SWT.NONE);
		GridData gd_filterHintLabel = new GridData();
		gd_filterHintLabel.horizontalSpan = 2;
		gd_filterHintLabel.horizontalIndent = 0;
		filterHintLabel.setLayoutData(gd_filterHintLabel);
		filterHintLabel.setText("Filter results to my friends/studied list only");

		// Invisible check box occupying the first of three columns so the friends box lines up
		// under the master's label.
		new Button(filterButtonsComp,SWT.CHECK).setVisible(false);
		filterFriends = new Button(filterButtonsComp,SWT.CHECK);
		filterFriends.setSelection(true);
		filterFriends.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){
				qe.setFriendsFilter(filterFriends.getSelection());
			}
		});
		filterFriends.setEnabled(false);
		final GridData gd_filterFriends = new GridData();
		gd_filterFriends.horizontalIndent = 0;
		filterFriends.setLayoutData(gd_filterFriends);

		filterFriendsLabel = new Label(filterButtonsComp,SWT.NONE);
		filterFriendsLabel.setEnabled(false);
		GridData gd_filterFriendsLabel = new GridData();
		gd_filterFriendsLabel.horizontalSpan = 1;
		gd_filterFriendsLabel.horizontalIndent = 0;
		filterFriendsLabel.setLayoutData(gd_filterFriendsLabel);
		filterFriendsLabel.setText("Include friends");

		// Same spacer for the studied row.
		new Button(filterButtonsComp,SWT.CHECK).setVisible(false);
		filterStudied = new Button(filterButtonsComp,SWT.CHECK);
		filterStudied.setSelection(true);
		filterStudied.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){
				qe.setStudiedFilter(filterStudied.getSelection());
			}
		});
		filterStudied.setEnabled(false);
		GridData gd_filterStudied = new GridData();
		gd_filterStudied.horizontalIndent = 0;
		filterStudied.setLayoutData(gd_filterStudied);

		filterStudiedLabel = new Label(filterButtonsComp,SWT.NONE);
		filterStudiedLabel.setEnabled(false);
		GridData gd_filterStudiedLabel = new GridData();
		gd_filterStudiedLabel.horizontalSpan = 1;
		gd_filterStudiedLabel.horizontalIndent = 0;
		filterStudiedLabel.setLayoutData(gd_filterStudiedLabel);
		filterStudiedLabel.setText("Include studied");
		filterButtonsComp.setLayoutData(gd_filterButtonsComp);


		// Runs the current filters, minimum and sort order through QueryEngine on a worker thread,
		// then rebuilds the table on the UI thread.
		refreshTableButton = new Button(buttonsComp,SWT.NONE);
		refreshTableButton.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){
				refreshTableButton.setCursor(cursorBusy);
				shell.setCursor(cursorBusy);
				refreshTableButton.setEnabled(false);
				new Thread(new Runnable(){ //thread process query
					public void run(){
						logger.debug("about to execute query");
						tableRivalData = qe.executeQuery();
						logger.debug("query returned, UI table data updated");
						shell.getDisplay().asyncExec(new Runnable(){ //swtpaint thread
							public void run(){
								refreshTableButton.setEnabled(true);
								refreshTable();
								shell.setCursor(cursorNormal);
								refreshTableButton.setCursor(cursorNormal);
							}
						});
					} //run
				}).start(); //thread initialise
			}
		});
		refreshTableButton.setToolTipText("Set the filter options and hit Search to retrieve the results");
		GridData gd_refreshTableButton = new GridData(SWT.LEFT,SWT.FILL, false, false, 1, 1);
		gd_refreshTableButton.horizontalIndent = 20;
		gd_refreshTableButton.widthHint = 125;
		refreshTableButton.setLayoutData(gd_refreshTableButton);
		refreshTableButton.setText("Search");

		// Left cell of the shell's third row; its content is swapped between the welcome panes and
		// the per-rival panel.
		detailGroup = new Group(shell,SWT.NONE);
		GridData gd_detailGroup = new GridData();
		gd_detailGroup.grabExcessHorizontalSpace = true;
		gd_detailGroup.heightHint = 280;
		gd_detailGroup.horizontalAlignment = SWT.FILL;
		gd_detailGroup.verticalAlignment = SWT.FILL;
		detailGroup.setLayoutData(gd_detailGroup);
		detailGroup.setText("Detail");
		GridLayout gl_detailGroup = new GridLayout();
		gl_detailGroup.numColumns = 1;
		detailGroup.setLayout(gl_detailGroup);
		
		// An empty database gets the first-run pane with its large Sync button, otherwise the
		// welcome text; refreshRivalDetail disposes whichever one is showing once a rival is
		// selected.
		if (qe.getNumSessions() == 0){
			drawRivalDetailFirstRun();
		} else {
			drawRivalDetail();
		}

		previousRacesGroup = new Group(shell,SWT.NONE);
		GridData gd_previousRacesGroup = new GridData();
		gd_previousRacesGroup.grabExcessHorizontalSpace = true;
		gd_previousRacesGroup.widthHint = 550;
		gd_previousRacesGroup.horizontalAlignment = SWT.FILL;
		gd_previousRacesGroup.verticalAlignment = SWT.FILL;
		previousRacesGroup.setLayoutData(gd_previousRacesGroup);
		previousRacesGroup.setLayout(new GridLayout(1,false));
		previousRacesGroup.setText("Previous Races");


		// Instruction text above the race tree; refreshPreviousRaces disposes it the first time a
		// rival is shown.
		prevInstructions = new StyledText(previousRacesGroup,SWT.FULL_SELECTION | SWT.BORDER | SWT.WRAP | SWT.READ_ONLY); 	
		prevInstructions.setBottomMargin(10);
		prevInstructions.setTopMargin(10);
		prevInstructions.setRightMargin(10);
		prevInstructions.setLeftMargin(10);
		prevInstructions.setMarginColor(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		prevInstructions.setSelectionForeground(SWTResourceManager.getColor(SWT.COLOR_BLACK));
		prevInstructions.setSelectionBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		prevInstructions.setForeground(SWTResourceManager.getColor(SWT.COLOR_BLACK));
		prevInstructions.setFont(SWTResourceManager.getFont("Segoe UI",9,SWT.BOLD));
		prevInstructions.setEditable(false);
		prevInstructions.setDoubleClickEnabled(false);
		GridData gd_prevInstructions = new GridData(SWT.FILL,SWT.TOP,true,false,1,1);
		prevInstructions.setLayoutData(gd_prevInstructions);
		prevInstructions.setText("Previous race encounters with the selected rival will appear as a list in the box directly below. "
				+ " Double click an individual session to view the official iRacing.com results in your web browser.");
		
		// Draws an empty tree with its headers so the group has its shape before any rival is
		// chosen.
		drawPreviousRaces();

		


		// Bottom row spanning both shell columns: rival search, result message and subsession
		// search.
		Composite searchComp = new Composite(shell,SWT.NONE);
		GridData gd_searchComp = new GridData();
		gd_searchComp.grabExcessHorizontalSpace = true;
		gd_searchComp.horizontalAlignment = SWT.FILL;
		gd_searchComp.horizontalSpan = 2;
		searchComp.setLayoutData(gd_searchComp);

		GridLayout gl_searchComp = new GridLayout();
		gl_searchComp.numColumns = 8;
		searchComp.setLayout(gl_searchComp);

		//label 
		Label searchLabel = new Label(searchComp,SWT.NONE);
		searchLabel.setText("Search rival by name or id : ");

		//search box
		searchBox = new Text(searchComp,SWT.BORDER); 
		// Attached with an empty body; focus on the search box changes nothing.
		searchBox.addFocusListener(new FocusAdapter(){
			public void focusGained(FocusEvent e){
			}
		});
		searchBox.addListener(SWT.DefaultSelection, new Listener(){
			public void handleEvent(Event e){
				searchForRivalDetail();
			}
		});



		// Borderless shell kept above the main window and positioned under the search box; it
		// holds the autocomplete list.
		final Shell popupShell = new Shell(display,SWT.ON_TOP);
		popupShell.setLayout(new FillLayout());
		final Table popupTable = new Table(popupShell,SWT.SINGLE);


		//popup shell listeners
		Listener showPopupListener = new Listener(){
			// Empty text or a whole number hides the popup, since numbers are looked up as
			// customer ids; any other text asks QueryEngine for matching names and shows them when
			// there are any.
			public void handleEvent(Event e){
				String currentText = searchBox.getText();
				if (currentText.length() == 0) {
					popupShell.setVisible(false);
				} else {
					try{
						Integer.parseInt(currentText);
						popupShell.setVisible(false);
					}catch(NumberFormatException nfe){
						//not a number, must attempt to fetch names
						autocompletes = qe.filterRivalNames(searchBox.getText());
						if (autocompletes.size() > 0) {
							// New rows are appended to whatever the popup table already holds; the
							// next loop names the first rows and disposes the rest. E.g. 3 old
							// rows and 2 matches give 5 rows, rows 0 and 1 get the names, rows 2
							// to 4 are disposed, leaving 2.
							for (int i = 0; i < autocompletes.size(); i++){
								@SuppressWarnings("unused")
								final TableItem onetableItem = new TableItem(popupTable,SWT.NONE);
							}
							TableItem[] tableItems = popupTable.getItems();
							for (int i = 0; i < tableItems.length; i++){
								try{
									tableItems[i].setText(autocompletes.get(i));
								}catch(IndexOutOfBoundsException iob){
									tableItems[i].dispose();
								}
							}
							// Converts the search box bounds from searchComp coordinates to
							// display coordinates so the popup sits directly below the box, at the
							// same width and 100 pixels high.
							Rectangle listRect = display.map(searchComp,null,searchBox.getBounds());
							popupShell.setBounds(listRect.x, listRect.y + listRect.height,listRect.width,100);
							popupShell.setVisible(true);
						} else {
							popupShell.setVisible(false);
						}
					}
				}
			}
		}; //showPopupListener

		// Registered on KeyDown and again on Modify below, so the list is refreshed both on the
		// key press and after the text has changed.
		searchBox.addListener(SWT.KeyDown,showPopupListener);
		//this handles the keypresses to navigate through search suggestions - key codes
		searchBox.addListener(SWT.KeyDown, new Listener(){ 
			// Arrow keys move the popup selection with wrap-around and set doit false so the caret
			// does not move; e.g. with 3 rows, Down from row 2 gives (2+1)%3 = 0, and Up with
			// nothing selected gives -2, which wraps to row 2. Enter copies the selected name into
			// the box and Esc hides the popup.
			public void handleEvent(Event event){
				try{ //the item count can be zero when wrapping the selection
					switch (event.keyCode){
					case SWT.ARROW_UP:
						if (autocompletes.size() > 0 && !popupShell.isVisible()) popupShell.setVisible(true);
						int last = popupTable.getSelectionIndex() - 1;
						if (last < 0) last = popupTable.getItemCount() - 1;
						popupTable.setSelection(last);
						event.doit = false;
						break;
					case SWT.ARROW_DOWN:
						if (autocompletes.size() > 0 && !popupShell.isVisible()) popupShell.setVisible(true);
						int next = (popupTable.getSelectionIndex() + 1) % popupTable.getItemCount();
						popupTable.setSelection(next);
						event.doit = false;
						break;
					case SWT.CR:
						// Only a visible popup with a selected row fills the box; otherwise Enter
						// is left to the box's own DefaultSelection search.
						if (popupShell.isVisible() && popupTable.getSelectionIndex() != -1) {
							searchBox.setText(popupTable.getSelection()[0].getText());
							popupShell.setVisible(false);
						}
						break;
					case SWT.ESC:
						popupShell.setVisible(false);
						break;
					}
				}catch(ArithmeticException ae){
				}//try
			}//handleEvent
		});//searchBox.addListener
		
		searchBox.addListener(SWT.Modify,showPopupListener);

		// Double click or Enter on a popup row fills the search box, hides the popup and runs the
		// search at once.
		popupTable.addListener(SWT.DefaultSelection,new Listener(){
			public void handleEvent(Event e){
				searchBox.setText(popupTable.getSelection()[0].getText());
				popupShell.setVisible(false);
				searchForRivalDetail();
			}
		});

		popupTable.addListener(SWT.KeyDown, new Listener(){
			public void handleEvent(Event e){
				if (e.keyCode == SWT.ESC) popupShell.setVisible(false);
			}
		});

		// Deferred with asyncExec so the focus change has finished when the focus owner is read;
		// the popup stays up only when focus went to the search box, the popup table or the popup
		// shell.
		final Listener hidePopupListener = new Listener(){
			public void handleEvent(final Event e){
				display.asyncExec(new Runnable(){
					public void run() {
						if (display.isDisposed())return;
						Control ctrl = display.getFocusControl();
						if (ctrl == null || (ctrl != searchBox && ctrl != popupTable && ctrl != popupShell)){
							popupShell.setVisible(false);
						}
					} //run
				});//asyncExec
			}//handleEvent
		}; //hidePopupListener

		popupTable.addListener(SWT.FocusOut,hidePopupListener);
		searchBox.addListener(SWT.FocusOut,hidePopupListener);

		// The popup is a separate shell positioned when it is shown, so moving the main window
		// hides it rather than leaving it floating in the old spot.
		shell.addListener(SWT.Move,new Listener(){
			public void handleEvent(Event e){
				popupShell.setVisible(false);
			}
		});

		GridData gd_searchBox = new GridData(SWT.LEFT,SWT.CENTER,false,false,1,1);
		gd_searchBox.widthHint = 130;
		searchBox.setLayoutData(gd_searchBox);

		//search button
		searchButton = new Button(searchComp,SWT.NONE); //create button
		// Ignores an empty box; otherwise the same lookup as pressing Enter.
		searchButton.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){
				if (!searchBox.getText().equals("")){
					searchForRivalDetail();
				}
			}
		});
		searchButton.setText("Search");	

		//not found 
		searchRivalNotFound = new Text(searchComp,SWT.NONE);
		// Read-only field beside the search buttons that reports lookup failures such as "never
		// raced" or "invalid subsession", and is cleared on success.
		searchRivalNotFound.setEditable(false);
		GridData gd_searchRivalNotFound = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		searchRivalNotFound.setLayoutData(gd_searchRivalNotFound);
		
		//subsession label
		Label subsessionLabel = new Label(searchComp,SWT.NONE);
		subsessionLabel.setText("Search by subsession (or leave blank to retrieve last race) : ");

		//subsession text field
		subsessionSearchBox = new Text(searchComp,SWT.BORDER);
		// Every time the field gains focus its text is cleared.
		subsessionSearchBox.addFocusListener(new FocusAdapter(){
			public void focusGained(FocusEvent e){
				subsessionSearchBox.setText("");
			}
		});
		//digits only
		subsessionSearchBox.addVerifyListener(new VerifyListener(){
			// Digits only, with no length limit, unlike the two-character minimum-races box.
			public void verifyText(VerifyEvent e){
				String string = e.text;
				char[] chars = new char[string.length()];
				string.getChars(0,chars.length,chars,0);
				for (int i = 0; i < chars.length; i++){
					if ('0' > chars[i] || chars[i] > '9'){
						e.doit = false;
						return;
					}
				}
			}
		});
		// Enter with a parsable number loads that subsession's rivals into the leaderboard on the
		// UI thread. Only digits can be typed, so parsing fails for an empty box or a value beyond
		// int range, e.g. 9999999999; that text is then looked up as a rival name and reported as
		// not raced when nothing matches.
		subsessionSearchBox.addListener(SWT.DefaultSelection,new Listener(){
			public void handleEvent(Event e){
				String subString = subsessionSearchBox.getText();
				try{
					int parsedSubsession = Integer.parseInt(subString);
					tableRivalData = qe.executeSubsessionQuery(parsedSubsession);
					refreshTable();
				}catch (NumberFormatException nfe){
					Rival subsessionRival = qe.getRival(subString);
					if (subsessionRival != null){
						searchRivalNotFound.setText("");
						refreshRivalDetail(subsessionRival);
					}else{
						searchRivalNotFound.setText(subString + " has not been raced");	
					}
				}
			}
		});
		GridData gd_subsession = new GridData(SWT.LEFT,SWT.CENTER,false,false,1,1);
		gd_subsession.widthHint = 75;
		subsessionSearchBox.setLayoutData(gd_subsession);

		//subsession search button
		subsessionSearchButton = new Button(searchComp,SWT.NONE); //create button
		// An empty box calls the no-argument executeSubsessionQuery, a number calls the overload
		// with it, and a parse failure (a value beyond int range) is logged and reported in the
		// message field.
		subsessionSearchButton.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){
				String subString = subsessionSearchBox.getText();
				if (subString != null && !subString.equals("")){
					try{
						int parsedSubsession = Integer.parseInt(subString);
						tableRivalData = qe.executeSubsessionQuery(parsedSubsession);
						refreshTable();
					}catch(NumberFormatException nfe){
						logger.error("attempted to search for invalid subsession " + subString,nfe.fillInStackTrace());
						searchRivalNotFound.setText("invalid subsession");
					}
				}else{
					tableRivalData = qe.executeSubsessionQuery();
					refreshTable();
				}
			}
		});
		subsessionSearchButton.setText("Search");	

		// Menu bar; lockUI disables it as a whole while a sync or lock is in force.
		menu = new Menu(shell,SWT.BAR);
		shell.setMenuBar(menu);

		MenuItem driverStatsItem = new MenuItem(menu,SWT.NONE);
		// The busy cursor is shown around opening the stats window; the disposal check keeps the
		// cursor reset from running on a shell that was closed meanwhile.
		driverStatsItem.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){
				shell.setCursor(cursorBusy);
				UI.displayDriverStats();
				if (!shell.isDisposed()) shell.setCursor(cursorNormal);
			}
		});
		driverStatsItem.setText("Driver Stats");

		MenuItem aboutItem = new MenuItem(menu,SWT.NONE);
		aboutItem.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){
				displayAboutRR();
			}
		});
		aboutItem.setText("About Racing Rivals");
		
		// The purchase item exists only for unregistered copies; removeNags disposes it after
		// registration.
		if (!QueryEngine.isRegistered()){
			purchaseMI = new MenuItem(menu,SWT.NONE);
			purchaseMI.addSelectionListener(new SelectionAdapter(){
				public void widgetSelected(SelectionEvent e){
					logger.debug("purchase licence clicked");
					logger.debug("custid is currently " + SettingsLoader.getCustId());
					// -1 means no customer id yet; a purchase needs one, so without it the user is
					// sent through the first sync instead.
					if (SettingsLoader.getCustId() != -1){
						registerApp();		
					} else {
						MessageBox mb = new MessageBox(shell,SWT.ICON_INFORMATION | SWT.OK);
						mb.setText("Synchronisation Required");
						mb.setMessage("Please perform the initial synchronisation before attempting purchase");
						// Choosing OK locks the UI and opens the logon prompt, the same path the
						// sync buttons take when not authenticated.
						if (mb.open() == SWT.OK) {
							lockUI(true);
							LoginWindow.displayLogon();
						}
					}
				}
			});
			purchaseMI.setText("Purchase Licence");
		} //if

		shell.open();


	}

	static void redraw(){
		shell.redraw();
	}

	/**
	 * Recomputes the counts before reading them, so the label reflects the latest sync; e.g. 120
	 * rivals over 300 events read "Tracking 120 rivals spanning 300 official race events".
	 */
	private static void displayDBStats(){
		QueryEngine.updateDBStats();
		dbStats.setText("Tracking " + QueryEngine.getNumRivals() + " rivals spanning " + QueryEngine.getNumSessions() + " official race events  ");
		shell.redraw();
	}

	/**
	 * Shares the stats label; the next displayDBStats call overwrites this progress text.
	 */
	private static void displayLoginProgress(String text){
		dbStats.setText(text);
	}

	/*
	 * accessor methods for the user's username and password
	 */

	public static String getUsername() {
		return username;
	}

	public static void setUsername(String username) {
		UI.username = username;
	}

	public static String getPassword() {
		return password;
	}

	public static void setPassword(String password) {
		UI.password = password;
	}

	/*
	 * Methods to display the right hand (detail) group on first setup
	 */

	public void drawRivalDetailFirstRun(){
		// First-run pane: instruction text plus a tall Sync button, both children of the detail
		// group so refreshRivalDetail can dispose them.
		syncInstructions =new StyledText(detailGroup,SWT.BORDER|SWT.WRAP|SWT.READ_ONLY); 
		GridData gd_instructionsComp = new GridData(SWT.FILL,SWT.CENTER,true,false,1,1);
		gd_instructionsComp.widthHint = 455;
		gd_instructionsComp.heightHint = 157;
		syncInstructions.setLayoutData(gd_instructionsComp);
		syncInstructions.setFont(SWTResourceManager.getFont("Segoe UI",9,SWT.BOLD));
		syncInstructions.setTopMargin(10);
		syncInstructions.setBottomMargin(10);
		syncInstructions.setRightMargin(10);
		syncInstructions.setLeftMargin(10);
		
		String text = "Welcome to Racing Rivals!\r\n\r\n" +
				"To get started, press the large 'Sync' button below and enter your iRacing.com details when prompted.\r\n\r\n" +
				"The first synchronisation can take a few minutes (around 2 mins per 500 races) so go make a sandwich/grab a coffee.\r\n\r\n" +
				"Once finished, the subsequent synchronisations will be far quicker.\r\n\r\n";
		
		syncInstructions.setText(text);
		
		// Same handler as the main sync button: lock, load saved credentials when unauthenticated
		// and show the logon window, or sync directly when already authenticated.
		firstSyncButton = new Button(detailGroup,SWT.NONE);
		firstSyncButton.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){
				lockUI(true);
				if (!authenticated){
					String[] passwordFromDB = UserDerbyDao.getPassword();
					if (passwordFromDB != null){
						setUsername(passwordFromDB[0]);
						setPassword(passwordFromDB[1]);
					}
					if ("".equals(username) || username == null || "".equals(password) || password == null){
						//nothing stored worth remembering
					} else {
						setRememberLogon(true);
					}
					LoginWindow.displayLogon();
				} else {
					performSync();
				}

			}
		});
		// Tall button filling the detail group's column beneath the instructions.
		GridData gd_firstSyncButton = new GridData(SWT.FILL,SWT.CENTER,false,false,1,1);
		gd_firstSyncButton.heightHint = 90;
		firstSyncButton.setLayoutData(gd_firstSyncButton);
		
		firstSyncButton.setText("Sync");
	}

	/*
	 * Methods to display the right hand (detail) group
	 */

	public void drawRivalDetail(){
		// Welcome pane for a populated database; the licence appeal is added only when QueryEngine
		// reports the copy as unregistered. The text sits in syncInstructions so
		// refreshRivalDetail disposes it the same way as the first-run text.
		syncInstructions =new StyledText(detailGroup,SWT.BORDER|SWT.WRAP|SWT.READ_ONLY); 
		syncInstructions.setBlockSelection(true);
		GridData gd_instructionsComp = new GridData(SWT.FILL,SWT.FILL,true,true,1,1);
		gd_instructionsComp.widthHint = 455;
		gd_instructionsComp.heightHint = 137;
		syncInstructions.setLayoutData(gd_instructionsComp);
		syncInstructions.setFont(SWTResourceManager.getFont("Segoe UI",9,SWT.BOLD));
		syncInstructions.setTopMargin(10);
		syncInstructions.setBottomMargin(10);
		syncInstructions.setRightMargin(10);
		syncInstructions.setLeftMargin(10);
		
		StringBuilder text = new StringBuilder();
		
		text.append("Welcome to Racing Rivals!\r\n\r\n");
		
		text.append("Hit the 'Search' to get started.");
		
		text.append("\r\n\r\n");
		
		if (!QueryEngine.isRegistered()) text.append("If you find this program useful, " +
				"please consider supporting development by purchasing a licence which will allow full race retrieval." +
				"\r\n\r\n");
		
		text.append("Happy Racing!");
		
		text.append("\r\n\r\n");
		
		text.append("Jordan Pike\r\n\r\nRacingRivals@rr-dev.example");
		
		syncInstructions.setText(text.toString());

	}

	/**
	 * Rebuilds the detail panel comparing the user, found by the customer id in the settings, with
	 * the given rival, choosing combined, oval or road figures by mode, then rebuilds the
	 * previous-races tree. Apart from the two iRatings, every figure on both sides is read from
	 * the rival object.
	 */
	public static void refreshRivalDetail(Rival rival){

		Rival mainRival = qe.getRival(SettingsLoader.getCustId());
		int mainRoadIr;
		int rivalRoadIr;
		int wins;
		int losses;
		double mainRoadAvgStart = 0;
		double rivalRoadAvgStart = 0;
		double mainRoadAvgFinish = 0;
		double rivalRoadAvgFinish = 0;
		double mainRoadAvgPts = 0;
		double rivalRoadAvgPts = 0;
		double mainRoadAvgInc = 0;
		double rivalRoadAvgInc = 0;
		int mainFastLaps;
		int rivalFastLaps;
		int rivalOutqualified;
		int mainOutqualified;
		int mainRoadFirsts = 0;
		int rivalRoadFirsts = 0;
		int mainRoadTop5 = 0;
		int rivalRoadTop5 = 0;

		// Combined iRating is the sum of both licences; e.g. road 2100 plus oval 1500 shows 3600.
		if (getMode() == COMBINED){
			mainRoadIr = mainRival.getRoadLastIrating() + mainRival.getOvalLastIrating();
			rivalRoadIr = rival.getRoadLastIrating() + rival.getOvalLastIrating();
			wins = rival.getWins();
			losses = rival.getLosses();
			mainRoadAvgStart = rival.getMyAvgStart();
			rivalRoadAvgStart = rival.getAvgStart();
			mainRoadAvgFinish = rival.getMyAvgFinish();
			rivalRoadAvgFinish = rival.getAvgFinish();
			mainRoadAvgPts = rival.getMyAvgPts();
			rivalRoadAvgPts = rival.getAvgPts();
			mainRoadAvgInc = rival.getMyAvgInc();
			rivalRoadAvgInc = rival.getAvgInc();
			mainRoadFirsts = rival.getMyFirsts();
			rivalRoadFirsts = rival.getFirsts();
			mainRoadTop5 = rival.getMyTop5();
			rivalRoadTop5 = rival.getTop5();
			// rivalFastLaps works out equal to getFastestLaps() and the user gets the remaining
			// battles; e.g. 10 battles with 4 give the user 10 - 4 = 6 and the rival 10 - 6 = 4.
			mainFastLaps = rival.getBattles() - rival.getFastestLaps();
			rivalFastLaps = rival.getBattles() - mainFastLaps;
			// getOutqualified() is kept as it is and the other count is the rest of the battles;
			// e.g. 10 battles with 3 give 7.
			rivalOutqualified = rival.getOutqualified();
			mainOutqualified = rival.getBattles() - rivalOutqualified;
		} else if (getMode() == OVAL_ONLY){
			mainRoadIr = mainRival.getOvalLastIrating();
			rivalRoadIr = rival.getOvalLastIrating();
			wins = rival.getOvalWins();
			losses = rival.getOvalLosses();
			mainRoadAvgStart = rival.getOvalMyAvgStart();
			rivalRoadAvgStart = rival.getOvalAvgStart();
			mainRoadAvgFinish = rival.getOvalMyAvgFinish();
			rivalRoadAvgFinish = rival.getOvalAvgFinish();
			mainRoadAvgPts = rival.getOvalMyAvgPts();
			rivalRoadAvgPts = rival.getOvalAvgPts();
			mainRoadAvgInc = rival.getOvalMyAvgInc();
			rivalRoadAvgInc = rival.getOvalAvgInc();
			mainRoadFirsts = rival.getOvalMyFirsts();
			rivalRoadFirsts = rival.getOvalFirsts();
			mainRoadTop5 = rival.getOvalMyTop5();
			rivalRoadTop5 = rival.getOvalTop5();
			mainFastLaps = rival.getOvalBattles() - rival.getOvalFastestLaps();
			rivalFastLaps = rival.getOvalBattles() - mainFastLaps;
			rivalOutqualified = rival.getOvalOutqualified();
			mainOutqualified = rival.getOvalBattles() - rivalOutqualified;
		} else{
			//default to road if not defined
			mainRoadIr = mainRival.getRoadLastIrating();
			rivalRoadIr = rival.getRoadLastIrating();
			wins = rival.getRoadWins();
			losses = rival.getRoadLosses();
			mainRoadAvgStart = rival.getRoadMyAvgStart();
			rivalRoadAvgStart = rival.getRoadAvgStart();
			mainRoadAvgFinish = rival.getRoadMyAvgFinish();
			rivalRoadAvgFinish = rival.getRoadAvgFinish();
			mainRoadAvgPts = rival.getRoadMyAvgPts();
			rivalRoadAvgPts = rival.getRoadAvgPts();
			mainRoadAvgInc = rival.getRoadMyAvgInc();
			rivalRoadAvgInc = rival.getRoadAvgInc();
			mainRoadFirsts = rival.getRoadMyFirsts();
			rivalRoadFirsts = rival.getRoadFirsts();
			mainRoadTop5 = rival.getRoadMyTop5();
			rivalRoadTop5 = rival.getRoadTop5();
			mainFastLaps = rival.getRoadBattles() - rival.getRoadFastestLaps();
			rivalFastLaps = rival.getRoadBattles() - mainFastLaps;
			rivalOutqualified = rival.getRoadOutqualified();
			mainOutqualified = rival.getRoadBattles() - rivalOutqualified;
		}

		// "#.##" keeps at most two decimals and drops trailing zeros; e.g. 7.456 shows 7.46 and
		// 7.50 shows 7.5.
		DecimalFormat df = new DecimalFormat("#.##");

		// Disposes the previous rival panel and either welcome pane before building a fresh panel,
		// so repeated selections don't stack panels in the detail group.
		if (rivalComp != null && !rivalComp.isDisposed()) rivalComp.dispose();
		if (syncInstructions != null && !syncInstructions.isDisposed()) syncInstructions.dispose();
		if (firstSyncButton != null && !firstSyncButton.isDisposed()) firstSyncButton.dispose();
		rivalComp = new Composite (detailGroup,SWT.NONE);
		
		//update detail group header
		if (getMode() == OVAL_ONLY){
			detailGroup.setText("Detail - Oval");
		}else if(getMode() == ROAD_ONLY){
			detailGroup.setText("Detail - Road");
		}else{
			detailGroup.setText("Detail - Combined Road + Oval");
		}

		GridData gd_rivalComp = new GridData();
		gd_rivalComp.verticalAlignment = SWT.TOP;
		gd_rivalComp.grabExcessHorizontalSpace = true;
		gd_rivalComp.horizontalAlignment = SWT.CENTER;
		rivalComp.setLayoutData(gd_rivalComp);

		// Each row has four cells: caption, the user's value, a dash, the rival's value; empty
		// labels fill the unused cells.
		GridLayout gl_twoCols = new GridLayout(); //table for all labels
		gl_twoCols.numColumns = 4;
		rivalComp.setLayout(gl_twoCols);



		// Empty cell above the caption column.
		new Label(rivalComp,SWT.NONE);
		final Label myName = new Label(rivalComp,SWT.NONE); //your name
		myName.setFont(SWTResourceManager.getFont("Tahoma", 8, SWT.BOLD));
		myName.setForeground(SWTResourceManager.getColor(SWT.COLOR_BLACK));
		GridData gd_myName = new GridData(SWT.RIGHT,SWT.CENTER,false,false);
		gd_myName.widthHint = 150;
		myName.setLayoutData(gd_myName);
		myName.setAlignment(SWT.RIGHT);
		myName.setText(mainRival.getDisplayName());

		new Label(rivalComp,SWT.NONE);

		final Label rivalName = new Label(rivalComp,SWT.NONE);
		rivalName.setFont(SWTResourceManager.getFont("Tahoma", 8, SWT.BOLD));
		rivalName.setForeground(SWTResourceManager.getColor(SWT.COLOR_BLACK));
		GridData gd_rivalName = new GridData(SWT.LEFT,SWT.CENTER,false,false,1,1);
		gd_rivalName.widthHint = 150;
		rivalName.setLayoutData(gd_rivalName);

		// The rival's name is highlighted by list membership: in both lists purple, friends only
		// green, studied only light blue, matched by the custId string.
		rivalName.setText(rival.getDisplayName());

		//highlight friends & studied
		if (friends.indexOf(rival.getCustId()) >= 0 && studied.indexOf(rival.getCustId()) >= 0){ //filterToFriendsAndStudied
			rivalName.setBackground(SWTResourceManager.getColor(233,205,255)); //purple == friends & studied
		}else if (friends.indexOf(rival.getCustId()) >= 0){//filterToFriends
			rivalName.setBackground(SWTResourceManager.getColor(195,255,196)); //green == friends
		}else if (studied.indexOf(rival.getCustId()) >= 0){//filterToStudied
			rivalName.setBackground(SWTResourceManager.getColor(199,237,255)); //light blue == studied
		}
		
		
		

		Label avgUpperLabel = new Label(rivalComp,SWT.NONE); //avg iRating label
		avgUpperLabel.setLayoutData(new GridData(SWT.RIGHT,SWT.CENTER,false,false));
		Label mainRoadIrLabel = new Label(rivalComp,SWT.NONE);
		mainRoadIrLabel.setLayoutData(new GridData(SWT.RIGHT,SWT.CENTER,false,false));
		mainRoadIrLabel.setText(mainRoadIr + "");
		Label lIRLabel = new Label(rivalComp,SWT.NONE); //iRating -- label
		lIRLabel.setLayoutData(new GridData(SWT.CENTER,SWT.CENTER,false,false));
		lIRLabel.setText(" - ");
		Label rivalRoadIrLabel = new Label(rivalComp,SWT.NONE);
		// The value rows below colour the better side dark green and the other dark red and leave
		// ties uncoloured: higher is better for iRating, head-to-head wins, points, race wins, top
		// 5s, fast laps and qualifying, lower for average start, finish and incidents.
		rivalRoadIrLabel.setText(rivalRoadIr + "");

		if (getMode() == COMBINED){
			avgUpperLabel.setText("Combined iRating");
			mainRoadIrLabel.setToolTipText("iRating"); //tooltip
			rivalRoadIrLabel.setToolTipText("iRating"); //tooltip
		}else if(getMode() == OVAL_ONLY){
			avgUpperLabel.setText("Oval iRating");
			mainRoadIrLabel.setToolTipText("iRating"); //tooltip
			rivalRoadIrLabel.setToolTipText("iRating"); //tooltip
		}else{
			avgUpperLabel.setText("Road iRating");
			mainRoadIrLabel.setToolTipText("iRating"); //tooltip
			rivalRoadIrLabel.setToolTipText("iRating"); //tooltip
		}

		//better value in dark green, worse in dark red
		if (mainRoadIr > rivalRoadIr){
			mainRoadIrLabel.setForeground(SWTResourceManager.getColor(SWT.COLOR_DARK_GREEN));
			rivalRoadIrLabel.setForeground(SWTResourceManager.getColor(SWT.COLOR_DARK_RED));
		}else if(rivalRoadIr > mainRoadIr){
			mainRoadIrLabel.setForeground(SWTResourceManager.getColor(SWT.COLOR_DARK_RED));
			rivalRoadIrLabel.setForeground(SWTResourceManager.getColor(SWT.COLOR_DARK_GREEN));
		}

		// In combined mode a zero on either of the rival's licences means the sum comes from one
		// licence only, so an asterisk is appended and explained in the footnote below.
		if (getMode() == COMBINED && (rival.getRoadLastIrating() == 0 || rival.getOvalLastIrating() == 0)){
			rivalRoadIrLabel.setText(rivalRoadIr + " *");
		}


		Label wdLabel = new Label(rivalComp,SWT.NONE); //race wins label
		wdLabel.setLayoutData(new GridData(SWT.RIGHT,SWT.CENTER,false,false));
		wdLabel.setText("Head To Head Wins");

		Label wLabel = new Label(rivalComp,SWT.NONE);
		wLabel.setToolTipText("Wins");
		wLabel.setLayoutData(new GridData(SWT.RIGHT,SWT.CENTER,false,false));
		wLabel.setText(Integer.toString(wins));

		lIRLabel = new Label(rivalComp,SWT.NONE); //- label
		lIRLabel.setLayoutData(new GridData(SWT.CENTER,SWT.CENTER,false,false));
		lIRLabel.setText(" - ");

		Label dLabel = new Label(rivalComp,SWT.NONE);
		dLabel.setToolTipText("Wins");
		dLabel.setText(Integer.toString(losses));

		// Equal wins and losses keep the default colour on both sides.
		if (wins > losses){
			wLabel.setForeground(SWTResourceManager.getColor(SWT.COLOR_DARK_GREEN));
			dLabel.setForeground(SWTResourceManager.getColor(SWT.COLOR_DARK_RED));
		}else if(losses > wins){
			wLabel.setForeground(SWTResourceManager.getColor(SWT.COLOR_DARK_RED));
			dLabel.setForeground(SWTResourceManager.getColor(SWT.COLOR_DARK_GREEN));
		}

		Label temp = new Label(rivalComp,SWT.NONE); //starts
		temp.setLayoutData(new GridData(SWT.RIGHT,SWT.CENTER,false,false));
		temp.setText("Avg Start");

		Label mainRoadAvgStartLabel = new Label(rivalComp,SWT.NONE);
		mainRoadAvgStartLabel.setToolTipText("Avg Start");
		mainRoadAvgStartLabel.setLayoutData(new GridData(SWT.RIGHT,SWT.CENTER,false,false,1,1));
		mainRoadAvgStartLabel.setText(df.format(mainRoadAvgStart));

		lIRLabel = new Label(rivalComp,SWT.NONE); //iRating -- label
		lIRLabel.setLayoutData(new GridData(SWT.CENTER,SWT.CENTER,false,false));
		lIRLabel.setText(" - ");

		Label rivalRoadAvgStartLabel = new Label(rivalComp,SWT.NONE);
		rivalRoadAvgStartLabel.setToolTipText("Avg Start");
		rivalRoadAvgStartLabel.setText(df.format(rivalRoadAvgStart));

		// A lower average starting position is better.
		if (mainRoadAvgStart < rivalRoadAvgStart){ 
			mainRoadAvgStartLabel.setForeground(SWTResourceManager.getColor(SWT.COLOR_DARK_GREEN));
			rivalRoadAvgStartLabel.setForeground(SWTResourceManager.getColor(SWT.COLOR_DARK_RED));
		}else if(mainRoadAvgStart > rivalRoadAvgStart){
			mainRoadAvgStartLabel.setForeground(SWTResourceManager.getColor(SWT.COLOR_DARK_RED));
			rivalRoadAvgStartLabel.setForeground(SWTResourceManager.getColor(SWT.COLOR_DARK_GREEN));
		}

		temp = new Label(rivalComp,SWT.NONE); 
		temp.setLayoutData(new GridData(SWT.RIGHT,SWT.CENTER,false,false));
		temp.setText("Avg Finish");

		Label mainRoadAvgFinishLabel = new Label(rivalComp,SWT.NONE);
		mainRoadAvgFinishLabel.setToolTipText("Avg Finish");
		mainRoadAvgFinishLabel.setLayoutData(new GridData(SWT.RIGHT,SWT.CENTER,false,false,1,1));
		mainRoadAvgFinishLabel.setText(df.format(mainRoadAvgFinish));

		lIRLabel = new Label(rivalComp,SWT.NONE); //iRating -- label
		lIRLabel.setLayoutData(new GridData(SWT.CENTER,SWT.CENTER,false,false));
		lIRLabel.setText(" - ");

		Label rivalRoadAvgFinishLabel = new Label(rivalComp,SWT.NONE);
		rivalRoadAvgFinishLabel.setToolTipText("Avg Finish");
		rivalRoadAvgFinishLabel.setText(df.format(rivalRoadAvgFinish));

		if (mainRoadAvgFinish < rivalRoadAvgFinish){ 
			mainRoadAvgFinishLabel.setForeground(SWTResourceManager.getColor(SWT.COLOR_DARK_GREEN));
			rivalRoadAvgFinishLabel.setForeground(SWTResourceManager.getColor(SWT.COLOR_DARK_RED));
		}else if(mainRoadAvgFinish > rivalRoadAvgFinish){
			mainRoadAvgFinishLabel.setForeground(SWTResourceManager.getColor(SWT.COLOR_DARK_RED));
			rivalRoadAvgFinishLabel.setForeground(SWTResourceManager.getColor(SWT.COLOR_DARK_GREEN));
		}

		temp = new Label(rivalComp,SWT.NONE); 
		temp.setLayoutData(new GridData(SWT.RIGHT,SWT.CENTER,false,false));
		temp.setText("Avg Points");

		Label mainRoadAvgPtsLabel = new Label(rivalComp,SWT.NONE);
		mainRoadAvgPtsLabel.setToolTipText("Avg Points");
		mainRoadAvgPtsLabel.setLayoutData(new GridData(SWT.RIGHT,SWT.CENTER,false,false,1,1));
		mainRoadAvgPtsLabel.setText(df.format(mainRoadAvgPts));

		lIRLabel = new Label(rivalComp,SWT.NONE); //iRating -- label
		lIRLabel.setLayoutData(new GridData(SWT.CENTER,SWT.CENTER,false,false));
		lIRLabel.setText(" - ");

		Label rivalRoadAvgPtsLabel = new Label(rivalComp,SWT.NONE);
		rivalRoadAvgPtsLabel.setToolTipText("Avg Points");
		rivalRoadAvgPtsLabel.setText(df.format(rivalRoadAvgPts));

		// Higher average points are better.
		if (mainRoadAvgPts > rivalRoadAvgPts){ 
			mainRoadAvgPtsLabel.setForeground(SWTResourceManager.getColor(SWT.COLOR_DARK_GREEN));
			rivalRoadAvgPtsLabel.setForeground(SWTResourceManager.getColor(SWT.COLOR_DARK_RED));
		}else if(mainRoadAvgPts < rivalRoadAvgPts){
			mainRoadAvgPtsLabel.setForeground(SWTResourceManager.getColor(SWT.COLOR_DARK_RED));
			rivalRoadAvgPtsLabel.setForeground(SWTResourceManager.getColor(SWT.COLOR_DARK_GREEN));
		}

		temp = new Label(rivalComp,SWT.NONE); 
		temp.setLayoutData(new GridData(SWT.RIGHT,SWT.CENTER,false,false));
		temp.setText("Avg Inc/Race");

		Label mainRoadAvgIncLabel = new Label(rivalComp,SWT.NONE);
		mainRoadAvgIncLabel.setToolTipText("Avg Inc/Race");
		mainRoadAvgIncLabel.setLayoutData(new GridData(SWT.RIGHT,SWT.CENTER,false,false,1,1));
		mainRoadAvgIncLabel.setText(df.format(mainRoadAvgInc));

		lIRLabel = new Label(rivalComp,SWT.NONE); //iRating -- label
		lIRLabel.setLayoutData(new GridData(SWT.CENTER,SWT.CENTER,false,false));
		lIRLabel.setText(" - ");

		Label rivalRoadAvgIncLabel = new Label(rivalComp,SWT.NONE);
		rivalRoadAvgIncLabel.setToolTipText("Avg Inc/Race");
		rivalRoadAvgIncLabel.setText(df.format(rivalRoadAvgInc));

		// Fewer incidents per race are better.
		if (mainRoadAvgInc < rivalRoadAvgInc){ 
			mainRoadAvgIncLabel.setForeground(SWTResourceManager.getColor(SWT.COLOR_DARK_GREEN));
			rivalRoadAvgIncLabel.setForeground(SWTResourceManager.getColor(SWT.COLOR_DARK_RED));
		}else if(mainRoadAvgInc > rivalRoadAvgInc){
			mainRoadAvgIncLabel.setForeground(SWTResourceManager.getColor(SWT.COLOR_DARK_RED));
			rivalRoadAvgIncLabel.setForeground(SWTResourceManager.getColor(SWT.COLOR_DARK_GREEN));
		}

		temp = new Label(rivalComp,SWT.NONE); 
		temp.setLayoutData(new GridData(SWT.RIGHT,SWT.CENTER,false,false));
		temp.setText("Race Wins");

		Label mainRoadFirstsLabel = new Label(rivalComp,SWT.NONE);
		mainRoadFirstsLabel.setToolTipText("Race Wins");
		mainRoadFirstsLabel.setLayoutData(new GridData(SWT.RIGHT,SWT.CENTER,false,false,1,1));
		mainRoadFirstsLabel.setText(Integer.toString(mainRoadFirsts));

		lIRLabel = new Label(rivalComp,SWT.NONE); //iRating -- label
		lIRLabel.setLayoutData(new GridData(SWT.CENTER,SWT.CENTER,false,false));
		lIRLabel.setText(" - ");

		Label rivalRoadFirstsLabel = new Label(rivalComp,SWT.NONE);
		rivalRoadFirstsLabel.setToolTipText("Race Wins");
		rivalRoadFirstsLabel.setText(Integer.toString(rivalRoadFirsts));

		if (mainRoadFirsts > rivalRoadFirsts){ 
			mainRoadFirstsLabel.setForeground(SWTResourceManager.getColor(SWT.COLOR_DARK_GREEN));
			rivalRoadFirstsLabel.setForeground(SWTResourceManager.getColor(SWT.COLOR_DARK_RED));
		}else if(mainRoadFirsts < rivalRoadFirsts){
			mainRoadFirstsLabel.setForeground(SWTResourceManager.getColor(SWT.COLOR_DARK_RED));
			rivalRoadFirstsLabel.setForeground(SWTResourceManager.getColor(SWT.COLOR_DARK_GREEN));
		}

		temp = new Label(rivalComp,SWT.NONE); 
		temp.setLayoutData(new GridData(SWT.RIGHT,SWT.CENTER,false,false));
		temp.setText("Top 5s");

		Label mainRoadTop5Label = new Label(rivalComp,SWT.NONE);
		mainRoadTop5Label.setToolTipText("Top 5s");
		mainRoadTop5Label.setLayoutData(new GridData(SWT.RIGHT,SWT.CENTER,false,false,1,1));
		mainRoadTop5Label.setText(Integer.toString(mainRoadTop5));

		lIRLabel = new Label(rivalComp,SWT.NONE); //iRating -- label
		lIRLabel.setLayoutData(new GridData(SWT.CENTER,SWT.CENTER,false,false));
		lIRLabel.setText(" - ");

		Label rivalRoadTop5Label = new Label(rivalComp,SWT.NONE);
		rivalRoadTop5Label.setToolTipText("Top 5s");
		rivalRoadTop5Label.setText(Integer.toString(rivalRoadTop5));

		if (mainRoadTop5 > rivalRoadTop5){ 
			mainRoadTop5Label.setForeground(SWTResourceManager.getColor(SWT.COLOR_DARK_GREEN));
			rivalRoadTop5Label.setForeground(SWTResourceManager.getColor(SWT.COLOR_DARK_RED));
		}else if (mainRoadTop5 < rivalRoadTop5){
			mainRoadTop5Label.setForeground(SWTResourceManager.getColor(SWT.COLOR_DARK_RED));
			rivalRoadTop5Label.setForeground(SWTResourceManager.getColor(SWT.COLOR_DARK_GREEN));
		}

		temp = new Label(rivalComp,SWT.NONE); 
		temp.setLayoutData(new GridData(SWT.RIGHT,SWT.CENTER,false,false));
		temp.setText("Faster Race Lap");

		Label mainFastLapsLabel = new Label(rivalComp,SWT.NONE);
		mainFastLapsLabel.setToolTipText("Fastest Race Lap");
		mainFastLapsLabel.setLayoutData(new GridData(SWT.RIGHT,SWT.CENTER,false,false,1,1));
		mainFastLapsLabel.setText(Integer.toString(mainFastLaps));

		lIRLabel = new Label(rivalComp,SWT.NONE); //iRating -- label
		lIRLabel.setLayoutData(new GridData(SWT.CENTER,SWT.CENTER,false,false));
		lIRLabel.setText(" - ");

		Label rivalFastLapsLabel = new Label(rivalComp,SWT.NONE);
		rivalFastLapsLabel.setToolTipText("Fastest Race Lap");
		rivalFastLapsLabel.setText(Integer.toString(rivalFastLaps));

		if (mainFastLaps > rivalFastLaps){ 
			mainFastLapsLabel.setForeground(SWTResourceManager.getColor(SWT.COLOR_DARK_GREEN));
			rivalFastLapsLabel.setForeground(SWTResourceManager.getColor(SWT.COLOR_DARK_RED));
		}else if(mainFastLaps < rivalFastLaps){
			mainFastLapsLabel.setForeground(SWTResourceManager.getColor(SWT.COLOR_DARK_RED));
			rivalFastLapsLabel.setForeground(SWTResourceManager.getColor(SWT.COLOR_DARK_GREEN));
		}

		Label temp2 = new Label(rivalComp,SWT.NONE); 
		temp2.setLayoutData(new GridData(SWT.RIGHT,SWT.CENTER,false,false));
		temp2.setText("Qualifying Wins");

		// getOutqualified() fills the left number column under the user's name and the remainder
		// of battles fills the right column.
		Label rivalOutqualifiedLabel = new Label(rivalComp,SWT.NONE);
		rivalOutqualifiedLabel.setToolTipText("Qualifying Wins");
		rivalOutqualifiedLabel.setLayoutData(new GridData(SWT.RIGHT,SWT.CENTER,false,false,1,1));
		rivalOutqualifiedLabel.setText(Integer.toString(rivalOutqualified));

		lIRLabel = new Label(rivalComp,SWT.NONE); //iRating -- label
		lIRLabel.setLayoutData(new GridData(SWT.CENTER,SWT.CENTER,false,false));
		lIRLabel.setText(" - ");

		Label mainOutqualifiedLabel = new Label(rivalComp,SWT.NONE);
		mainOutqualifiedLabel.setToolTipText("Qualifying Wins");
		mainOutqualifiedLabel.setText(Integer.toString(mainOutqualified));

		if (rivalOutqualified > mainOutqualified){ 
			rivalOutqualifiedLabel.setForeground(SWTResourceManager.getColor(SWT.COLOR_DARK_GREEN));
			mainOutqualifiedLabel.setForeground(SWTResourceManager.getColor(SWT.COLOR_DARK_RED));
		}else if(rivalOutqualified < mainOutqualified){
			rivalOutqualifiedLabel.setForeground(SWTResourceManager.getColor(SWT.COLOR_DARK_RED));
			mainOutqualifiedLabel.setForeground(SWTResourceManager.getColor(SWT.COLOR_DARK_GREEN));
		}
		
		// Three spacer labels push the footnote into the fourth column, beneath the rival's
		// values.
		new Label(rivalComp,SWT.NONE);
		
		new Label(rivalComp,SWT.NONE);

		new Label(rivalComp,SWT.NONE);

		Label asteriskLabel = new Label(rivalComp,SWT.NONE); //asterisk

		asteriskLabel.setFont(SWTResourceManager.getFont("Segoe UI", 7, SWT.ITALIC));

		// The footnote is set only in combined mode when a licence iRating is zero; in other modes
		// it is explicitly blank.
		if (getMode() == COMBINED){
			if (rival.getRoadLastIrating() == 0 || rival.getOvalLastIrating() == 0){
				asteriskLabel.setText("* iRating from one licence only");
			}
		} else{
			asteriskLabel.setText("");
		}


		Label profileLabel = new Label(rivalComp,SWT.NONE);
		profileLabel.setText("View iRacing.com profile");

		Button myProfile = new Button(rivalComp,SWT.NONE); //my profile button
		myProfile.setLayoutData(new GridData(SWT.RIGHT,SWT.CENTER,false,false,1,1));
		myProfile.setText("View Profile");
		myProfile.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){
				// Opens the user's career page in the default browser, with the host prefix taken
				// from SettingsLoader.getEnv() and the customer id from the settings.
				Program.launch("http://" + SettingsLoader.getEnv() + ".iracing.com/membersite/member/CareerStats.do?custid=" + SettingsLoader.getCustId());
			}
		});

		new Label(rivalComp,SWT.NONE);

		Button theirProfile = new Button(rivalComp,SWT.NONE); //their profile button
		theirProfile.setText("View Profile");
		theirProfile.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){
				// Same page for the rival, keyed by the rival's custId.
				Program.launch("http://" + SettingsLoader.getEnv() + ".iracing.com/membersite/member/CareerStats.do?custid=" + rival.getCustId());
			}
		});
		// Rebuilding the race tree here keeps both panes on the same rival and mode.
		refreshPreviousRaces(rival);
		// layout(true) is needed because controls were disposed and added after the group was last
		// laid out.
		detailGroup.layout(true);

	}

	/**
	 * Initial empty tree with the three columns; refreshPreviousRaces disposes it and builds a
	 * taller one once a rival is chosen.
	 */
	public void drawPreviousRaces(){
		tree = new Tree(previousRacesGroup, SWT.BORDER | SWT.FULL_SELECTION);
		tree.setLinesVisible(true);
		GridData gd_tree = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
		gd_tree.heightHint = 180;
		tree.setLayoutData(gd_tree);
		
		tree.setHeaderVisible(true);
		
		TreeColumn tblclmnCarEventDate = new TreeColumn(tree, SWT.LEFT);
		tblclmnCarEventDate.setText("Car / Event Date");
		tblclmnCarEventDate.setWidth(260);
		
		TreeColumn tblclmnMyFinish = new TreeColumn(tree, SWT.CENTER);
		tblclmnMyFinish.setText("My Finish");
		tblclmnMyFinish.setWidth(75);
		
		TreeColumn tblclmnTheirFinish = new TreeColumn(tree, SWT.CENTER);
		tblclmnTheirFinish.setText("Their Finish");
		tblclmnTheirFinish.setWidth(75);
	}

	/**
	 * Replaces the tree with one bold row per car and a child row per race under it, showing the
	 * date and both finishing positions and coloured by who finished ahead. Every row is expanded,
	 * and both the group title and tree follow the current mode.
	 */
	public static void refreshPreviousRaces(Rival rival){
		if (tree != null && !tree.isDisposed()) tree.dispose();
		if (prevInstructions != null && !prevInstructions.isDisposed()) prevInstructions.dispose();
	
		//update previous races group header
		if (getMode() == OVAL_ONLY){
			previousRacesGroup.setText("Previous Races - Oval");
		}else if(getMode() == ROAD_ONLY){
			previousRacesGroup.setText("Previous Races - Road");
		}else{
			previousRacesGroup.setText("Previous Races - Combined Road + Oval");
		}
		
		tree = new Tree(previousRacesGroup, SWT.BORDER | SWT.FULL_SELECTION);
		tree.setLinesVisible(true);
		GridData gd_tree = new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1);
		gd_tree.heightHint = 250;
		tree.setLayoutData(gd_tree);
		
		tree.setHeaderVisible(true);
		
		TreeColumn tblclmnCarEventDate = new TreeColumn(tree, SWT.LEFT);
		tblclmnCarEventDate.setText("Car / Event Date");
		tblclmnCarEventDate.setWidth(260);
		
		TreeColumn tblclmnMyFinish = new TreeColumn(tree, SWT.CENTER);
		tblclmnMyFinish.setText("My Finish");
		tblclmnMyFinish.setWidth(75);
		
		TreeColumn tblclmnTheirFinish = new TreeColumn(tree, SWT.CENTER);
		tblclmnTheirFinish.setText("Their Finish");
		tblclmnTheirFinish.setWidth(75);
		
		
		// custId is a numeric string; parseInt turns it into the int that getPreviousRaces takes.
		List<String[]> previousRaces = qe.getPreviousRaces(Integer.parseInt(rival.getCustId()));
		
		//each race: [0] subsession, [1] event date, [2] car, [3] my finish, [4] their finish
		for (Iterator<String[]> it = previousRaces.iterator(); it.hasNext();){
			// Tracks whether this race found an existing car row; if not, a new car row is made
			// below.
			boolean added = false;
			String[] raceArray = it.next();
			//add to the tree
			TreeItem[] carsArray = tree.getItems();
			// Each race scans the car rows built so far for its car name.
			TreeItem currentCar;
			for (int i = 0; i < carsArray.length; i++){
				currentCar = carsArray[i];
				
				// Car rows read "name (n races)", so cutting one character before the "(" also
				// drops the space; e.g. "Car A (2 races)" has "(" at index 6 and yields "Car A".
				int spaceIndex = currentCar.getText().indexOf("(");
				String carName = currentCar.getText().substring(0, spaceIndex -1);
				if (carName.equals(raceArray[2])){
					added = true;
					TreeItem raceSubItem = new TreeItem (currentCar,SWT.NONE);
					// The subsession id rides on the row as data so the selection and double-click
					// handlers can read it back.
					raceSubItem.setData("subsession",raceArray[0]);
					raceSubItem.setText(new String[]{raceArray[1], formatFinish(raceArray[3]), formatFinish(raceArray[4])});
					// A lower finishing position is ahead: green when the user finished ahead, red
					// otherwise, ties included.
					if (Integer.parseInt(raceArray[3]) < Integer.parseInt(raceArray[4])){
						raceSubItem.setForeground(SWTResourceManager.getColor(SWT.COLOR_DARK_GREEN));
					} else {
						raceSubItem.setForeground(SWTResourceManager.getColor(SWT.COLOR_DARK_RED));
					}
					// getItemCount already includes the row just added, so the label stays
					// current; e.g. a second race turns "(1 race)" into "(2 races)".
					currentCar.setText(raceArray[2] + " (" + currentCar.getItemCount() + " races)");
					raceSubItem.setExpanded(true);
				} //if
			} //for
			// No car row matched, so a new one is started with this race as its first child.
			if (!added){
				//not found so lets go ahead and add
				TreeItem carItem = new TreeItem(tree,SWT.NONE);
				carItem.setFont(SWTResourceManager.getFont("Segoe UI", 8, SWT.BOLD));
				carItem.setText( raceArray[2] + " (1 race)");
				TreeItem raceSubItem = new TreeItem (carItem,SWT.NONE);
				raceSubItem.setData("subsession",raceArray[0]);
				raceSubItem.setText(new String[]{raceArray[1], formatFinish(raceArray[3]), formatFinish(raceArray[4])});
				if (Integer.parseInt(raceArray[3]) < Integer.parseInt(raceArray[4])){
					raceSubItem.setForeground(SWTResourceManager.getColor(SWT.COLOR_DARK_GREEN));
				} else {
					raceSubItem.setForeground(SWTResourceManager.getColor(SWT.COLOR_DARK_RED));
				}
				carItem.setExpanded(true);
			} //if !added
		} //for - iterator
		
		// Selecting a race row copies its subsession id into the subsession search box, ready for
		// that box's Search button.
		tree.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){
				TreeItem[] selected = tree.getSelection();
				subsessionSearchBox.setText(selected[0].getData("subsession") + "");
			}
		});
		
		tree.addMouseListener(new MouseListener(){

			@Override
			public void mouseDoubleClick(MouseEvent me) {
				// A double click with nothing selected does nothing; a race row opens that event's
				// results page in the browser for the current customer.
				TreeItem[] selected = tree.getSelection();
				if (selected.length == 0) return;
				try{
					int subsession = Integer.parseInt(selected[0].getData("subsession") + "");
					logger.debug("double clicked on " + subsession); 
					Program.launch("http://" + SettingsLoader.getEnv() + ".iracing.com/membersite/member/EventResult.do?&subsessionid=" + subsession + "&custid=" + SettingsLoader.getCustId());	
				}catch(NumberFormatException nfe){
					//car rows carry no subsession
				}
			}

			@Override
			public void mouseDown(MouseEvent arg0) {
			}

			@Override
			public void mouseUp(MouseEvent arg0) {
			}

		});
		previousRacesGroup.layout(true);
	}

	/**
	 * Adds an English ordinal suffix chosen by the last digit: 1 gives "1st", 2 "2nd", 3 "3rd", 22
	 * "22nd", 4 "4th". Text that does not parse is logged and yields null.
	 */
	public static String formatFinish(String position){
		try{
			String ending = "th";
			int pos = Integer.parseInt(position);
			// 11 to 20 always take "th": 12 would otherwise get "nd" from its last digit, so 12
			// gives "12th".
			if (!(pos > 10 && pos < 21)){
				switch(pos % 10){
				case 1:
					ending = "st";
					break;
				case 2:
					ending = "nd";
					break;
				case 3:
					ending = "rd";
					break;
				}
			}
			return position + ending;
		}catch (NumberFormatException nfe){
			logger.error("error attempting to parse " + position,nfe);
			return null;
		}
	}


	/*
	 * Table and related control listeners
	 */


	public static void drawTable(){
		// Creates the leaderboard with ten sortable columns whose database names are handed to
		// QueryEngine through setOrderCol, marked at the start as sorted by wins descending.
		table = new Table(scrolledComposite,SWT.BORDER | SWT.FULL_SELECTION);

		//selecting a row shows that rival in the detail group
		table.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){
				RivalTableItem rti = (RivalTableItem)e.item;
				if (rti.getCustId() != 0){ //the "No Rivals Returned" row has no custid
					refreshRivalDetail(qe.getRival(rti.getCustId()));
				}
			}
		});

		scrolledComposite.setContent(table);
		table.setLayoutData(gd_table);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);

		// Column order must match the ten-value array refreshTable writes into each row.
		final RivalTableColumn nameCol = new RivalTableColumn(table,SWT.NONE); //displayname
		nameCol.setDBColName("DISPLAYNAME");
		nameCol.setWidth(160);
		nameCol.setText("Name");

		final RivalTableColumn racesCol = new RivalTableColumn(table,SWT.CENTER); //battles
		racesCol.setDBColName("RACES");
		racesCol.setWidth(60);
		racesCol.setText("Races");

		final RivalTableColumn winsCol = new RivalTableColumn(table,SWT.CENTER); //wins
		winsCol.setDBColName("WINS");
		winsCol.setWidth(60);
		winsCol.setText("Wins");

		final RivalTableColumn lossesCol = new RivalTableColumn(table,SWT.CENTER); //losses
		lossesCol.setDBColName("LOSSES");
		lossesCol.setText("Losses");
		lossesCol.setWidth(60);

		final RivalTableColumn rivalAvgPtsCol = new RivalTableColumn(table,SWT.CENTER); //rivalavgpts
		rivalAvgPtsCol.setDBColName("AVG_PTS");
		rivalAvgPtsCol.setText("Avg Points");
		rivalAvgPtsCol.setWidth(90);


		final RivalTableColumn mainAvgPtsCol = new RivalTableColumn(table,SWT.CENTER); //myavgpts
		mainAvgPtsCol.setDBColName("MY_AVG_PTS");
		mainAvgPtsCol.setWidth(90);
		mainAvgPtsCol.setText("My Avg Points");

		final RivalTableColumn rivalAvgFinishCol = new RivalTableColumn(table,SWT.CENTER);
		rivalAvgFinishCol.setDBColName("AVG_FINISH");
		rivalAvgFinishCol.setText("Avg Finish");
		rivalAvgFinishCol.setWidth(90);

		final RivalTableColumn mainAvgFinishCol = new RivalTableColumn(table,SWT.CENTER);
		//sorts on SORT_FINISH rather than the signed difference shown in the cell
		mainAvgFinishCol.setDBColName("SORT_FINISH");
		mainAvgFinishCol.setText("My Avg Finish");
		mainAvgFinishCol.setWidth(90);

		final RivalTableColumn rivalAvgIncCol = new RivalTableColumn(table,SWT.CENTER); //rivalavgInc
		rivalAvgIncCol.setDBColName("AVG_INC");
		rivalAvgIncCol.setWidth(90);
		rivalAvgIncCol.setText("Avg Inc");

		final RivalTableColumn mainAvgIncCol = new RivalTableColumn(table,SWT.CENTER); //myavgInc
		mainAvgIncCol.setDBColName("MY_AVG_INC");
		mainAvgIncCol.setWidth(90);
		mainAvgIncCol.setText("My Avg Inc");


		// Clicking the current sort column flips its direction; clicking another column starts it
		// descending. E.g. with Wins sorted down, the next click on Wins sorts up, while a click
		// on Races sorts Races down. The query then reruns on a worker thread with the table and
		// Search button disabled until the posted UI step rebuilds the rows.
		Listener sortListener = new Listener(){
			public void handleEvent(Event e){

				shell.setCursor(cursorBusy);
				refreshTableButton.setEnabled(false);
				RivalTableColumn clickedCol = (RivalTableColumn)e.widget;
				RivalTableColumn currentCol = (RivalTableColumn)table.getSortColumn();
				if (currentCol == clickedCol){
					if (table.getSortDirection() == SWT.UP){
						table.setSortDirection(SWT.DOWN);
						qe.setOrderDir(QueryEngine.DESCENDING);
					}else{
						table.setSortDirection(SWT.UP);
						qe.setOrderDir(QueryEngine.ASCENDING);
					}
				} else{
					table.setSortDirection(SWT.DOWN);
					qe.setOrderDir(QueryEngine.DESCENDING);
				}
				table.setSortColumn(clickedCol);
				qe.setOrderCol(clickedCol);
				table.setEnabled(false);
				new Thread(new Runnable(){ //thread process query
					public void run(){
						tableRivalData = qe.executeQuery();
						shell.getDisplay().asyncExec(new Runnable(){ //swtpaint thread
							public void run(){
								table.setEnabled(true);
								refreshTable();
								shell.setCursor(cursorNormal);
								refreshTableButton.setEnabled(true);
							}
						});
					} //run
				}).start(); //thread initialise
			}
		};

		nameCol.addListener(SWT.Selection, sortListener);
		racesCol.addListener(SWT.Selection, sortListener);
		winsCol.addListener(SWT.Selection, sortListener);
		lossesCol.addListener(SWT.Selection, sortListener);
		rivalAvgPtsCol.addListener(SWT.Selection, sortListener);
		mainAvgPtsCol.addListener(SWT.Selection, sortListener);
		rivalAvgFinishCol.addListener(SWT.Selection, sortListener);
		mainAvgFinishCol.addListener(SWT.Selection, sortListener);
		rivalAvgIncCol.addListener(SWT.Selection, sortListener);
		mainAvgIncCol.addListener(SWT.Selection, sortListener);


		// The header shows wins descending at start, matching the descending order the sort
		// listener uses for a newly chosen column.
		table.setSortColumn(winsCol);
		table.setSortDirection(SWT.DOWN); //biggest at top

	}

	/**
	 * Redraws the rows from tableRivalData without rerunning any query, so it shows whatever the
	 * last leaderboard query or subsession lookup stored there.
	 */
	public static void refreshTable(){
		if (table == null){
			drawTable();
		}
		// Painting is suspended while rows are disposed and rebuilt, and resumed at the end.
		table.setRedraw(false);

		//remove existing rows
		TableItem[] items = table.getItems();
		for (int i = 0; i < items.length; i++){
			items[i].dispose();
		}

		//update header
		if (getMode() == OVAL_ONLY){
			// The group title follows the mode in force when the table is redrawn.
			leaderboardGroup.setText("Leaderboard - Oval");
		}else if(getMode() == ROAD_ONLY){
			leaderboardGroup.setText("Leaderboard - Road");
		}else{
			leaderboardGroup.setText("Leaderboard - Combined Road + Oval");
		}

		Iterator<Rival> i = tableRivalData.iterator();
		boolean oddRow = false;
		// "#.#" keeps one decimal; e.g. 4.25 shows 4.2 under DecimalFormat's default half-even
		// rounding.
		DecimalFormat df = new DecimalFormat("#.#");
		// An empty result gets one placeholder row whose custId stays 0, which the table's
		// selection listener skips.
		if (tableRivalData.size() == 0){
			new RivalTableItem(table,SWT.NONE).setText("No Rivals Returned");
		}

		while (i.hasNext()){
			Rival r = i.next();
			String name = r.getDisplayName();
			RivalTableItem rti = new RivalTableItem(table,SWT.NONE);
			rti.setCustId(Integer.parseInt(r.getCustId()));
			String attempts = r.getBattles() + "";
			String wins = r.getWins() + "";
			String losses = r.getLosses() + "";
			String avgPts = df.format(r.getAvgPts());
			String myAvgPts = df.format(r.getMyAvgPts()); 
			Double avgFinish = r.getAvgFinish();
			// The My Avg Finish cell shows the user's average minus the rival's, with a plus sign
			// for zero or above; e.g. 6.0 against 8.5 shows -2.5 and 9.0 against 7.0 shows +2.
			Double difference = r.getMyAvgFinish() - avgFinish;
			String differenceString = df.format(difference);
			if (difference >= 0) differenceString = "+" + differenceString; 
			String avgInc = df.format(r.getAvgInc());
			String myAvgInc = df.format(r.getMyAvgInc());
			// Rows alternate white and light grey; the friends and studied colours below override
			// this.
			if (oddRow){
				rti.setBackground(SWTResourceManager.getColor(245,245,245));
				oddRow = false;
			}else{
				rti.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
				oddRow = true;
			}

			// The ten values in the column order set up by drawTable.
			rti.setText(new String[]{name,attempts,wins,losses,avgPts, myAvgPts, df.format(avgFinish), differenceString, avgInc, myAvgInc});
			if (friends.indexOf(r.getCustId()) >= 0 && studied.indexOf(r.getCustId()) >= 0){ //filterToFriendsAndStudied
				rti.setBackground(SWTResourceManager.getColor(233,205,255)); //purple - friends & studied
			}else if (friends.indexOf(r.getCustId()) >= 0){//filterToFriends
				rti.setBackground(SWTResourceManager.getColor(195,255,196)); //green
			}else if (studied.indexOf(r.getCustId()) >= 0){//filterToStudied
				rti.setBackground(SWTResourceManager.getColor(199,237,255)); //blue
			}
		}
		table.setRedraw(true);
	}

	/**
	 * This method retrieves the race data for the customer associated with the username
	 * and password
	 */
	static void performSync(){
		// Shows the progress bar, marks the sync as running and runs SyncData on its own thread.
		// Login and network failures are reported through syncExec; after those, and after a
		// normal finish, the final syncExec block saves or blanks the credentials, refreshes
		// stats, driver stats, the table and the name list, clears the running flag and unlocks
		// the UI.
		showSyncProgressBar();
		setSyncInProgress(true);
		if (!authenticated) displayLoginProgress("Logging into iRacing.com...");
		else displayLoginProgress("Checking for latest results");
		new Thread(new Runnable(){

			public void run(){
				SyncData sd = new SyncData();
				try {
					sd.performSync();
				} catch (LoginException e) {
					logger.error("unable to login",e);
					// A failed login clears the in-memory credentials, so the final step neither
					// saves nor reuses them.
					setUsername(null);
					setPassword(null);
					shell.getDisplay().syncExec(new Runnable(){
						public void run(){
							displayLoginFailed();
						}
					});
				}catch (IOException ioe){
					logger.error("IOException",ioe);
					shell.getDisplay().syncExec(new Runnable(){
						public void run(){
							MessageBox mb = new MessageBox(shell,SWT.ICON_ERROR);
							mb.setMessage("Synchronisation failed - unable to reach iRacing.com");
							mb.open();
						}
					});
				}
				// syncExec makes the sync thread wait until the table and controls are refreshed
				// on the UI thread.
				shell.getDisplay().syncExec(new Runnable(){
					public void run(){
						// Credentials are written only after an authenticated sync; without
						// rememberLogon blank values are stored, replacing any pair saved earlier.
						if (isAuthenticated()){ 
							if (isRememberLogon()){
								logger.debug("saving login information");
								UserDerbyDao.savePassword(getUsername(),getPassword());
							} else {
								UserDerbyDao.savePassword("","");
							}
						}
						displayDBStats();			
						qe.getDriverStats();

						logger.debug("sync complete");
						// Runs inside the UI-thread step, so the query and table rebuild complete
						// before the UI unlocks.
						tableRivalData = qe.executeQuery();
						qe.loadRivalNames();
						refreshTable();
						// The running flag is cleared before lockUI(false), because lockUI keeps
						// everything locked while the flag is set.
						setSyncInProgress(false);
						lockUI(false);
						syncBar.setVisible(false);
						// Resets the bar so the next sync starts from empty.
						syncBar.setMaximum(0);
						syncBar.setSelection(0);
						shell.setCursor(cursorNormal);

						// Opens the registration flow after a sync once a customer id is known and
						// the copy is still unregistered.
						if (!QueryEngine.isRegistered() && SettingsLoader.getCustId() != -1) new RegisterApp();
					}
				});
			}
		}).start();
	}

	/**
	 * Called from the sync thread through syncExec, so the modal dialog opens on the UI thread and
	 * the sync thread waits until it is dismissed.
	 */
	public static void displayLoginFailed(){
		MessageBox mb = new MessageBox(shell,SWT.ICON_ERROR);
		mb.setMessage("Login failed - check username / password");
		mb.setText("Login Failure");
		mb.open();
	}

	public static void displayDriverStats(){
		logger.debug("Driver Stats active? " + ds.isActive());
		// Opens the stats window only when one isn't already open.
		if (ds != null && !ds.isActive()) ds.launchWindow();
	}

	public void displayAboutRR(){
		// The about box lists the version string and the Java runtime name and version read from
		// system properties.
		String vendor = System.getProperty("java.runtime.name");
		String version = System.getProperty("java.runtime.version");
		MessageBox mb = new MessageBox(shell,SWT.ICON_INFORMATION);
		mb.setText("About Racing Rivals");
		mb.setMessage(
				SettingsLoader.getVersion() +
				"\n\n" +
				"developed by Jordan Pike" + "\n" + 
				"RacingRivals@rr-dev.example" + "\n" +
				"http://www.rr-dev.example/blog" + "\n\n" + 
				vendor + " " + version + "\n\n" + 
				"This version of Racing Rivals has been developed for the " +
				"2013 Season 3" +
				" build of the iRacing.com membersite.  Changes to the iRacing.com membersite may require an updated " +
				" build of Racing Rivals - check http://www.rr-dev.example/blog for details."
				);
		mb.open();
	}

	public void searchForRivalDetail(){
		// Numeric text is treated as a customer id and anything else as a display name. An id
		// lookup signals an unknown rival through the display name "skeleton rival", a name lookup
		// through null; both report "never raced" beside the search button.
		String searchSubject = searchBox.getText(); //the subject of the search, aka rivalName
		logger.debug("about to find details for rival : " + searchSubject);
		try{
			//assume it's the custid, it either is a number or it isn't
			int search = Integer.parseInt(searchSubject); //try parse the subject of search into custid
			Rival searchRival = qe.getRival(search); //Search by customer id
			if (searchRival.getDisplayName().equals("skeleton rival")){
				searchRivalNotFound.setText("never raced");
			}else{
				searchRivalNotFound.setText("");
				refreshRivalDetail(searchRival); //update the UI
			}

		}catch(NumberFormatException nfe){ //if it wasn't actually a number
			Rival searchRival = qe.getRival(searchSubject); //Search by rival name
			if (searchRival != null){
				searchRivalNotFound.setText(""); //clear any warnings
				refreshRivalDetail(searchRival); //update the UI
			} else{
				searchRivalNotFound.setText("never raced");
			}
		}
	}

	public static void setDisplayName(String displayName) {
		UI.displayName = displayName;
	}

	public static String getDisplayName() {
		return displayName;
	}

	/**
	 * purchase licence 
	 */
	private void registerApp(){
		new RegisterApp();
	}
	
	/**
	 * Expects purchaseMI to exist, which drawUI creates only for unregistered copies; afterwards
	 * the window title is refreshed from the updated version string.
	 */
	public static void removeNags(){
		purchaseMI.dispose();
		SettingsLoader.updateVersion();
		shell.setText(SettingsLoader.getVersion());	
	}

}
