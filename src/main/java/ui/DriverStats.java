/*
 * Builds an SWT window of the user's racing statistics from the shared query engine and runs its
 * event loop until the window is closed. The constructor sets up logging and fetches the query
 * engine; launchWindow then marks the window active and calls open. open builds the tabs, shows
 * the shell and blocks until the shell is disposed. All widgets live in static fields, so one set
 * of them is shared by every instance. The vehicle and track tabs each have filter combos whose
 * listeners query the engine again and refill their table through redrawTableData.
 */
package ui;

import com.swtdesigner.SWTResourceManager;

import db.QueryEngine;

import engine.SettingsLoader;

import entity.Rival;
import entity.Subsession;

import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

import ui.stats.AvgIncGraph;
import ui.stats.AvgPtsGraph;
import ui.stats.RivalGraph;

/**
 * GUI to display stats on all drivers and vehicles
 * Uses tabs and tables to display various stats
 * Shows break down on per vehicle and per track basis.
 * Tabs give access to the Avg Points and Avg Incidents/Race graphs
 */
public class DriverStats {

	/**
	 * Replaced by a new Shell on every createContents call. Disposing it, from the Close button or
	 * closeWindow, ends the event loop in open.
	 */
	protected static Shell shell;
	private static final Logger logger = Logger.getRootLogger();
	/**
	 * Assigned only by the constructor, so a DriverStats must be constructed before launchWindow
	 * or open; otherwise the first qe call in createContents throws a NullPointerException.
	 */
	private static QueryEngine qe;
	/**
	 * Set true by launchWindow before the window is built and false once open's event loop ends.
	 * Being static, it is shared by every instance.
	 */
	private static boolean isActive = false;
	//General stats
	private static Label avgPtsLabel;
	private static Label avgPtsData;
	private static Label avgIncLabel;
	private static Label avgIncData;
	private static Label safestDriverLabel;
	private static Label riskiestDriverLabel;
	private static Link safeDriverLink;
	private static Label riskiestDriverData;
	private static Link riskDriverLink;
	private static Label largestRoadWinLabel;
	private static Label largestOvalWinLabel;
	private static Label largestRoadScoreLabel;
	private static Label largestOvalScoreLabel;
	private static Label largestRoadWinData;
	private static Label largestOvalWinData;
	private static Label largestRoadScoreData;
	private static Label largestOvalScoreData;
	private static Link largestRoadWinResults;
	private static Link largestOvalWinResults;
	private static Link largestRoadScoreResults;
	private static Link largestOvalScoreResults;
	private static Label mostIncAvgLabel;
	private static Label leastIncLabel;
	private static Label mostIncLabel;
	private static Label mostIncAvgData;
	private static Link mostIncAvgResults;
	private static Link leastIncResults;
	private static Link mostIncResults;
	private static Label leastIncData;
	private static Label mostIncData;
	private static Label lblMinimumOf;
	private static Label closeRivalsLabel;
	private static Label closeData_1;
	private static Link closeLink_1;
	private static Button closeButton;
	//Vehicle and track stats
	private static Table vehicleTable;
	private static Table trackTable;
	private static TabFolder tabFolder;
	/**
	 * These column fields are assigned by both drawVehicleTab and drawTracksTab. After
	 * createContents, colRaces through colPoints refer to the track table's columns, while colCar
	 * and colTrack each keep their own table's column.
	 */
	private static TableColumn colCar;
	private static TableColumn colTrack;
	private static TableColumn colRaces;
	private static TableColumn colWins;
	private static TableColumn colWinPercentage;
	private static TableColumn colChange;
	private static TableColumn colChangePerRace;
	private static TableColumn colInc;
	private static TableColumn colPoints;
	private static RivalGraph rivalGraph;
	/**
	 * Indexed by the discipline combos' selection index: 0 is "Road & Oval", 1 is "Road", 2 is
	 * "Oval". The chosen string goes unchanged to the query engine's list and stats methods.
	 */
	private static final String[] TYPE = {"('R','O')", "('R')", "('O')"};
	/**
	 * vehicles and vehicleArray feed the track tab's vehicle filter. vehicleArray keeps "ALL" at
	 * index 0, so a combo index can be used directly as an array index.
	 */
	private static List<String> vehicles;
	private static String[] vehicleArray;
	private static Combo vehicleChoice;
	private static List<String[]> trackStats;
	private static List<String[]> vehicleStats;
	/**
	 * tracks and trackArray feed the vehicle tab's track filter. As with vehicleArray, "ALL" is
	 * inserted at index 0 so combo and array indexes line up.
	 */
	private static List<String> tracks;
	private static String[] trackArray;
	private static Combo trackChoice;

	/**
	 * Writes the shared static flag that both launchWindow and open change.
	 */
	private static void setActive(boolean active) {
		isActive = active;
	}

	/**
	 * An instance method that reads static state, so every instance reports the same value.
	 */
	public boolean isActive() {
		return isActive;
	}

	/**
	 * Configure logging and get a reference to the query engine.
	 */
	public DriverStats() {
		logger.debug("creating new DriverStats instance");
		// Clears any earlier log4j setup before applying the basic console setup, then the
		// properties file read from a path relative to the working directory; this happens again
		// on each construction.
		BasicConfigurator.resetConfiguration();
		BasicConfigurator.configure();
		PropertyConfigurator.configure("log4j/log4j.properties");
		logger.debug("DriverStats getting a reference to the QueryEngine");
		// Takes the query engine already held by UI rather than creating one.
		qe = UI.getQe();
	}

	/**
	 * Sets the active flag before calling open, so the flag stays true for as long as open blocks
	 * in its event loop.
	 */
	public static void launchWindow() {
		logger.debug("displaying Driver Stats window");
		logger.debug("Driver Stats going active");
		setActive(true);
		open();

	}

