/*
 * Builds two chart tabs, one for road and one for oval, each plotting iRating on a left axis and
 * safety rating on a right axis against session date. The constructor pulls rating history from
 * the shared QueryEngine and turns it into JFreeChart time series: one iRating series per
 * discipline and seven safety-rating series, one per licence class, joined at class changes by
 * breakTheSRLine. The datasets live in static fields, so an instance must be constructed before
 * drawRoadGraph or drawOvalGraph read them to build the chart, axes, renderers and SWT controls.
 * When line smoothing is on, downsizeDataset thins the full iRating series to the visible date
 * range and recomputes that discipline's entry in lowerBoundIR and upperBoundIR.
 */
package ui.stats;

import com.swtdesigner.SWTResourceManager;

import db.QueryEngine;

import engine.Utility;

import entity.SafetyRecord;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableMap;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.jfree.chart.ChartColor;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.DateTickUnit;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.general.SeriesException;
import org.jfree.data.time.DateRange;
import org.jfree.data.time.Day;
import org.jfree.data.time.Minute;
import org.jfree.data.time.RegularTimePeriod;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.time.TimeSeriesDataItem;
import org.jfree.date.SerialDate;
import org.jfree.experimental.chart.swt.ChartComposite;
import org.jfree.ui.RectangleInsets;

import ui.UI;

/**
 * creates the road and oval graph tabs - one pair of axes (iR and SR) for each
 */
public class RivalGraph {

	/**
	 * Logs to the root log4j logger rather than a class-specific one, so output follows the root
	 * configuration.
	 */
	final static Logger logger = Logger.getRootLogger();

	private static final Font axisLabelFont = new Font("Arial", Font.BOLD, 12);
	/**
	 * Static, and assigned from UI.getQe() by every constructor call; the refresh and draw methods
	 * all read it, so none of them work before an instance exists.
	 */
	private static QueryEngine qe;

	/**
	 * Read by refreshSRTimeSeries to choose between plotting licence code plus the SR fraction
	 * (true) and the raw SR value (false); a change takes effect only on the next call to that
	 * method.
	 */
	static boolean NORMALISE_ROAD_SR = true;
	static boolean NORMALISE_OVAL_SR = true;
	/**
	 * When true, the draw methods replace the primary iRating dataset with a downsized copy from
	 * downsizeDataset before the date-axis listener is attached.
	 */
	static boolean lineSmoothing = true;

	/**
	 * Target number of iRating points kept by downsizeDataset when the visible range holds more
	 * than this many.
	 */
	private static final int DATAPOINTS = 75;

	/**
	 * Set by refreshIRTimeSeries to the map returned by the query engine, keyed by session
	 * timestamp; refreshBounds walks it newest-first, so it must be filled before that runs.
	 */
	private static NavigableMap<Timestamp, Integer> roadIR_rawData = null;
	private static NavigableMap<Timestamp, Integer> ovalIR_rawData = null;

	/**
	 * Hold the safety-rating records last fetched by refreshSRTimeSeries for each discipline.
	 */
	private static LinkedList<SafetyRecord> roadSR_rawData = null;
	private static LinkedList<SafetyRecord> ovalSR_rawData = null;

	/**
	 * Discipline codes passed as type; they double as indexes into lowerBoundIR and upperBoundIR,
	 * and the refresh methods treat any value other than ROAD as oval.
	 */
	static final int ROAD = 1;
	static final int OVAL = 2;

	/**
	 * Indexes into SUBTITLE, which lists its labels in this same order.
	 */
	private static final int ALL_EVENTS = 0;
	private static final int SEVEN_DAYS = 1;
	private static final int THREE_MONTHS = 2;
	private static final int TWELVE_MONTHS = 3;

	static int step = 2;
	/**
	 * Labels in range-constant order, so SUBTITLE[SEVEN_DAYS] is "Last 7 Days" and
	 * SUBTITLE[TWELVE_MONTHS] is "Last 12 Months".
	 */
	private static final String[] SUBTITLE = { "All Events", "Last 7 Days",
			"Last 3 Months", "Last 12 Months" };

	/**
	 * Fixed at construction from the current day, so an instance kept open across midnight keeps
	 * the earlier reference dates.
	 */
	final Day today, sevenDaysAgo, threeMonthsAgo, twelveMonthsAgo;

	/**
	 * Per-discipline iRating axis bounds, sized 3 so ROAD (1) and OVAL (2) index it directly;
	 * being static, every instance and both refreshBounds and downsizeDataset overwrite the same
	 * entries.
	 */
	static int lowerBoundIR[] = new int[3], upperBoundIR[] = new int[3];

	/**
	 * Created once per instance; refreshIRTimeSeries adds into these with addOrUpdate, so a second
	 * refresh merges new points with the old ones and overwrites any point at the same minute.
	 */
	private TimeSeries roadIR = new TimeSeries("iRating", Minute.class);

	private TimeSeries ovalIR = new TimeSeries("iRating", Minute.class);

	/**
	 * Seven road and seven oval series, one per licence class; refreshSRTimeSeries creates all
	 * fourteen afresh on every call whatever the type, so a road refresh also swaps the oval
	 * fields for empty series while ovalSRDataset keeps the older objects.
	 */
	private TimeSeries roadSR_Rookie;
	private TimeSeries roadSR_D;
	private TimeSeries roadSR_C;
	private TimeSeries roadSR_B;
	private TimeSeries roadSR_A;
	private TimeSeries roadSR_Pro;
	private TimeSeries roadSR_ProWC;

	private TimeSeries ovalSR_Rookie;
	private TimeSeries ovalSR_D;
	private TimeSeries ovalSR_C;
	private TimeSeries ovalSR_B;
	private TimeSeries ovalSR_A;
	private TimeSeries ovalSR_Pro;
	private TimeSeries ovalSR_ProWC;

	// the ...Full collections hold the full data range
	static TimeSeriesCollection roadIRDataset, roadIRDatasetFull;

	private static TimeSeriesCollection roadSRDataset;

	static TimeSeriesCollection ovalIRDataset, ovalIRDatasetFull;

	private static TimeSeriesCollection ovalSRDataset;

	/**
	 * Assigned by drawRoadGraph and drawOvalGraph respectively; static, so drawing again replaces
	 * the reference held here.
	 */
	static Combo dateRangeComboRoad, dateRangeComboOval;

	/**
	 * Static and reassigned by both draw methods, so these refer to the widgets of whichever tab
	 * was drawn last.
	 */
	private static Composite graphControlsComp;
	private static StyledText styledText;

	private Locale locale = Locale.getDefault();

	/**
	 * Set at the end of each draw method from the first and last whole-day ticks visible on the
	 * date axis, and used for the date-range subtitle text.
	 */
	Date lowestRoadDate, highestRoadDate, lowestOvalDate, highestOvalDate;