	/**
	 * Open the window.
	 */
	public static void open() {
		// Uses the shared default Display, so this window runs on the same UI thread as the rest
		// of the application.
		Display display = Display.getDefault();

		logger.debug("creating driver stats contents");
		createContents();
		logger.debug("creating driver stats contents -> COMPLETE");

		// pack sizes the shell to the preferred size of its contents, which replaces the 600x450
		// size set in createContents.
		shell.pack();
		shell.open();
		shell.layout();
		// Unregistered users see an information dialog once the window is open. The dialog's open
		// call blocks until the user dismisses it, and only then does the event loop below start.
		if (!qe.isRegistered()) {
			MessageBox mb = new MessageBox(shell, SWT.ICON_INFORMATION
					| SWT.OK);
			mb.setText("Unregistered user");
			mb.setMessage("The registered version of Racing Rivals offers unlimited race retrieval and will provide a deeper analysis of your racing history\r\n"
					+ "\r\n"
					+ "If you find Racing Rivals useful please consider supporting development by purchasing a licence\r\n"
					+ "\r\n" + "Thanks for your support!");
			mb.open();
		}
		// Standard SWT loop: it dispatches events and sleeps when none are pending, and it returns
		// only after the shell is disposed.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}

		logger.debug("Driver Stats going inactive");
		// Runs only after the window has been disposed. If open is called directly rather than
		// through launchWindow, this still clears the flag even though nothing set it.
		setActive(false);

	}