	/**
	 * Short date format in the JVM default locale, used to format the subtitle dates.
	 */
	DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, locale);

	// subtitles showing the visible date range
	TextTitle roadDateSubtitle, ovalDateSubtitle;

	/**
	 * Computes the reference days and builds the datasets; a discipline with no sessions is
	 * skipped, leaving its static datasets as an earlier instance set them, or null if none did,
	 * and the draw method then hands that to the chart.
	 */
	public RivalGraph() {

		logger.debug("creating new Rival Graph instance");

		this.today = new Day();
		SerialDate serialDate = today.getSerialDate();

		// Negative offsets count back from today; these locals shadow the final fields of the same
		// names and are wrapped into Day objects below.
		SerialDate sevenDaysAgo = SerialDate.addDays(-7, serialDate);
		SerialDate threeMonthsAgo = SerialDate.addMonths(-3, serialDate);
		SerialDate twelveMonthsAgo = SerialDate.addMonths(-12, serialDate);

		this.sevenDaysAgo = new Day(sevenDaysAgo);
		this.threeMonthsAgo = new Day(threeMonthsAgo);
		this.twelveMonthsAgo = new Day(twelveMonthsAgo);

		// The query engine is shared with the UI; every data query here and the chart titles go
		// through it.
		qe = UI.getQe();

		// Each discipline is refreshed only when the engine reports at least one session for it.
		if (qe.getNumRoadSessions() > 0) {
			refreshTimeSeries(ROAD);
		}

		if (qe.getNumOvalSessions() > 0) {
			refreshTimeSeries(OVAL);
		}

	}

	/**
	 * Sets lowerBoundIR and upperBoundIR for one discipline from the raw iRatings strictly after
	 * lowerDate, padded by 50 either side; for example ratings 1800, 1950 and 1720 give 1670 to
	 * 2000. Requires the raw map to have been filled by refreshIRTimeSeries.
	 */
	@SuppressWarnings("rawtypes")
	private void refreshBounds(final int type, Timestamp lowerDate) {

		boolean found = false;
		NavigableMap rawData = null;

		if (type == ROAD) {
			rawData = roadIR_rawData;
		} else {
			rawData = ovalIR_rawData;
		}

		// Sentinels that the first matching rating replaces in both directions.
		lowerBoundIR[type] = 999999999;
		upperBoundIR[type] = -1;

		// Walks newest to oldest so the loop can stop at the first timestamp at or before
		// lowerDate instead of scanning the whole history.
		for (Iterator iter = rawData.descendingMap().entrySet().iterator(); iter
				.hasNext();) {

			Map.Entry entry = (Map.Entry) iter.next();

			Timestamp timeStamp = (Timestamp) entry.getKey();

			if (timeStamp.after(lowerDate)) {

				found = true;
				int iRating = (Integer) entry.getValue();

				// The inclusive comparisons mean equal ratings change nothing, and the first match
				// sets both bounds.
				if (iRating <= lowerBoundIR[type]) {
					lowerBoundIR[type] = iRating;
				}

				if (iRating >= upperBoundIR[type]) {
					upperBoundIR[type] = iRating;
				}
			} else {
				break;
			}
		}

		// found stays false when no timestamp is after lowerDate, which includes an empty map.
		if (found) {
			// pack the graph a little bit
			lowerBoundIR[type] -= 50;
			upperBoundIR[type] += 50;
		}

		// no data exists for the date range
		else {
			// A 0 to 1 range gives the axis a non-empty span when nothing falls in the range.
			lowerBoundIR[type] = 0;
			upperBoundIR[type] = 1;
		}

		logger.debug("finished range adjustment, " + "lowerBoundIR = "
				+ lowerBoundIR[type] + ", upperBoundIR = "
				+ upperBoundIR[type]);
	}

	/**
	 * Fetches iRating history for the discipline ('R' road, 'O' oval), keeps the raw map for
	 * refreshBounds, adds each point to the discipline's series at minute resolution, then wraps
	 * that series in a new display dataset plus a cloned full-range dataset.
	 */
	@SuppressWarnings("unchecked")
	private void refreshIRTimeSeries(int type) {

		NavigableMap iRDataMap;

		if (type == ROAD) {

			iRDataMap = qe.generateIRGraphData('R');
			roadIR_rawData = iRDataMap;

		} else {

			iRDataMap = qe.generateIRGraphData('O');
			ovalIR_rawData = iRDataMap;

		}

		for (Iterator iter = iRDataMap.entrySet().iterator(); iter.hasNext();) {

			Map.Entry entry = (Map.Entry) iter.next();

			// use Utility.toDate to convert from Timestamp
			Date date = Utility.toDate((Timestamp) entry.getKey());

			if (type == ROAD) {
				// addOrUpdate rather than add: two sessions in the same minute collapse into one
				// point holding the value of the later timestamp in map order.
				roadIR.addOrUpdate(new Minute(date), (Integer) entry.getValue());
			} else {
				ovalIR.addOrUpdate(new Minute(date), (Integer) entry.getValue());
			}
		}

		if (type == ROAD) {

			// now start populating the datasets for display
			roadIRDataset = new TimeSeriesCollection();
			roadIRDataset.addSeries(roadIR);

			try {
				// The clone keeps the full range as roadIRDatasetFull, which downsizeDataset later
				// reads while roadIRDataset gets replaced; if cloning fails the stack trace is
				// printed and the full-range field keeps its previous value.
				roadIRDatasetFull = (TimeSeriesCollection) roadIRDataset.clone();
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}

		} else {

			ovalIRDataset = new TimeSeriesCollection();
			ovalIRDataset.addSeries(ovalIR);

			try {
				ovalIRDatasetFull = (TimeSeriesCollection) ovalIRDataset.clone();
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Turns the safety-rating records into seven series, one per licence class, picking the class
	 * from getSrCat in blocks (0-4 Rookie, 5-8 D, 9-12 C, 13-16 B, 17-20 A, 21-24 Pro, 25-28
	 * Pro/WC). Records with a code outside 0-28 are skipped. Returns the new dataset and also
	 * stores it in roadSRDataset or ovalSRDataset.
	 */
	final TimeSeriesCollection refreshSRTimeSeries(final int type) {

		// All fourteen series are recreated here whichever type is being refreshed.
		roadSR_Rookie = new TimeSeries("Rookie", Minute.class);
		roadSR_D = new TimeSeries("D Class", Minute.class);
		roadSR_C = new TimeSeries("C Class", Minute.class);
		roadSR_B = new TimeSeries("B Class", Minute.class);
		roadSR_A = new TimeSeries("A Class", Minute.class);
		roadSR_Pro = new TimeSeries("Pro", Minute.class);
		roadSR_ProWC = new TimeSeries("Pro/WC", Minute.class);

		ovalSR_Rookie = new TimeSeries("Rookie", Minute.class);
		ovalSR_D = new TimeSeries("D Class", Minute.class);
		ovalSR_C = new TimeSeries("C Class", Minute.class);
		ovalSR_B = new TimeSeries("B Class", Minute.class);
		ovalSR_A = new TimeSeries("A Class", Minute.class);
		ovalSR_Pro = new TimeSeries("Pro", Minute.class);
		ovalSR_ProWC = new TimeSeries("Pro/WC", Minute.class);

		LinkedList<SafetyRecord> safetyRatingData = null;
		SafetyRecord sr;

		if (type == ROAD) {

			safetyRatingData = qe.generateSRGraphData('R');
			// The record from peekLast is overwritten by the loop before it is ever read.
			sr = safetyRatingData.peekLast();

			roadSR_rawData = safetyRatingData;

		} else {

			safetyRatingData = qe.generateSRGraphData('O');
			sr = safetyRatingData.peekLast();

			ovalSR_rawData = safetyRatingData;
		}

		Iterator<SafetyRecord> iter = safetyRatingData.iterator();

		// Starts as an empty series so the first record always counts as a class change;
		// breakTheSRLine does nothing for it because it has no items.
		TimeSeries previousClass = new TimeSeries("dummy", Minute.class);
		TimeSeries currentClass;

		if (type == ROAD) {

			// Each of the four loops below has the same shape: pick the class series, break the
			// line if the class changed, then add the point; only the target series and the
			// plotted value differ.
			if (NORMALISE_ROAD_SR) {

				while (iter.hasNext()) {

					sr = iter.next();
					Date date = Utility.toDate(sr.getTimestamp());

					int classEncoding = sr.getSrCat();
					// Defaulting to previousClass means an out-of-range code leaves the tracked
					// class unchanged, so the next valid record is compared with the last valid
					// one.
					currentClass = previousClass;

					if ((classEncoding >= 0) && (classEncoding <= 4)) {

						// rookie
						currentClass = this.roadSR_Rookie;

						// On a class change the previous series' last point is copied into this
						// one before the new point is added, so the two coloured lines meet.
						if (previousClass != currentClass) {
							breakTheSRLine(previousClass, currentClass, sr);
						}

						// licence category plus the fractional part of the
						// safety rating
						double sr_db = sr.getSr();
						// Example: code 10 with SR 3.47 plots near 10.47, so each class occupies
						// its own band between its code and the next, on one scale running from 0
						// to about 29.
						double srPositive = sr.getSrCat()
								+ (sr_db - ((int) sr_db));

						this.roadSR_Rookie
								.addOrUpdate(new Minute(date), srPositive);

					} else if ((classEncoding >= 5) && (classEncoding <= 8)) {

						// D class
						currentClass = this.roadSR_D;

						if (previousClass != currentClass) {
							breakTheSRLine(previousClass, currentClass, sr);
						}

						double sr_db = sr.getSr();
						double srPositive = sr.getSrCat()
								+ (sr_db - ((int) sr_db));

						roadSR_D.addOrUpdate(new Minute(date), srPositive);

					} else if ((classEncoding >= 9) && (classEncoding <= 12)) {

						// C Class
						currentClass = this.roadSR_C;

						if (previousClass != currentClass) {
							breakTheSRLine(previousClass, currentClass, sr);
						}

						double sr_db = sr.getSr();
						double srPositive = sr.getSrCat()
								+ (sr_db - ((int) sr_db));

						roadSR_C.addOrUpdate(new Minute(date), srPositive);

					} else if ((classEncoding >= 13) && (classEncoding <= 16)) {

						// B Class
						currentClass = this.roadSR_B;

						if (previousClass != currentClass) {
							breakTheSRLine(previousClass, currentClass, sr);
						}

						double sr_db = sr.getSr();
						double srPositive = sr.getSrCat()
								+ (sr_db - ((int) sr_db));

						roadSR_B.addOrUpdate(new Minute(date), srPositive);

					} else if ((classEncoding >= 17) && (classEncoding <= 20)) {

						// A Class
						currentClass = this.roadSR_A;

						if (previousClass != currentClass) {
							breakTheSRLine(previousClass, currentClass, sr);
						}

						double sr_db = sr.getSr();
						double srPositive = sr.getSrCat()
								+ (sr_db - ((int) sr_db));

						roadSR_A.addOrUpdate(new Minute(date), srPositive);

					} else if ((classEncoding >= 21) && (classEncoding <= 24)) {

						// Pro
						currentClass = this.roadSR_Pro;

						if (previousClass != currentClass) {
							breakTheSRLine(previousClass, currentClass, sr);
						}

						double sr_db = sr.getSr();
						double srPositive = sr.getSrCat()
								+ (sr_db - ((int) sr_db));

						this.roadSR_Pro.addOrUpdate(new Minute(date),
								srPositive);

					} else if ((classEncoding >= 25) && (classEncoding <= 28)) {

						// Pro/WC
						currentClass = this.roadSR_ProWC;

						if (previousClass != currentClass) {
							breakTheSRLine(previousClass, currentClass, sr);
						}

						double sr_db = sr.getSr();
						double srPositive = sr.getSrCat()
								+ (sr_db - ((int) sr_db));

						this.roadSR_ProWC.addOrUpdate(new Minute(date),
								srPositive);

					}

					previousClass = currentClass;

				}
			}

			else {

				// no normalising required

				while (iter.hasNext()) {

					// Same classification as the normalised loop, but the raw SR value is plotted
					// and each value is logged at debug level.
					sr = iter.next();
					Date date = Utility.toDate(sr.getTimestamp());

					int classEncoding = sr.getSrCat();
					currentClass = previousClass;

					if ((classEncoding >= 0) && (classEncoding <= 4)) {

						// rookie
						currentClass = this.roadSR_Rookie;

						if (previousClass != currentClass) {
							breakTheSRLine(previousClass, currentClass, sr);
						}

						logger.debug("adding " + sr.getSr());

						this.roadSR_Rookie.addOrUpdate(new Minute(date),
								sr.getSr());

					} else if ((classEncoding >= 5) && (classEncoding <= 8)) {

						// D class
						currentClass = this.roadSR_D;

						if (previousClass != currentClass) {
							breakTheSRLine(previousClass, currentClass, sr);
						}

						logger.debug("adding " + sr.getSr());

						roadSR_D.addOrUpdate(new Minute(date), sr.getSr());

					} else if ((classEncoding >= 9) && (classEncoding <= 12)) {

						// C Class
						currentClass = this.roadSR_C;

						if (previousClass != currentClass) {
							breakTheSRLine(previousClass, currentClass, sr);
						}

						logger.debug("adding " + sr.getSr());

						roadSR_C.addOrUpdate(new Minute(date), sr.getSr());

					} else if ((classEncoding >= 13) && (classEncoding <= 16)) {

						// B Class
						currentClass = this.roadSR_B;

						if (previousClass != currentClass) {
							breakTheSRLine(previousClass, currentClass, sr);
						}

						logger.debug("adding " + sr.getSr());

						roadSR_B.addOrUpdate(new Minute(date), sr.getSr());

					} else if ((classEncoding >= 17) && (classEncoding <= 20)) {

						// A Class
						currentClass = this.roadSR_A;

						if (previousClass != currentClass) {
							breakTheSRLine(previousClass, currentClass, sr);
						}

						logger.debug("adding " + sr.getSr());

						roadSR_A.addOrUpdate(new Minute(date), sr.getSr());

					} else if ((classEncoding >= 21) && (classEncoding <= 24)) {

						// Pro
						currentClass = this.roadSR_Pro;

						if (previousClass != currentClass) {
							breakTheSRLine(previousClass, currentClass, sr);
						}

						logger.debug("adding " + sr.getSr());

						this.roadSR_Pro.addOrUpdate(new Minute(date),
								sr.getSr());

					} else if ((classEncoding >= 25) && (classEncoding <= 28)) {

						// Pro/WC
						currentClass = this.roadSR_ProWC;

						if (previousClass != currentClass) {
							breakTheSRLine(previousClass, currentClass, sr);
						}

						logger.debug("adding " + sr.getSr());

						this.roadSR_ProWC.addOrUpdate(new Minute(date),
								sr.getSr());

					}

					previousClass = currentClass;

				}
			}
		
		} 
		
		else {

			// oval, normalised
			if (NORMALISE_OVAL_SR) {

				// The oval loops mirror the road ones, writing to the oval series and reading
				// NORMALISE_OVAL_SR instead.
				while (iter.hasNext()) {

					sr = iter.next();
					Date date = Utility.toDate(sr.getTimestamp());

					int classEncoding = sr.getSrCat();
					currentClass = previousClass;

					if ((classEncoding >= 0) && (classEncoding <= 4)) {

						// rookie
						currentClass = this.ovalSR_Rookie;

						if (previousClass != currentClass) {
							breakTheSRLine(previousClass, currentClass, sr);
						}

						// licence category plus the fractional part of the
						// safety rating
						double sr_db = sr.getSr();
						double srPositive = sr.getSrCat()
								+ (sr_db - ((int) sr_db));

						this.ovalSR_Rookie
								.addOrUpdate(new Minute(date), srPositive);

					} else if ((classEncoding >= 5) && (classEncoding <= 8)) {

						// D class
						currentClass = this.ovalSR_D;

						if (previousClass != currentClass) {
							breakTheSRLine(previousClass, currentClass, sr);
						}

						double sr_db = sr.getSr();
						double srPositive = sr.getSrCat()
								+ (sr_db - ((int) sr_db));

						ovalSR_D.addOrUpdate(new Minute(date), srPositive);

					} else if ((classEncoding >= 9) && (classEncoding <= 12)) {

						// C Class
						currentClass = this.ovalSR_C;

						if (previousClass != currentClass) {
							breakTheSRLine(previousClass, currentClass, sr);
						}

						double sr_db = sr.getSr();
						double srPositive = sr.getSrCat()
								+ (sr_db - ((int) sr_db));

						ovalSR_C.addOrUpdate(new Minute(date), srPositive);

					} else if ((classEncoding >= 13) && (classEncoding <= 16)) {

						// B Class
						currentClass = this.ovalSR_B;

						if (previousClass != currentClass) {
							breakTheSRLine(previousClass, currentClass, sr);
						}

						double sr_db = sr.getSr();
						double srPositive = sr.getSrCat()
								+ (sr_db - ((int) sr_db));

						ovalSR_B.addOrUpdate(new Minute(date), srPositive);

					} else if ((classEncoding >= 17) && (classEncoding <= 20)) {

						// A Class
						currentClass = this.ovalSR_A;

						if (previousClass != currentClass) {
							breakTheSRLine(previousClass, currentClass, sr);
						}

						double sr_db = sr.getSr();
						double srPositive = sr.getSrCat()
								+ (sr_db - ((int) sr_db));

						ovalSR_A.addOrUpdate(new Minute(date), srPositive);

					} else if ((classEncoding >= 21) && (classEncoding <= 24)) {

						// Pro
						currentClass = this.ovalSR_Pro;

						if (previousClass != currentClass) {
							breakTheSRLine(previousClass, currentClass, sr);
						}

						double sr_db = sr.getSr();
						double srPositive = sr.getSrCat()
								+ (sr_db - ((int) sr_db));

						this.ovalSR_Pro.addOrUpdate(new Minute(date),
								srPositive);

					} else if ((classEncoding >= 25) && (classEncoding <= 28)) {

						// Pro/WC
						currentClass = this.ovalSR_ProWC;

						if (previousClass != currentClass) {
							breakTheSRLine(previousClass, currentClass, sr);
						}

						double sr_db = sr.getSr();
						double srPositive = sr.getSrCat()
								+ (sr_db - ((int) sr_db));

						this.ovalSR_ProWC.addOrUpdate(new Minute(date),
								srPositive);

					}

					previousClass = currentClass;

				}
			} 
			
			else {
				
				// no normalising required

				while (iter.hasNext()) {

					// Raw SR values for oval, without the debug logging the road loop does.
					sr = iter.next();
					Date date = Utility.toDate(sr.getTimestamp());

					int classEncoding = sr.getSrCat();
					currentClass = previousClass;

					if ((classEncoding >= 0) && (classEncoding <= 4)) {

						// rookie
						currentClass = this.ovalSR_Rookie;

						if (previousClass != currentClass) {
							breakTheSRLine(previousClass, currentClass, sr);
						}

						this.ovalSR_Rookie
								.addOrUpdate(new Minute(date), sr.getSr());

					} else if ((classEncoding >= 5) && (classEncoding <= 8)) {

						// D class
						currentClass = this.ovalSR_D;

						if (previousClass != currentClass) {
							breakTheSRLine(previousClass, currentClass, sr);
						}

						ovalSR_D.addOrUpdate(new Minute(date), sr.getSr());

					} else if ((classEncoding >= 9) && (classEncoding <= 12)) {

						// C Class
						currentClass = this.ovalSR_C;

						if (previousClass != currentClass) {
							breakTheSRLine(previousClass, currentClass, sr);
						}

						ovalSR_C.addOrUpdate(new Minute(date), sr.getSr());

					} else if ((classEncoding >= 13) && (classEncoding <= 16)) {

						// B Class
						currentClass = this.ovalSR_B;

						if (previousClass != currentClass) {
							breakTheSRLine(previousClass, currentClass, sr);
						}

						ovalSR_B.addOrUpdate(new Minute(date), sr.getSr());

					} else if ((classEncoding >= 17) && (classEncoding <= 20)) {

						// A Class
						currentClass = this.ovalSR_A;

						if (previousClass != currentClass) {
							breakTheSRLine(previousClass, currentClass, sr);
						}

						ovalSR_A.addOrUpdate(new Minute(date), sr.getSr());

					} else if ((classEncoding >= 21) && (classEncoding <= 24)) {

						// Pro
						currentClass = this.ovalSR_Pro;

						if (previousClass != currentClass) {
							breakTheSRLine(previousClass, currentClass, sr);
						}

						ovalSR_Pro.addOrUpdate(new Minute(date), sr.getSr());

					} else if ((classEncoding >= 25) && (classEncoding <= 28)) {

						// Pro/WC
						currentClass = this.ovalSR_ProWC;

						if (previousClass != currentClass) {
							breakTheSRLine(previousClass, currentClass, sr);
						}

						ovalSR_ProWC.addOrUpdate(new Minute(date), sr.getSr());

					}

					previousClass = currentClass;

				}
				
			}
		}

		// The order of addSeries fixes each series' index; the draw methods colour indexes 0 to 6
		// from red to gray and dash index 6, so this order must stay in step with them.
		if (type == ROAD) {

			roadSRDataset = new TimeSeriesCollection();

			roadSRDataset.addSeries(roadSR_Rookie);
			roadSRDataset.addSeries(roadSR_D);
			roadSRDataset.addSeries(roadSR_C);
			roadSRDataset.addSeries(roadSR_B);
			roadSRDataset.addSeries(roadSR_A);
			roadSRDataset.addSeries(roadSR_Pro);
			roadSRDataset.addSeries(roadSR_ProWC);

			return roadSRDataset;

		} else {

			ovalSRDataset = new TimeSeriesCollection();

			ovalSRDataset.addSeries(ovalSR_Rookie);
			ovalSRDataset.addSeries(ovalSR_D);
			ovalSRDataset.addSeries(ovalSR_C);
			ovalSRDataset.addSeries(ovalSR_B);
			ovalSRDataset.addSeries(ovalSR_A);
			ovalSRDataset.addSeries(ovalSR_Pro);
			ovalSRDataset.addSeries(ovalSR_ProWC);

			return ovalSRDataset;
		}
	}

	/**
	 * Rebuilds both the iRating and the safety-rating data for one discipline; the SR half reads
	 * none of the IR half's output.
	 */
	@SuppressWarnings("unused")
	private void refreshTimeSeries(final int type) {

		refreshIRTimeSeries(type);
		refreshSRTimeSeries(type);
	}

	/**
	 * Joins the outgoing and incoming class lines: the last item of previousClass is added to
	 * currentClass, and a null one minute later is put into previousClass so the renderer leaves a
	 * gap instead of continuing that line. For example, a last D point at 20:15 is copied into C,
	 * and D gets a null at 20:16.
	 */
	private void breakTheSRLine(TimeSeries previousClass,
			TimeSeries currentClass, SafetyRecord sr) {

		int itemCount = previousClass.getItemCount();

		if (itemCount > 0) {

			// carry the last point over to the new class and end the old
			// line with a gap
			TimeSeriesDataItem tsdi = previousClass.getDataItem(itemCount - 1);
			// next() on a Minute period gives the following minute.
			RegularTimePeriod period = tsdi.getPeriod().next();

			currentClass.add(tsdi);
			previousClass.addOrUpdate(period, null);
		}
	}

	/**
	 * reduces the iRating series to about DATAPOINTS points within the
	 * visible date range, recalculates the iRating bounds for the given type
	 * and sets the result as the plot's primary dataset.
	 * 
	 * @param plot
	 * @param sourceDataset
	 * @param type
	 *            whether the data points belong to the road or oval graph
	 * @return the downsized dataset
	 */
	final TimeSeriesCollection downsizeDataset(XYPlot plot,
			TimeSeriesCollection sourceDataset, final int type) {

		DateAxis xAxis = (DateAxis) plot.getDomainAxis();
		XYLineAndShapeRenderer renderer = (XYLineAndShapeRenderer) plot
				.getRenderer();

		// The visible range is read from the date axis as it stands, so the caller must have set
		// the axis to the range it wants shown.
		DateRange dateRange = new DateRange(xAxis.getLowerBound(),
				xAxis.getUpperBound());

		logger.debug("domain/date axis has resized, now between "
				+ dateRange.getLowerDate() + " and " + dateRange.getUpperDate());

		Minute lowerPeriod = new Minute(dateRange.getLowerDate());
		Minute upperPeriod = new Minute(dateRange.getUpperDate());

		TimeSeries downsizedSeries;
		TimeSeriesCollection destinationDataset = new TimeSeriesCollection();
		// Only series 0 is read; the iRating datasets built by refreshIRTimeSeries hold exactly
		// one series.
		TimeSeries sourceSeries = sourceDataset.getSeries(0);

		// do not clear the source series, it is needed for the full range
		downsizedSeries = new TimeSeries("iRating", Minute.class);
		TimeSeries tempSeries = null;

		try {
			// createCopy builds a new series from the items whose minutes lie between the two
			// bounds, so the source series is left intact.
			tempSeries = sourceSeries.createCopy(lowerPeriod, upperPeriod);
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}

		int tempSeriesCount = tempSeries.getItemCount();

		logger.debug("tempSeries has " + tempSeriesCount + " data points");

		// Example: 150 visible points give portion 2.0, so indexes 0, 2, ..., 148 are kept (75
		// points) and index 149 is appended below; 75 or fewer visible points are used as they
		// are.
		if (tempSeriesCount > DATAPOINTS) {

			double portion = (double) tempSeriesCount / DATAPOINTS;

			logger.debug("need to keep one datapoint for every " + portion
					+ " in the tempSeries");

			// x advances by a fractional step and is truncated to an index, so the kept points are
			// spread evenly and the index stays below tempSeriesCount.
			for (double x = 0.0; x < tempSeriesCount; x += portion) {
				logger.debug("adding data from tempSeries index " + (int) x);
				downsizedSeries.add(tempSeries.getDataItem((int) x));
				logger.debug("downsizedSeries now contains "
						+ downsizedSeries.getItemCount() + " datapoints");
			}

			// add throws SeriesException when the last item's minute is already present, which
			// happens when the stride landed on it; the exception is swallowed.
			try {
				// make sure the last point is included
				downsizedSeries.add(tempSeries.getDataItem(tempSeries
						.getItemCount() - 1));
			} catch (SeriesException e) {
				// duplicate datapoint, this is not actually a problem
			}

		} else {

			logger.debug("the selected date range already has less than " + DATAPOINTS + " datapoints");
			logger.debug("no need to downsize the data series");
			// The copied series is used directly, so the neighbour points added below go into this
			// copy and not the source.
			downsizedSeries = tempSeries;

		}

		// Example: if the kept points run from source index 40 to 90, items 39 and 91 are added
		// too, so the line continues to the plot edges; at either end of the source series there
		// is no neighbour and none is added.
		if (downsizedSeries.getItemCount() > 0) {

			// add the neighbouring points outside the range so the line
			// spans the edges of the graph
			RegularTimePeriod startPeriod = downsizedSeries.getDataItem(0)
					.getPeriod();
			RegularTimePeriod endPeriod = downsizedSeries.getDataItem(
					downsizedSeries.getItemCount() - 1).getPeriod();

			int startIndex = sourceSeries.getIndex(startPeriod);
			int endIndex = sourceSeries.getIndex(endPeriod);

			if (startIndex > 0) {
				downsizedSeries.add(sourceSeries.getDataItem(startIndex - 1));
			}

			if (endIndex < sourceSeries.getItemCount() - 1) {
				downsizedSeries.add(sourceSeries.getDataItem(endIndex + 1));
			}
		} else if (downsizedSeries.getItemCount() == 0) {
			// nothing in the visible range, fall back to the full series
			logger.debug("adding all the datapoints into the current collection");
			// Here the source series object itself goes into the new dataset, so it is shared with
			// sourceDataset rather than copied.
			downsizedSeries = sourceSeries;
		}

		// Bounds are rebuilt from the points now displayed, replacing whatever refreshBounds or an
		// earlier call left.
		upperBoundIR[type] = 0;
		lowerBoundIR[type] = 9999999;

		for (int i = 0; i < downsizedSeries.getItemCount(); i++) {

			if (upperBoundIR[type] < downsizedSeries.getValue(i).intValue()) {
				upperBoundIR[type] = downsizedSeries.getValue(i)
						.intValue();
			}

			if (lowerBoundIR[type] > downsizedSeries.getValue(i).intValue()) {
				lowerBoundIR[type] = downsizedSeries.getValue(i)
						.intValue();
			}
		}

		// Example: values from 1500 to 2100 give padding 30, so the axis runs 1470 to 2130; a flat
		// 1800 series gets the minimum 10, giving 1790 to 1810. The compound assignments on the
		// int arrays truncate any fractional result.
		double packingFactor = 0.05 * (upperBoundIR[type] - lowerBoundIR[type]);

		// allow at least 10 points either side
		if (packingFactor < 10) {
			packingFactor = 10;
		}

		logger.debug("adjusting bounds with a packing factor of "
				+ packingFactor);

		upperBoundIR[type] += packingFactor;
		lowerBoundIR[type] -= packingFactor;

		// reset negative or implausibly large lower bounds
		if ((lowerBoundIR[type] < 0) || (lowerBoundIR[type] > 9990000)) {
			// With an empty series the sentinels survive the loop, so the lower bound becomes
			// 9999989 and is caught here, giving bounds 0 to 10.
			lowerBoundIR[type] = 0;
		}

		logger.debug("bounds are " + lowerBoundIR[type] + " to "
				+ upperBoundIR[type]);
		logger.debug("downsizedSeries has "
				+ downsizedSeries.getItemCount() + " data points");

		destinationDataset.addSeries(downsizedSeries);
		// Replaces the plot's primary dataset; the caller also gets it back to store in its own
		// static field.
		plot.setDataset(0, destinationDataset);
		return destinationDataset;
	}

	/**
	 * Builds the road tab: a time-series chart of the road iRating dataset on the left axis, the
	 * seven road safety-rating series on a second, right-hand axis, then the date-range combo,
	 * navigation and toggle controls and a help line. Reads the static datasets, so road data must
	 * have been refreshed by some instance first.
	 */
	@SuppressWarnings("static-access")
	public void drawRoadGraph(final TabFolder tabFolder) {

		final TabItem roadTrackTabItem = new TabItem(tabFolder, SWT.NONE);
		roadTrackTabItem.setText("Road iR/SR Graph");

		logger.debug("creating road graph");

		// The chart starts with roadIRDataset as dataset 0; with line smoothing on it is replaced
		// by a downsized dataset further down.
		final JFreeChart chart = ChartFactory.createTimeSeriesChart(
				"", // title
				"Session Date", // x-axis label
				"iRating", // y-axis label
				roadIRDataset, // data
				true, // create legend?
				true, // generate tooltips?
				false // generate URLs?
				);

		chart.setBackgroundPaint(Color.WHITE);
		chart.setBorderVisible(false);
		chart.setBorderPaint(Color.BLACK);

		// The display name plus licence type goes in as a subtitle while the main title is left
		// empty.
		TextTitle chartTitle = new TextTitle(
				qe.getDisplayName() + " " + "Road Licence");
		chart.addSubtitle(chartTitle);

		XYPlot plot = (XYPlot) chart.getPlot();

		plot.setOrientation(PlotOrientation.VERTICAL);
		plot.setBackgroundPaint(ChartColor.LIGHT_GRAY);

		plot.setDomainGridlinePaint(Color.WHITE);
		plot.setRangeGridlinePaint(Color.WHITE);
		plot.setDomainPannable(false);

		plot.setAxisOffset(new RectangleInsets(5.0, 5.0, 5.0, 5.0));

		plot.setDomainCrosshairVisible(false);
		plot.setRangeCrosshairVisible(false);

		DateAxis dateAxis = (DateAxis) plot.getDomainAxis();

		dateAxis.setLabelPaint(Color.BLACK);
		dateAxis.setAxisLinePaint(Color.DARK_GRAY);
		dateAxis.setTickLabelPaint(Color.BLACK);
		dateAxis.setTickMarkPaint(Color.DARK_GRAY);
		dateAxis.setLabelFont(axisLabelFont);
		dateAxis.setTickLabelFont(axisLabelFont);

		XYLineAndShapeRenderer renderer = (XYLineAndShapeRenderer) plot
				.getRenderer();

		renderer.setBaseShapesVisible(true);
		renderer.setBaseShapesFilled(true);
		// Reuses the shape the renderer would give series 1 as the base shape for every iRating
		// point.
		renderer.setBaseShape(renderer.getItemShape(1, 1));
		renderer.setDrawOutlines(true);
		renderer.setUseFillPaint(true);
		renderer.setBaseFillPaint(Color.WHITE);

		renderer.setDrawSeriesLineAsPath(false);

		// Series 0 is the only series in the iRating dataset.
		renderer.setSeriesPaint(0, ChartColor.DARK_RED);

		renderer.setSeriesStroke(0, new BasicStroke(2.0f));

		// irating axis
		NumberAxis rangeAxis = new IRatingAxis(this, "Road iRating");

		// clearRangeAxes removes the default axis, so index 0 is the custom iRating axis and index
		// 1 the safety-rating axis added below.
		plot.clearRangeAxes();
		plot.setRangeAxis(0, rangeAxis);

		// safety rating axis
		NumberAxis rangeAxisSR = new SafetyRatingAxis(this, "Safety Rating");

		rangeAxis.addChangeListener(new AxisRangeLogger(this, rangeAxis));

		rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
		rangeAxis.setLabelFont(axisLabelFont);
		rangeAxis.setTickLabelFont(axisLabelFont);

		rangeAxis.setFixedDimension(15.0);

		rangeAxis.setLabelPaint(ChartColor.BLACK);
		rangeAxis.setAxisLinePaint(ChartColor.DARK_GRAY);
		rangeAxis.setTickLabelPaint(ChartColor.BLACK);
		rangeAxis.setTickMarkPaint(ChartColor.DARK_GRAY);

		final DateAxis xAxis = (DateAxis) chart.getXYPlot().getDomainAxis();

		// Downsizing runs before DateAxisFollower is registered, so the dataset swap it makes is
		// not reported to that listener; its result replaces the static roadIRDataset reference.
		if (lineSmoothing) {
			roadIRDataset = downsizeDataset(plot, roadIRDatasetFull, ROAD);
		}

		xAxis.addChangeListener(new DateAxisFollower(this, plot, chart,
				xAxis, chartTitle));

		xAxis.setLabelFont(axisLabelFont);
		rangeAxisSR.setLabelFont(axisLabelFont);
		rangeAxisSR.setTickLabelFont(axisLabelFont);

		rangeAxisSR.setFixedDimension(10.0);
		rangeAxisSR
		.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
		rangeAxisSR.setTickMarksVisible(true);

		rangeAxisSR.setLabelPaint(ChartColor.BLACK);
		rangeAxisSR.setAxisLinePaint(ChartColor.DARK_GRAY);
		rangeAxisSR.setTickLabelPaint(ChartColor.BLACK);
		rangeAxisSR.setTickMarkPaint(ChartColor.DARK_GRAY);

		// Auto range with zero excluded lets the iRating axis fit around the data instead of
		// starting at 0.
		rangeAxis.setAutoRange(true);
		rangeAxis.setAutoRangeIncludesZero(false);

		plot.setRangeAxis(1, rangeAxisSR);
		plot.setRangeAxisLocation(1, AxisLocation.BOTTOM_OR_RIGHT);

		// The safety-rating dataset goes in slot 1 and is mapped to range axis 1, so it is scaled
		// independently of the iRating axis.
		plot.setDataset(1, roadSRDataset);

		plot.mapDatasetToRangeAxis(1, 1);

		// A separate renderer for dataset 1 draws lines only, without the point shapes used for
		// iRating.
		XYLineAndShapeRenderer rendererNoShapes = new XYLineAndShapeRenderer();

		// With auto-populated strokes off, every series uses the 2-pixel base stroke except the
		// dashed one set for index 6.
		rendererNoShapes.setAutoPopulateSeriesStroke(false);
		rendererNoShapes.setBaseStroke(new BasicStroke(2.0f));
		// dashed line for Pro/WC
		rendererNoShapes.setSeriesStroke(6, new BasicStroke(2.0f,
				BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 2.0f,
				new float[] { 10.0f, 6.0f }, 0.0f));

		// one colour per licence class
		rendererNoShapes.setSeriesPaint(0, ChartColor.RED);
		rendererNoShapes.setSeriesPaint(1, ChartColor.ORANGE);
		rendererNoShapes.setSeriesPaint(2, ChartColor.YELLOW);
		rendererNoShapes.setSeriesPaint(3, ChartColor.GREEN);
		rendererNoShapes.setSeriesPaint(4, ChartColor.BLUE);
		rendererNoShapes.setSeriesPaint(5, ChartColor.BLACK);
		rendererNoShapes.setSeriesPaint(6, ChartColor.GRAY);

		rendererNoShapes.setBaseShapesVisible(false);
		rendererNoShapes.setBaseShapesFilled(false);
		plot.setRenderer(1, rendererNoShapes);

		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 1;

		Composite parent = new Composite(tabFolder, SWT.NONE);
		parent.setLayout(gridLayout);
		roadTrackTabItem.setControl(parent);

		// Entries appear in this order and index 0 (All Events) starts selected;
		// DateRangeComboListener is given this chart's date axis to act on.
		dateRangeComboRoad = new Combo(parent, SWT.READ_ONLY);
		dateRangeComboRoad.setItems(new String[] { "All Events",
				"Last 12 Months", "Last 3 Months", "Last 7 Days" });
		GridData gd_combo_1 = new GridData(SWT.RIGHT, SWT.CENTER, false, false,
				1, 1);
		dateRangeComboRoad.setLayoutData(gd_combo_1);
		dateRangeComboRoad.select(0);

		dateRangeComboRoad.addSelectionListener(new DateRangeComboListener(this,
				xAxis));

		// The last argument asks ChartComposite to draw through an off-screen buffer.
		final ChartComposite frame = new ChartComposite(parent, SWT.NONE,
				chart, true);

		// Only the chart area grabs extra space, so resizing the tab grows the chart while the
		// combo, controls and help line keep their height.
		GridData gd = new GridData();
		gd.horizontalAlignment = GridData.FILL;
		gd.verticalAlignment = GridData.FILL;
		gd.grabExcessHorizontalSpace = true;
		gd.grabExcessVerticalSpace = true;
		frame.setLayoutData(gd);

		graphControlsComp = new Composite(parent, SWT.NONE);
		graphControlsComp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER,
				false, false, 1, 1));
		// Five columns hold, left to right, the earlier button, the three tick boxes and the later
		// button.
		graphControlsComp.setLayout(new GridLayout(5, false));

		Button previousSelectionButton = new Button(graphControlsComp, SWT.NONE);
		previousSelectionButton
		.setToolTipText("Adjust range three months earlier");
		GridData gd_previousSelectionButton = new GridData(
				SWT.BEGINNING, SWT.CENTER, true, false, 1, 1);
		gd_previousSelectionButton.widthHint = 75;
		previousSelectionButton.setLayoutData(gd_previousSelectionButton);
		previousSelectionButton.setBounds(0, 0, 75, 25);
		previousSelectionButton.setText("<<");

		// RangeShiftListener and LaterRangeShiftListener each receive the date axis they move.
		previousSelectionButton.addSelectionListener(new RangeShiftListener(
				this, xAxis));

		final Button showIrTickBox = new Button(graphControlsComp, SWT.CHECK);
		showIrTickBox.setBounds(0, 0, 93, 16);
		showIrTickBox.setSelection(true);
		showIrTickBox.setText("Show iRating");

		showIrTickBox.addSelectionListener(new ShowIRatingListener(this,
				renderer));

		Button showSrTickBox = new Button(graphControlsComp, SWT.CHECK);
		showSrTickBox.setSelection(true);
		showSrTickBox.setText("Show Safety Rating");

		Button normaliseSrTickbox = new Button(graphControlsComp, SWT.CHECK);
		normaliseSrTickbox
		.setToolTipText("Limit safety rating to between 0 and 5 only");
		normaliseSrTickbox.setSelection(true);
		normaliseSrTickbox.setText("Normalise SR");

		// The normalise tick box starts checked, matching the initial true value of
		// NORMALISE_ROAD_SR.
		normaliseSrTickbox.addSelectionListener(new NormaliseSRListener(this,
				plot, rangeAxisSR));

		// Registered only after the normalise tick box exists, because this listener is handed
		// that box.
		showSrTickBox.addSelectionListener(new ShowSafetyRatingListener(this,
				rendererNoShapes, normaliseSrTickbox));

		Button nextSelectionButton = new Button(graphControlsComp, SWT.NONE);
		nextSelectionButton
		.setToolTipText("Adjust range three months later");
		GridData gd_nextSelectionButton = new GridData(
				SWT.END, SWT.CENTER, true, false, 1, 1);
		gd_nextSelectionButton.widthHint = 75;
		nextSelectionButton.setLayoutData(gd_nextSelectionButton);
		nextSelectionButton.setBounds(0, 0, 75, 25);
		nextSelectionButton.setText(">>");

		nextSelectionButton.addSelectionListener(new LaterRangeShiftListener(this,
				xAxis));

		styledText = new StyledText(parent, SWT.BORDER);
		styledText.setDoubleClickEnabled(false);
		styledText.setEditable(false);
		styledText.setBottomMargin(5);
		styledText.setTopMargin(5);
		styledText.setRightMargin(5);
		styledText.setLeftMargin(5);
		styledText.setFont(SWTResourceManager.getFont("Segoe UI", 8, SWT.NORMAL));
		styledText
		.setText("Right click in the graph area for additional features "
				+ "(e.g. save graph as image)");
		styledText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false,
				1, 1));

		// The lowest and highest whole-day ticks are taken after downsizing and axis setup, so the
		// subtitle shows the range the chart opens with.
		lowestRoadDate = xAxis.calculateLowestVisibleTickValue(new
				DateTickUnit(DateTickUnit.DAY, 1));
		highestRoadDate = xAxis.calculateHighestVisibleTickValue(new
				DateTickUnit(DateTickUnit.DAY, 1));
		roadDateSubtitle = new TextTitle(df.format(lowestRoadDate)
				+ " - " + df.format(highestRoadDate));
		chart.addSubtitle(roadDateSubtitle);

	}

	/**
	 * Same layout and wiring as drawRoadGraph, but for oval: it reads ovalIRDataset,
	 * ovalIRDatasetFull and ovalSRDataset, uses the Oval axis and listener classes, passes OVAL to
	 * downsizeDataset, and stores its subtitle and date bounds in the oval fields.
	 */
	@SuppressWarnings("static-access")
	public void drawOvalGraph(final TabFolder tabFolder) {

		final TabItem ovalTrackTabItem = new TabItem(tabFolder, SWT.NONE);
		ovalTrackTabItem.setText("Oval iR/SR Graph");

		logger.debug("creating oval graph");

		// ovalIRDataset is still null here if no instance has refreshed oval data.
		final JFreeChart chart = ChartFactory.createTimeSeriesChart(
				"", // title
				"Session Date", // x-axis label
				"iRating", // y-axis label
				ovalIRDataset, // data
				true, // create legend?
				true, // generate tooltips?
				false // generate URLs?
				);

		chart.setBackgroundPaint(Color.WHITE);
		chart.setBorderVisible(false);
		chart.setBorderPaint(Color.BLACK);

		TextTitle chartTitle = new TextTitle(
				qe.getDisplayName() + " " + "Oval Licence");
		chart.addSubtitle(chartTitle);

		XYPlot plot = (XYPlot) chart.getPlot();

		plot.setOrientation(PlotOrientation.VERTICAL);
		plot.setBackgroundPaint(ChartColor.LIGHT_GRAY);

		plot.setDomainGridlinePaint(Color.WHITE);
		plot.setRangeGridlinePaint(Color.WHITE);
		plot.setDomainPannable(false);

		plot.setAxisOffset(new RectangleInsets(5.0, 5.0, 5.0, 5.0));

		plot.setDomainCrosshairVisible(false);
		plot.setRangeCrosshairVisible(false);

		DateAxis dateAxis = (DateAxis) plot.getDomainAxis();

		dateAxis.setLabelPaint(Color.BLACK);
		dateAxis.setAxisLinePaint(Color.DARK_GRAY);
		dateAxis.setTickLabelPaint(Color.BLACK);
		dateAxis.setTickMarkPaint(Color.DARK_GRAY);
		dateAxis.setLabelFont(axisLabelFont);
		dateAxis.setTickLabelFont(axisLabelFont);

		XYLineAndShapeRenderer renderer = (XYLineAndShapeRenderer) plot
				.getRenderer();

		renderer.setBaseShapesVisible(true);
		renderer.setBaseShapesFilled(true);
		renderer.setBaseShape(renderer.getItemShape(1, 1));
		renderer.setDrawOutlines(true);
		renderer.setUseFillPaint(true);
		renderer.setBaseFillPaint(Color.WHITE);

		renderer.setDrawSeriesLineAsPath(false);

		renderer.setSeriesPaint(0, ChartColor.DARK_RED);

		renderer.setSeriesStroke(0, new BasicStroke(2.0f));

		// irating axis
		NumberAxis rangeAxis = new OvalIRatingAxis(this, "Oval iRating");

		plot.clearRangeAxes();
		plot.setRangeAxis(0, rangeAxis);

		// safety rating axis
		NumberAxis rangeAxisSR = new OvalSafetyRatingAxis(this, "Safety Rating");

		rangeAxis.addChangeListener(new OvalAxisRangeLogger(this, rangeAxis));

		rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
		rangeAxis.setLabelFont(axisLabelFont);
		rangeAxis.setTickLabelFont(axisLabelFont);

		rangeAxis.setFixedDimension(15.0);

		rangeAxis.setLabelPaint(ChartColor.BLACK);
		rangeAxis.setAxisLinePaint(ChartColor.DARK_GRAY);
		rangeAxis.setTickLabelPaint(ChartColor.BLACK);
		rangeAxis.setTickMarkPaint(ChartColor.DARK_GRAY);

		final DateAxis xAxis = (DateAxis) chart.getXYPlot().getDomainAxis();

		// As on the road tab, the downsized dataset replaces ovalIRDataset before
		// OvalDateAxisFollower is attached.
		if (lineSmoothing) {
			ovalIRDataset = downsizeDataset(plot, ovalIRDatasetFull, OVAL);
		}

		xAxis.addChangeListener(new OvalDateAxisFollower(this, plot, chart,
				xAxis, chartTitle));

		xAxis.setLabelFont(axisLabelFont);
		rangeAxisSR.setLabelFont(axisLabelFont);
		rangeAxisSR.setTickLabelFont(axisLabelFont);

		rangeAxisSR.setFixedDimension(10.0);
		rangeAxisSR
		.setStandardTickUnits(NumberAxis.createIntegerTickUnits());

		rangeAxisSR.setTickMarksVisible(true);

		rangeAxisSR.setLabelPaint(ChartColor.BLACK);
		rangeAxisSR.setAxisLinePaint(ChartColor.DARK_GRAY);
		rangeAxisSR.setTickLabelPaint(ChartColor.BLACK);
		rangeAxisSR.setTickMarkPaint(ChartColor.DARK_GRAY);

		rangeAxis.setAutoRange(true);
		rangeAxis.setAutoRangeIncludesZero(false);

		plot.setRangeAxis(1, rangeAxisSR);
		plot.setRangeAxisLocation(1, AxisLocation.BOTTOM_OR_RIGHT);

		// Oval safety ratings use dataset slot 1 and the right-hand axis, with the same class
		// colours and dashed Pro/WC line as the road tab.
		plot.setDataset(1, ovalSRDataset);
		plot.mapDatasetToRangeAxis(1, 1);

		XYLineAndShapeRenderer rendererNoShapes = new XYLineAndShapeRenderer();

		rendererNoShapes.setAutoPopulateSeriesStroke(false);
		rendererNoShapes.setBaseStroke(new BasicStroke(2.0f));
		// dashed line for Pro/WC
		rendererNoShapes.setSeriesStroke(6, new BasicStroke(2.0f,
				BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 2.0f,
				new float[] { 10.0f, 6.0f }, 0.0f));

		// one colour per licence class
		rendererNoShapes.setSeriesPaint(0, ChartColor.RED);
		rendererNoShapes.setSeriesPaint(1, ChartColor.ORANGE);
		rendererNoShapes.setSeriesPaint(2, ChartColor.YELLOW);
		rendererNoShapes.setSeriesPaint(3, ChartColor.GREEN);
		rendererNoShapes.setSeriesPaint(4, ChartColor.BLUE);
		rendererNoShapes.setSeriesPaint(5, ChartColor.BLACK);
		rendererNoShapes.setSeriesPaint(6, ChartColor.GRAY);

		rendererNoShapes.setBaseShapesVisible(false);
		rendererNoShapes.setBaseShapesFilled(false);
		plot.setRenderer(1, rendererNoShapes);

		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 1;

		Composite parent = new Composite(tabFolder, SWT.NONE);
		parent.setLayout(gridLayout);
		ovalTrackTabItem.setControl(parent);

		// Same entries and default as the road combo; OvalDateRangeComboListener gets this chart's
		// date axis.
		dateRangeComboOval = new Combo(parent, SWT.READ_ONLY);
		dateRangeComboOval.setItems(new String[] { "All Events",
				"Last 12 Months", "Last 3 Months", "Last 7 Days" });
		dateRangeComboOval.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER,
				false, false, 1, 1));
		dateRangeComboOval.select(0);

		dateRangeComboOval.addSelectionListener(new OvalDateRangeComboListener(this,
				xAxis));

		final ChartComposite frame = new ChartComposite(parent, SWT.NONE,
				chart, true);

		GridData gd = new GridData();
		gd.horizontalAlignment = GridData.FILL;
		gd.verticalAlignment = GridData.FILL;
		gd.grabExcessHorizontalSpace = true;
		gd.grabExcessVerticalSpace = true;
		frame.setLayoutData(gd);

		// Overwrites the static graphControlsComp that drawRoadGraph set.
		graphControlsComp = new Composite(parent, SWT.NONE);
		graphControlsComp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER,
				false, false, 1, 1));
		graphControlsComp.setLayout(new GridLayout(5, false));

		Button previousSelectionButton = new Button(graphControlsComp, SWT.NONE);
		previousSelectionButton
		.setToolTipText("Adjust range three months earlier");

		GridData gd_previousSelectionButton = new GridData(
				SWT.BEGINNING, SWT.CENTER, true, false, 1, 1);
		gd_previousSelectionButton.widthHint = 75;
		previousSelectionButton.setLayoutData(gd_previousSelectionButton);
		previousSelectionButton.setBounds(0, 0, 75, 25);
		previousSelectionButton.setText("<<");

		previousSelectionButton.addSelectionListener(new OvalRangeShiftListener(
				this, xAxis));

		final Button showIrTickBox = new Button(graphControlsComp, SWT.CHECK);
		showIrTickBox.setBounds(0, 0, 93, 16);
		showIrTickBox.setSelection(true);
		showIrTickBox.setText("Show iRating");

		showIrTickBox.addSelectionListener(new OvalShowIRatingListener(this,
				renderer));

		Button showSrTickBox = new Button(graphControlsComp, SWT.CHECK);
		showSrTickBox.setSelection(true);
		showSrTickBox.setText("Show Safety Rating");

		Button normaliseSrTickbox = new Button(graphControlsComp, SWT.CHECK);
		normaliseSrTickbox
		.setToolTipText("Limit safety rating to between 0 and 5 only");
		normaliseSrTickbox.setSelection(true);
		normaliseSrTickbox.setText("Normalise SR");

		normaliseSrTickbox.addSelectionListener(new OvalNormaliseSRListener(this,
				plot, rangeAxisSR));

		showSrTickBox.addSelectionListener(new OvalShowSafetyRatingListener(this,
				rendererNoShapes, normaliseSrTickbox));

		Button nextSelectionButton = new Button(graphControlsComp, SWT.NONE);
		nextSelectionButton.setToolTipText("Adjust range three months later");
		GridData gd_nextSelectionButton = new GridData(
				SWT.END, SWT.CENTER, true, false, 1, 1);
		gd_nextSelectionButton.widthHint = 75;
		nextSelectionButton.setLayoutData(gd_nextSelectionButton);
		nextSelectionButton.setBounds(0, 0, 75, 25);
		nextSelectionButton.setText(">>");

		nextSelectionButton.addSelectionListener(new OvalLaterRangeShiftListener(this,
				xAxis));

		// styledText is likewise reassigned to this tab's help line.
		styledText = new StyledText(parent, SWT.BORDER);
		styledText.setDoubleClickEnabled(false);
		styledText.setEditable(false);
		styledText.setBottomMargin(5);
		styledText.setTopMargin(5);
		styledText.setRightMargin(5);
		styledText.setLeftMargin(5);
		styledText.setFont(SWTResourceManager.getFont("Segoe UI", 8, SWT.NORMAL));
		styledText
		.setText("Right click in the graph area for additional features "
				+ "(e.g. save graph as image)");
		styledText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false,
				1, 1));

		// Visible whole-day bounds for the oval subtitle, computed as on the road tab.
		lowestOvalDate = xAxis.calculateLowestVisibleTickValue(new
				DateTickUnit(DateTickUnit.DAY, 1));
		highestOvalDate = xAxis.calculateHighestVisibleTickValue(new
				DateTickUnit(DateTickUnit.DAY, 1));
		ovalDateSubtitle = new TextTitle(df.format(lowestOvalDate)
				+ " - " + df.format(highestOvalDate));
		chart.addSubtitle(ovalDateSubtitle);
	}
}