	/**
	 * Create contents of the window.
	 */
	protected static void createContents() {
		logger.debug("creating driver stats window contents");
		// A fresh Shell each time, so calling this again overwrites every static widget reference
		// with the new window's widgets.
		shell = new Shell();
		shell.setSize(600, 450);
		shell.setImage(SWTResourceManager.getImage(UI.class, "/flag.png"));
		shell.setText("Driver Stats");
		// One column: the tab folder sits above the Close button.
		GridLayout gl_shell = new GridLayout();
		gl_shell.numColumns = 1;
		shell.setLayout(gl_shell);

		// Set up tabs
		tabFolder = new TabFolder(shell, SWT.NONE);
		// Filling and grabbing space in both directions lets the tab folder take all room not
		// needed by the button.
		tabFolder
				.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1,
						1));

		// General Stats tab
		logger.debug("drawing general stats tab");
		// Tabs appear in the order they are created: General, Vehicle and Track come first, then
		// any graph tabs.
		drawGeneralTab();
		logger.debug("finished drawing general stats tab");

		// Vehicle Stats tab
		logger.debug("drawing vehicle stats tab");
		drawVehicleTab();
		logger.debug("finished drawing vehicle stats tab");

		// Tracks stats tab
		logger.debug("drawing Track stats tab");
		drawTracksTab();
		logger.debug("finished drawing Track stats tab");

		// Avg Pts and Avg Inc graph tabs - only when there are sessions
		if (qe.getNumSessions() != 0) {
			logger.debug("drawing AvgPtsGraph tab");
			drawAvgPointsTab();
			logger.debug("finished drawing AvgPtsGraph tab");

			logger.debug("drawing AvgIncGraph tab");
			drawAvgIncTab();
			logger.debug("finished drawing AvgIncGraph tab");
		}

		logger.debug("drawing rival graphs tab");
		// A RivalGraph is always created, but it adds a tab only when the matching road or oval
		// session count below is non-zero.
		rivalGraph = new RivalGraph();
		logger.debug("finished drawing rival graphs tab");
		if (qe.getNumRoadSessions() != 0) {
			rivalGraph.drawRoadGraph(tabFolder);
		}
		if (qe.getNumOvalSessions() != 0) {
			rivalGraph.drawOvalGraph(tabFolder);
		}

		// Packs the folder after all tabs exist, so its size accounts for every tab's content.
		tabFolder.pack();

		// Close button to dispose the window
		closeButton = new Button(shell, SWT.NONE);
		// Disposing the shell is enough to close the window: open's loop sees isDisposed and
		// returns.
		closeButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				shell.dispose();
			}
		});
		closeButton.setText("Close Window");
		closeButton.setLayoutData(new GridData(SWT.CENTER, SWT.BOTTOM, true,
				true, 1, 1));
	}

	/**
	 * Lays out the General Stats tab on a three-column grid. Each statistic row is a bold
	 * right-aligned caption, a value label and a link cell, and empty Labels fill cells to keep
	 * rows aligned or to make blank spacer rows. Each statistic comes from its own query engine
	 * call made while the tab is drawn; a null result shows a fallback text instead.
	 */
	public static void drawGeneralTab() {
		TabItem stats = new TabItem(tabFolder, SWT.NONE);
		stats.setText("General Stats");

		Composite statsComposite = new Composite(tabFolder, SWT.NONE);
		stats.setControl(statsComposite);

		GridLayout gl_statComposite = new GridLayout();
		gl_statComposite.numColumns = 3;
		statsComposite.setLayout(gl_statComposite);

		// Pattern with no decimals: a value of 72.6 is shown as "73".
		DecimalFormat df = new DecimalFormat("###");
		// Up to two decimals, with trailing zeros dropped: 1.456 shows as "1.46", 0.5 as "0.5" and
		// 2.0 as "2".
		DecimalFormat incFormat = new DecimalFormat("0.##");

		avgPtsLabel = new Label(statsComposite, SWT.NONE);
		avgPtsLabel.setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.BOLD));
		GridData gd_avgPtsLabel = new GridData(SWT.RIGHT, SWT.CENTER, true,
				false, 1, 1);
		gd_avgPtsLabel.verticalIndent = 10;
		avgPtsLabel.setLayoutData(gd_avgPtsLabel);
		avgPtsLabel.setText("Average points higher than :");

		avgPtsData = new Label(statsComposite, SWT.READ_ONLY);
		GridData gd_avgPtsData = new GridData(SWT.LEFT, SWT.CENTER, false,
				false, 1, 1);
		gd_avgPtsData.verticalIndent = 10;
		avgPtsData.setLayoutData(gd_avgPtsData);
		avgPtsData.setText(df.format(qe.getAvgPtsBetterThan())
				+ "% of drivers raced (*)");

		// Empty third cell that completes the average points row.
		new Label(statsComposite, SWT.NONE).setLayoutData(new GridData(
				SWT.LEFT, SWT.CENTER, true, false, 1, 1));

		// Created but never attached to any control, so it has no effect on the layout.
		GridData gd_avgPtsDataLabel = new GridData(SWT.LEFT, SWT.CENTER, true,
				false, 1, 1);

		avgIncLabel = new Label(statsComposite, SWT.NONE);
		avgIncLabel.setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.BOLD));
		avgIncLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false,
				false, 1, 1));
		avgIncLabel.setText("Average incident/race better than :");

		avgIncData = new Label(statsComposite, SWT.READ_ONLY);
		avgIncData.setText(df.format(qe.getAvgIncPerRaceBetterThan())
				+ "% of drivers raced (*)");

		// Empty third cell for the average incidents row, which has no link.
		new Label(statsComposite, SWT.NONE);

		safestDriverLabel = new Label(statsComposite, SWT.NONE);
		safestDriverLabel.setFont(SWTResourceManager.getFont("Segoe UI", 9,
				SWT.BOLD));
		safestDriverLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER,
				false, false, 1, 1));
		safestDriverLabel.setText("Safest driver raced :");

		Label safeData = new Label(statsComposite, SWT.NONE);

		// The link is created whether or not a rival is found, so it still takes the third grid
		// cell and the following rows stay in line. When there is no rival it simply stays blank.
		safeDriverLink = new Link(statsComposite, SWT.NONE);

		// Declared final so the anonymous listener below can capture it.
		final Rival safestRival = qe.getSafestRival();
		if (safestRival != null) {
			safeData.setText(safestRival.getDisplayName() + " ("
					+ incFormat.format(safestRival.getAvgInc()) + " inc/race" + ", "
					+ safestRival.getBattles() + " races *)");
			safeDriverLink.setFont(SWTResourceManager.getFont("Segoe UI", 8,
					SWT.NONE));
			safeDriverLink.setText("<a>Compare Stats</a>");
			safeDriverLink.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// Hands the rival to UI, which shows its detail; this window stays open.
					UI.refreshRivalDetail(safestRival);
				}
			});
		} else {
			safeData.setText("Insufficient race history to determine");
		}

		riskiestDriverLabel = new Label(statsComposite, SWT.NONE);
		riskiestDriverLabel.setFont(SWTResourceManager.getFont("Segoe UI", 9,
				SWT.BOLD));
		riskiestDriverLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER,
				false, false, 1, 1));
		riskiestDriverLabel.setText("Riskiest driver raced :");

		// Fetched before its widgets are created, unlike the safest rival, but the cell order is
		// the same: caption, value, then link.
		final Rival riskiestRival = qe.getRiskiestRival();

		riskiestDriverData = new Label(statsComposite, SWT.NONE);
		riskDriverLink = new Link(statsComposite, SWT.NONE);

		if (riskiestRival != null) {
			riskiestDriverData.setText(riskiestRival.getDisplayName() + " ("
					+ incFormat.format(riskiestRival.getAvgInc()) + " inc/race" + ", "
					+ riskiestRival.getBattles() + " races *)");

			riskDriverLink.setText("<a>Compare Stats</a>");
			riskDriverLink.setFont(SWTResourceManager.getFont("Segoe UI", 8,
					SWT.NONE));
			riskDriverLink.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					UI.refreshRivalDetail(riskiestRival);
				}
			});
		} else {
			riskiestDriverData.setText("Insufficient race history to determine");
		}

		// Empty first cell, so the footnote sits under the value column.
		new Label(statsComposite, SWT.NONE);

		lblMinimumOf = new Label(statsComposite, SWT.NONE);
		lblMinimumOf.setFont(SWTResourceManager.getFont("Segoe UI", 7,
				SWT.NONE));
		lblMinimumOf.setText("(*) Minimum of 3 races counted");

		// One empty cell finishes the footnote row, and the next three make a blank spacer row.
		new Label(statsComposite, SWT.NONE);
		new Label(statsComposite, SWT.NONE);
		new Label(statsComposite, SWT.NONE);
		new Label(statsComposite, SWT.NONE);

		largestRoadWinLabel = new Label(statsComposite, SWT.NONE);
		largestRoadWinLabel.setFont(SWTResourceManager.getFont("Segoe UI", 9,
				SWT.BOLD));
		largestRoadWinLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER,
				false, false, 1, 1));
		largestRoadWinLabel.setText("Highest scoring road win :");

		// The road win and road finish rows that follow share one pattern: null shows the fallback
		// text, otherwise the car, points and finish are shown, plus a link to the race results.
		final Subsession largestRoadWin = qe.getBiggestRoadWin();
		largestRoadWinData = new Label(statsComposite, SWT.NONE);
		largestRoadWinResults = new Link(statsComposite, SWT.NONE);
		if (largestRoadWin != null) {
			// The finish position is turned into a String by appending "" because UI.formatFinish
			// takes a String.
			largestRoadWinData.setText(largestRoadWin.getCar() + " ("
					+ largestRoadWin.getPoints() + " pts for "
					+ UI.formatFinish(largestRoadWin.getMyFinishPos() + "")
					+ ")");
			largestRoadWinResults.setFont(SWTResourceManager.getFont(
					"Segoe UI", 8, SWT.NONE));
			largestRoadWinResults.setText("<a>View Race Results</a>");
			largestRoadWinResults.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// Opens the race's results page in the system's default browser. The address
					// is built from the configured environment, this race's subsession id and the
					// configured customer id, all read at click time.
					Program.launch("http://"
							+ SettingsLoader.getEnv()
							+ ".iracing.com/membersite/member/EventResult.do?&subsessionid="
							+ largestRoadWin.getSubsession() + "&custid="
							+ SettingsLoader.getCustId());
				}
			});
		} else {
			largestRoadWinData.setText("Insufficient race history to determine");
		}

		largestRoadScoreLabel = new Label(statsComposite, SWT.NONE);
		largestRoadScoreLabel.setFont(SWTResourceManager.getFont("Segoe UI", 9,
				SWT.BOLD));
		largestRoadScoreLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER,
				false, false, 1, 1));
		largestRoadScoreLabel.setText("Highest scoring road finish :");

		final Subsession largestRoadScore = qe.getBiggestRoadFinish();
		largestRoadScoreData = new Label(statsComposite, SWT.NONE);
		largestRoadScoreResults = new Link(statsComposite, SWT.NONE);
		if (largestRoadScore != null) {

			largestRoadScoreData.setText(largestRoadScore.getCar() + " ("
					+ largestRoadScore.getPoints() + " pts for "
					+ UI.formatFinish(largestRoadScore.getMyFinishPos() + "")
					+ ")");
			largestRoadScoreResults.setFont(SWTResourceManager.getFont(
					"Segoe UI", 8, SWT.NONE));
			largestRoadScoreResults.setText("<a>View Race Results</a>");
			largestRoadScoreResults
					.addSelectionListener(new SelectionAdapter() {
						@Override
						public void widgetSelected(SelectionEvent e) {
							Program.launch("http://"
									+ SettingsLoader.getEnv()
									+ ".iracing.com/membersite/member/EventResult.do?&subsessionid="
									+ largestRoadScore.getSubsession()
									+ "&custid=" + SettingsLoader.getCustId());
						}
					});
		} else {
			largestRoadScoreData
					.setText("Insufficient race history to determine");
		}

		// Blank spacer row between the road and oval rows.
		new Label(statsComposite, SWT.NONE);
		new Label(statsComposite, SWT.NONE);
		new Label(statsComposite, SWT.NONE);

		largestOvalWinLabel = new Label(statsComposite, SWT.NONE);
		largestOvalWinLabel.setFont(SWTResourceManager.getFont("Segoe UI", 9,
				SWT.BOLD));
		largestOvalWinLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER,
				false, false, 1, 1));
		largestOvalWinLabel.setText("Highest scoring oval win :");

		// Same pattern as the road win row, using the oval query.
		final Subsession largestOvalWin = qe.getBiggestOvalWin();
		largestOvalWinData = new Label(statsComposite, SWT.NONE);
		largestOvalWinResults = new Link(statsComposite, SWT.NONE);
		if (largestOvalWin != null) {
			largestOvalWinData.setText(largestOvalWin.getCar() + " ("
					+ largestOvalWin.getPoints() + " pts for "
					+ UI.formatFinish(largestOvalWin.getMyFinishPos() + "")
					+ ")");
			largestOvalWinResults.setFont(SWTResourceManager.getFont(
					"Segoe UI", 8, SWT.NONE));
			largestOvalWinResults.setText("<a>View Race Results</a>");
			largestOvalWinResults.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					Program.launch("http://"
							+ SettingsLoader.getEnv()
							+ ".iracing.com/membersite/member/EventResult.do?&subsessionid="
							+ largestOvalWin.getSubsession() + "&custid="
							+ SettingsLoader.getCustId());
				}
			});
		} else {
			largestOvalWinData.setText("Insufficient race history to determine");
		}

		largestOvalScoreLabel = new Label(statsComposite, SWT.NONE);
		largestOvalScoreLabel.setFont(SWTResourceManager.getFont("Segoe UI", 9,
				SWT.BOLD));
		largestOvalScoreLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER,
				false, false, 1, 1));
		largestOvalScoreLabel.setText("Highest scoring oval finish :");

		// Same pattern as the road finish row, using the oval query.
		final Subsession largestOvalScore = qe.getBiggestOvalFinish();
		largestOvalScoreData = new Label(statsComposite, SWT.NONE);
		largestOvalScoreResults = new Link(statsComposite, SWT.NONE);
		if (largestOvalScore != null) {

			largestOvalScoreData.setText(largestOvalScore.getCar() + " ("
					+ largestOvalScore.getPoints() + " pts for "
					+ UI.formatFinish(largestOvalScore.getMyFinishPos() + "")
					+ ")");

			largestOvalScoreResults.setFont(SWTResourceManager.getFont(
					"Segoe UI", 8, SWT.NONE));
			largestOvalScoreResults.setText("<a>View Race Results</a>");
			largestOvalScoreResults
					.addSelectionListener(new SelectionAdapter() {
						@Override
						public void widgetSelected(SelectionEvent e) {
							Program.launch("http://"
									+ SettingsLoader.getEnv()
									+ ".iracing.com/membersite/member/EventResult.do?&subsessionid="
									+ largestOvalScore.getSubsession()
									+ "&custid=" + SettingsLoader.getCustId());
						}
					});
		} else {
			largestOvalScoreData
					.setText("Insufficient race history to determine");
		}

		// Blank spacer row before the incident rows.
		new Label(statsComposite, SWT.NONE);
		new Label(statsComposite, SWT.NONE);
		new Label(statsComposite, SWT.NONE);

		mostIncAvgLabel = new Label(statsComposite, SWT.NONE);
		mostIncAvgLabel.setFont(SWTResourceManager.getFont("Segoe UI", 9,
				SWT.BOLD));
		mostIncAvgLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false,
				false, 1, 1));
		mostIncAvgLabel.setText("Most incident-ridden race entered :");

		final Subsession dirtiestRace = qe.getDirtiestRace();
		mostIncAvgData = new Label(statsComposite, SWT.NONE);
		mostIncAvgResults = new Link(statsComposite, SWT.NONE);
		if (dirtiestRace != null) {
			// The average is appended unformatted, so it shows in the numeric type's default text
			// form and incFormat is not applied.
			mostIncAvgData.setText(dirtiestRace.getCar() + " ("
					+ dirtiestRace.getAvgInc() + " inc/driver)");
			mostIncAvgResults.setFont(SWTResourceManager.getFont("Segoe UI", 8,
					SWT.NONE));
			mostIncAvgResults.setText("<a>View Race Results</a>");
			mostIncAvgResults.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					Program.launch("http://"
							+ SettingsLoader.getEnv()
							+ ".iracing.com/membersite/member/EventResult.do?&subsessionid="
							+ dirtiestRace.getSubsession() + "&custid="
							+ SettingsLoader.getCustId());
				}
			});
		} else {
			mostIncAvgData.setText("Insufficient race history to determine");
		}

		leastIncLabel = new Label(statsComposite, SWT.NONE);
		leastIncLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false,
				false, 1, 1));
		leastIncLabel.setFont(SWTResourceManager.getFont("Segoe UI", 9,
				SWT.BOLD));
		leastIncLabel.setText("Least incident-ridden race entered :");

		// Uses the same null fallback and results link pattern as the dirtiest race row.
		final Subsession cleanestRace = qe.getCleanestRace();
		leastIncData = new Label(statsComposite, SWT.NONE);
		leastIncResults = new Link(statsComposite, SWT.NONE);
		if (cleanestRace != null) {
			leastIncData.setText(cleanestRace.getCar() + " ("
					+ cleanestRace.getAvgInc() + " inc/driver)");
			leastIncResults.setFont(SWTResourceManager.getFont("Segoe UI", 8,
					SWT.NONE));
			leastIncResults.setText("<a>View Race Results</a>");
			leastIncResults.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					Program.launch("http://"
							+ SettingsLoader.getEnv()
							+ ".iracing.com/membersite/member/EventResult.do?&subsessionid="
							+ cleanestRace.getSubsession() + "&custid="
							+ SettingsLoader.getCustId());
				}
			});
		} else {
			leastIncData.setText("Insufficient race history to determine");
		}

		mostIncLabel = new Label(statsComposite, SWT.NONE);
		mostIncLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false,
				false, 1, 1));
		mostIncLabel.setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.BOLD));
		mostIncLabel.setText("Most incidents in a race :");

		final Subsession myWorstRace = qe.getMyWorstRace();
		mostIncData = new Label(statsComposite, SWT.NONE);
		mostIncResults = new Link(statsComposite, SWT.NONE);
		if (myWorstRace != null) {
			mostIncData.setText(myWorstRace.getCar() + " ("
					+ (int) myWorstRace.getInc() + " incidents)");
			mostIncResults.setFont(SWTResourceManager.getFont("Segoe UI", 8,
					SWT.NONE));
			mostIncResults.setText("<a>View Race Results</a>");
			mostIncResults.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					Program.launch("http://"
							+ SettingsLoader.getEnv()
							+ ".iracing.com/membersite/member/EventResult.do?&subsessionid="
							+ myWorstRace.getSubsession() + "&custid="
							+ SettingsLoader.getCustId());
				}
			});
		} else {
			mostIncData.setText("Insufficient race history to determine");
		}

		// Blank spacer row before the closest rivals block.
		new Label(statsComposite, SWT.NONE);
		new Label(statsComposite, SWT.NONE);
		new Label(statsComposite, SWT.NONE);

		closeRivalsLabel = new Label(statsComposite, SWT.NONE);
		closeRivalsLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER,
				false, false, 1, 1));
		closeRivalsLabel.setFont(SWTResourceManager.getFont("Segoe UI", 9,
				SWT.BOLD));
		closeRivalsLabel.setText("Closest Rivals :");

		// Asks the engine for closest rivals with an argument of 5. An empty list shows the
		// fallback text in the value column.
		List<Rival> closestRivals = qe.getClosestRivals(5);

		// In the empty case only two cells of the row are filled, so the first of the three
		// trailing filler labels completes it.
		if (closestRivals.size() == 0) {
			Label tempLabel1 = new Label(statsComposite, SWT.NONE);

			tempLabel1.setText("Insufficient race history to determine");
		} else {
			Iterator<Rival> itr = closestRivals.iterator();

			// Rivals stack in the value and link columns. After every rival except the last, an
			// empty Label takes the caption column of the next row. With two rivals: row one is
			// caption, name1, link1; row two is blank, name2, link2.
			while (itr.hasNext()) {
				// A new final local on each pass, so every link's listener captures its own rival.
				final Rival closeRival = itr.next();
				// These fields are overwritten on each pass and end up holding only the last
				// rival's widgets.
				closeData_1 = new Label(statsComposite, SWT.NONE);

				closeData_1.setText(closeRival.getDisplayName());

				closeLink_1 = new Link(statsComposite, SWT.NONE);
				closeLink_1.setText("<a>Compare Stats</a>");
				closeLink_1.setFont(SWTResourceManager.getFont("Segoe UI", 8,
						SWT.NONE));
				closeLink_1.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						UI.refreshRivalDetail(closeRival);
					}
				});

				if (itr.hasNext()) {
					new Label(statsComposite, SWT.NONE);
				}
			}
		}

		// After a non-empty list the last row is already complete, so these three labels form a
		// closing blank row.
		new Label(statsComposite, SWT.NONE);
		new Label(statsComposite, SWT.NONE);
		new Label(statsComposite, SWT.NONE);
	}

	/**
	 * Builds the Vehicle Stats tab: a discipline combo and a track combo above a table with one
	 * row per car. Changing either combo asks the query engine for vehicle stats for the chosen
	 * discipline and track, then refills the table through redrawTableData.
	 */
	public static void drawVehicleTab() {
		logger.debug("getting the vehicle data from query engine");

		// Main tab
		TabItem vehicleTab = new TabItem(tabFolder, SWT.NONE);
		vehicleTab.setText("Vehicle Stats");

		// Initialize Vehicle Stats
		Composite vehicleComposite = new Composite(tabFolder, SWT.NONE);
		vehicleComposite.setLayout(new GridLayout(3, false));
		vehicleTab.setControl(vehicleComposite);

		// Filtering
		new Label(vehicleComposite, SWT.NONE);

		// Its items follow the order of TYPE, so getSelectionIndex indexes TYPE directly.
		final Combo disciplineChoice = new Combo(vehicleComposite,
				SWT.READ_ONLY);
		disciplineChoice.setItems(new String[] { "Road & Oval", "Road", "Oval" });
		disciplineChoice.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true,
				false, 1, 1));
		disciplineChoice.select(0);

		// Changing the discipline reloads the track list for that discipline, resets the track
		// filter to "ALL" and requeries. This keeps the track combo limited to tracks valid for
		// the chosen discipline.
		disciplineChoice.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {

			}

			@Override
			public void widgetSelected(SelectionEvent arg0) {

				// This listener reads trackChoice and trackArray, which are assigned later in this
				// method; it only runs on user selection, by which time both are set.
				logger.debug("discipline choice is "
						+ TYPE[disciplineChoice.getSelectionIndex()] + " "
						+ disciplineChoice.getSelectionIndex());
				// Logs the track that was selected before the list is reloaded below.
				logger.debug("track choice is "
						+ trackArray[trackChoice.getSelectionIndex()] + " "
						+ trackChoice.getSelectionIndex());
				tracks = qe.getTrackList(TYPE[disciplineChoice
						.getSelectionIndex()]);
				// "ALL" goes to index 0 on every reload, and select(0) then makes the query cover
				// all tracks.
				tracks.add(0, "ALL");
				trackArray = tracks.toArray(new String[0]);
				trackChoice.setItems(trackArray);
				trackChoice.select(0);
				vehicleStats = qe.getVehicleStats(
						TYPE[disciplineChoice.getSelectionIndex()],
						trackArray[trackChoice.getSelectionIndex()]);
				redrawTableData(vehicleTable, vehicleStats);
			}
		});

		// The first fill uses index 0 of the discipline combo, "Road & Oval", so the initial track
		// list spans both disciplines.
		tracks = qe.getTrackList(TYPE[disciplineChoice.getSelectionIndex()]);
		trackChoice = new Combo(vehicleComposite, SWT.READ_ONLY);
		tracks.add(0, "ALL");
		trackArray = tracks.toArray(new String[0]);
		trackChoice.setItems(trackArray);
		trackChoice.select(0);
		// Shows up to 10 entries in the drop-down before scrolling.
		trackChoice.setVisibleItemCount(10);

		trackChoice.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {

			}

			@Override
			public void widgetSelected(SelectionEvent arg0) {

				logger.debug("discipline choice is "
						+ TYPE[disciplineChoice.getSelectionIndex()] + " "
						+ disciplineChoice.getSelectionIndex());
				logger.debug("track choice is "
						+ trackArray[trackChoice.getSelectionIndex()] + " "
						+ trackChoice.getSelectionIndex());
				// Changing the track keeps the current discipline and only requeries the stats.
				vehicleStats = qe.getVehicleStats(
						TYPE[disciplineChoice.getSelectionIndex()],
						trackArray[trackChoice.getSelectionIndex()]);
				redrawTableData(vehicleTable, vehicleStats);

			}
		});

		Label lblIratingVehicleStats = new Label(vehicleComposite, SWT.CENTER);
		GridData gd_lblIratingVehicleStats = new GridData(SWT.FILL, SWT.CENTER,
				true, false, 3, 1);
		gd_lblIratingVehicleStats.verticalIndent = 10;
		lblIratingVehicleStats.setLayoutData(gd_lblIratingVehicleStats);
		lblIratingVehicleStats.setFont(SWTResourceManager.getFont("Tahoma", 8,
				SWT.BOLD));
		lblIratingVehicleStats.setText("iRating Vehicle Stats");

		vehicleTable = new Table(vehicleComposite, SWT.BORDER | SWT.FULL_SELECTION);
		vehicleTable.setLinesVisible(true);
		vehicleTable.setHeaderVisible(true);
		GridData gd_vehicleTable = new GridData(SWT.CENTER, SWT.CENTER, true,
				false, 3, 1);
		gd_vehicleTable.verticalIndent = 10;
		// Fixed 350-pixel height; longer lists scroll inside the table.
		gd_vehicleTable.heightHint = 350;
		vehicleTable.setLayoutData(gd_vehicleTable);

		// Eight columns in this order: Car, Races, Wins, Win %, iRating Change, iR/Race, Avg Inc,
		// Avg Points. redrawTableData writes the first eight strings of each row into them in that
		// order. Each header gets a listener from SortListenerFactory, with TEXT for the name
		// column and INTEGER or DECIMAL for the rest.
		colCar = new TableColumn(vehicleTable, SWT.NONE);
		colCar.setWidth(230);
		colCar.setText("Car");
		colCar.addListener(SWT.Selection, SortListenerFactory.getListener(SortListenerFactory.TEXT));
		colRaces = new TableColumn(vehicleTable, SWT.CENTER);
		colRaces.setWidth(75);
		colRaces.setText("Races");
		colRaces.addListener(SWT.Selection, SortListenerFactory.getListener(SortListenerFactory.INTEGER));
		colWins = new TableColumn(vehicleTable, SWT.CENTER);
		colWins.setWidth(75);
		colWins.setText("Wins");
		colWins.addListener(SWT.Selection, SortListenerFactory.getListener(SortListenerFactory.INTEGER));
		colWinPercentage = new TableColumn(vehicleTable, SWT.CENTER);
		colWinPercentage.setWidth(75);
		colWinPercentage.setText("Win %");
		colWinPercentage.addListener(SWT.Selection, SortListenerFactory.getListener(SortListenerFactory.DECIMAL));
		colChange = new TableColumn(vehicleTable, SWT.CENTER);
		colChange.setWidth(110);
		colChange.setText("iRating Change");
		colChange.addListener(SWT.Selection, SortListenerFactory.getListener(SortListenerFactory.INTEGER));
		colChangePerRace = new TableColumn(vehicleTable, SWT.CENTER);
		colChangePerRace.setWidth(75);
		colChangePerRace.setText("iR/Race");
		colChangePerRace.addListener(SWT.Selection, SortListenerFactory.getListener(SortListenerFactory.INTEGER));
		colInc = new TableColumn(vehicleTable, SWT.CENTER);
		colInc.setWidth(75);
		colInc.setText("Avg Inc");
		colInc.addListener(SWT.Selection, SortListenerFactory.getListener(SortListenerFactory.DECIMAL));
		colPoints = new TableColumn(vehicleTable, SWT.CENTER);
		colPoints.setWidth(75);
		colPoints.setText("Avg Points");
		colPoints.addListener(SWT.Selection, SortListenerFactory.getListener(SortListenerFactory.INTEGER));

		logger.debug("about to populate vehicleStats");
		// Initial fill with discipline index 0 and the "ALL" track entry.
		vehicleStats = qe.getVehicleStats(
				TYPE[disciplineChoice.getSelectionIndex()],
				trackArray[trackChoice.getSelectionIndex()]);
		logger.debug("vehicleStats is now of size : " + vehicleStats.size());
		redrawTableData(vehicleTable, vehicleStats);

	}

	/**
	 * Mirrors drawVehicleTab with the roles swapped: a discipline combo and a vehicle combo filter
	 * a table with one row per track, using the vehicles and vehicleArray fields and the engine's
	 * track stats.
	 */
	public static void drawTracksTab() {
		logger.debug("getting the track data from query engine");

		// Main tab
		TabItem trackTab = new TabItem(tabFolder, SWT.NONE);
		trackTab.setText("Track Stats");

		// Initialize Track Stats
		Composite trackComposite = new Composite(tabFolder, SWT.NONE);
		trackComposite.setLayout(new GridLayout(3, false));
		trackTab.setControl(trackComposite);

		// Filtering
		new Label(trackComposite, SWT.NONE);

		// A separate combo from the vehicle tab's, so each tab keeps its own discipline filter.
		final Combo disciplineChoice = new Combo(trackComposite,
				SWT.READ_ONLY);
		disciplineChoice.setItems(new String[] { "Road & Oval", "Road", "Oval" });
		disciplineChoice.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true,
				false, 1, 1));
		disciplineChoice.select(0);

		disciplineChoice.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {

			}

			@Override
			public void widgetSelected(SelectionEvent arg0) {

				logger.debug("discipline choice is "
						+ TYPE[disciplineChoice.getSelectionIndex()] + " "
						+ disciplineChoice.getSelectionIndex());
				logger.debug("vehicle choice is "
						+ vehicleArray[vehicleChoice.getSelectionIndex()] + " "
						+ vehicleChoice.getSelectionIndex());
				// Reloads the vehicle list for the new discipline, prepends "ALL" and selects it,
				// then requeries.
				vehicles = qe.getVehicleList(TYPE[disciplineChoice
						.getSelectionIndex()]);
				vehicles.add(0, "ALL");
				vehicleArray = vehicles.toArray(new String[0]);
				vehicleChoice.setItems(vehicleArray);
				vehicleChoice.select(0);
				trackStats = qe.getTrackStats(
						TYPE[disciplineChoice.getSelectionIndex()],
						vehicleArray[vehicleChoice.getSelectionIndex()]);
				redrawTableData(trackTable, trackStats);

			}
		});

		vehicles = qe.getVehicleList(TYPE[disciplineChoice.getSelectionIndex()]);
		// Assigned after the discipline listener above is registered; that listener reads this
		// field only when the user changes the discipline.
		vehicleChoice = new Combo(trackComposite, SWT.READ_ONLY);
		vehicles.add(0, "ALL");
		vehicleArray = vehicles.toArray(new String[0]);
		vehicleChoice.setItems(vehicleArray);
		vehicleChoice.select(0);
		vehicleChoice.setVisibleItemCount(10);

		vehicleChoice.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {

			}

			@Override
			public void widgetSelected(SelectionEvent arg0) {

				logger.debug("discipline choice is "
						+ TYPE[disciplineChoice.getSelectionIndex()] + " "
						+ disciplineChoice.getSelectionIndex());
				logger.debug("vehicle choice is "
						+ vehicleArray[vehicleChoice.getSelectionIndex()] + " "
						+ vehicleChoice.getSelectionIndex());
				trackStats = qe.getTrackStats(
						TYPE[disciplineChoice.getSelectionIndex()],
						vehicleArray[vehicleChoice.getSelectionIndex()]);
				redrawTableData(trackTable, trackStats);

			}
		});

		Label lblIratingTrackStats = new Label(trackComposite, SWT.CENTER);
		GridData gd_lblIratingTrackStats = new GridData(SWT.FILL, SWT.CENTER,
				true, false, 3, 1);
		gd_lblIratingTrackStats.verticalIndent = 10;
		lblIratingTrackStats.setLayoutData(gd_lblIratingTrackStats);
		lblIratingTrackStats.setFont(SWTResourceManager.getFont("Tahoma", 8,
				SWT.BOLD));
		lblIratingTrackStats.setText("iRating Track Stats");

		trackTable = new Table(trackComposite, SWT.BORDER | SWT.FULL_SELECTION);
		trackTable.setLinesVisible(true);
		trackTable.setHeaderVisible(true);
		GridData gd_trackTable = new GridData(SWT.CENTER, SWT.CENTER, true,
				false, 3, 1);
		gd_trackTable.verticalIndent = 10;
		gd_trackTable.heightHint = 350;
		trackTable.setLayoutData(gd_trackTable);

		// Reassigns the shared column fields to this table's columns. The column order matches the
		// vehicle table, with Track in place of Car.
		colTrack = new TableColumn(trackTable, SWT.NONE);
		colTrack.setWidth(230);
		colTrack.setText("Track");
		colTrack.addListener(SWT.Selection, SortListenerFactory.getListener(SortListenerFactory.TEXT));
		colRaces = new TableColumn(trackTable, SWT.CENTER);
		colRaces.setWidth(75);
		colRaces.setText("Races");
		colRaces.addListener(SWT.Selection, SortListenerFactory.getListener(SortListenerFactory.INTEGER));
		colWins = new TableColumn(trackTable, SWT.CENTER);
		colWins.setWidth(75);
		colWins.setText("Wins");
		colWins.addListener(SWT.Selection, SortListenerFactory.getListener(SortListenerFactory.INTEGER));
		colWinPercentage = new TableColumn(trackTable, SWT.CENTER);
		colWinPercentage.setWidth(75);
		colWinPercentage.setText("Win %");
		colWinPercentage.addListener(SWT.Selection, SortListenerFactory.getListener(SortListenerFactory.DECIMAL));
		colChange = new TableColumn(trackTable, SWT.CENTER);
		colChange.setWidth(110);
		colChange.setText("iRating Change");
		colChange.addListener(SWT.Selection, SortListenerFactory.getListener(SortListenerFactory.INTEGER));
		colChangePerRace = new TableColumn(trackTable, SWT.CENTER);
		colChangePerRace.setWidth(75);
		colChangePerRace.setText("iR/Race");
		colChangePerRace.addListener(SWT.Selection, SortListenerFactory.getListener(SortListenerFactory.INTEGER));
		colInc = new TableColumn(trackTable, SWT.CENTER);
		colInc.setWidth(75);
		colInc.setText("Avg Inc");
		colInc.addListener(SWT.Selection, SortListenerFactory.getListener(SortListenerFactory.DECIMAL));
		colPoints = new TableColumn(trackTable, SWT.CENTER);
		colPoints.setWidth(75);
		colPoints.setText("Avg Points");
		colPoints.addListener(SWT.Selection, SortListenerFactory.getListener(SortListenerFactory.INTEGER));

		// Initial fill for discipline index 0 and the "ALL" vehicle.
		trackStats = qe.getTrackStats(
				TYPE[disciplineChoice.getSelectionIndex()],
				vehicleArray[vehicleChoice.getSelectionIndex()]);
		redrawTableData(trackTable, trackStats);
	}

	/**
	 * Replaces every row of table with data, in list order. Each array must have at least eight
	 * elements, and elements 0 to 7 fill columns 0 to 7. An empty list leaves the table with no
	 * rows.
	 */
	public static void redrawTableData(Table table, List<String[]> data) {
		// Painting is suspended while rows are removed and added, and turned back on at the end.
		table.setRedraw(false);
		TableItem[] items = table.getItems();
		// Existing rows are disposed first, so repeated calls replace the rows rather than adding
		// to them.
		for (int i = 0; i < items.length; i++) {
			items[i].dispose();
		}

		Iterator<String[]> dataItr = data.iterator();
		logger.debug("going through table data");
		// Rows alternate background, with the first row light grey and the next white; for three
		// rows that gives grey, white, grey.
		boolean greyRow = true;
		TableItem row;
		while (dataItr.hasNext()) {
			final String[] item = dataItr.next();
			row = new TableItem(table, SWT.NONE);
			row.setText(new String[] { item[0], item[1], item[2], item[3],
					item[4], item[5], item[6], item[7] });
			if (greyRow) {
				row.setBackground(SWTResourceManager.getColor(245, 245, 245));
				greyRow = false;
			} else {
				row.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
				greyRow = true;
			}
		}
		
		
		// Marks column 4, iRating Change, with a downward sort indicator. This only sets the
		// header arrow; the rows stay in the order the data list gave them.
		table.setSortColumn(table.getColumn(4));
		table.setSortDirection(SWT.DOWN);
		table.setRedraw(true);
		
	}

	/**
	 * Adds the average points graph as a tab of the shared tab folder; it is called only when
	 * sessions exist.
	 */
	public static void drawAvgPointsTab() {
		AvgPtsGraph avgGraph = new AvgPtsGraph();
		avgGraph.drawGraph(tabFolder);

	}

	/**
	 * Adds the average incidents graph as a tab of the shared tab folder, under the same
	 * condition.
	 */
	public static void drawAvgIncTab() {
		AvgIncGraph avgIncGraph = new AvgIncGraph();
		avgIncGraph.drawGraph(tabFolder);
	}

	/**
	 * Disposes the shared static shell, which ends the event loop in open whichever instance calls
	 * this.
	 */
	public void closeWindow() {
		shell.dispose();
	}
}
