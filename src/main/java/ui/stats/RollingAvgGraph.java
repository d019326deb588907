/*
 * Builds one tab in a TabFolder that charts the rolling average of a chosen column over time. A
 * discipline combo and a car combo pick the data. Changing the discipline reloads the car list
 * from QueryEngine, resets it to "ALL" and redraws. Changing the car asks QueryEngine for a new
 * time series, using the integer or double query depending on how the tab was created. Both
 * listeners work on one shared TimeSeriesCollection that backs the chart.
 */
package ui.stats;

import db.QueryEngine;

import java.awt.BasicStroke;
import java.awt.Color;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.jfree.chart.ChartColor;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.experimental.chart.swt.ChartComposite;

import ui.UI;

/**
 * draws a Driver Stats tab with the rolling average of one SUBSESSION column over the driver's races,
 * for a chosen discipline and car
 */
public class RollingAvgGraph {
	private static final Logger logger = Logger.getRootLogger();
	private static final String[] DISCIPLINE = {"Road & Oval", "Road", "Oval"};
	/**
	 * Parallel to DISCIPLINE by index, so a combo index picks the matching SQL IN list; for
	 * example, index 1, "Road", gives "('R')".
	 */
	private static final String[] TYPE = {"('R','O')", "('R')", "('O')"};

	public void drawIntegerGraph(TabFolder tabFolder, String column) {
		drawGraph(tabFolder, column, true);
	}

	public void drawDoubleGraph(TabFolder tabFolder, String column) {
		drawGraph(tabFolder, column, false);
	}

	/**
	 * integerColumn is fixed when the tab is built and decides which QueryEngine query every later
	 * redraw uses.
	 */
	private void drawGraph(TabFolder tabFolder, final String column, final boolean integerColumn) {
		final QueryEngine qe = UI.getQe();
		TabItem tabItem = new TabItem(tabFolder, SWT.NONE);
		tabItem.setText("Avg " + column);
		logger.debug("creating rolling average graph of " + column);

		Composite parent = new Composite(tabFolder, SWT.NONE);
		parent.setLayout(new GridLayout(2, false));
		tabItem.setControl(parent);

		final Combo disciplineChoice = new Combo(parent, SWT.READ_ONLY);
		disciplineChoice.setItems(DISCIPLINE);
		disciplineChoice.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false, 1, 1));
		// Selecting index 0 before the first listener call means getSelectionIndex returns 0
		// rather than -1 when TYPE is indexed.
		disciplineChoice.select(0);
		final Combo carChoice = new Combo(parent, SWT.READ_ONLY);
		// Left empty here; disciplineListener fills it.
		carChoice.setVisibleItemCount(10);

		// The chart reads from this dataset, so the listeners only need to swap its series to
		// change what is drawn.
		final TimeSeriesCollection dataset = new TimeSeriesCollection();
		JFreeChart chart = ChartFactory.createTimeSeriesChart("", "Session Date", "Average " + column, dataset, true, true, false);
		chart.setBackgroundPaint(Color.WHITE);
		XYPlot plot = (XYPlot) chart.getPlot();
		plot.setBackgroundPaint(ChartColor.LIGHT_GRAY);
		plot.setDomainGridlinePaint(Color.WHITE);
		plot.setRangeGridlinePaint(Color.WHITE);
		// Series index 0 styles the single series that carListener adds.
		plot.getRenderer().setSeriesPaint(0, ChartColor.DARK_RED);
		plot.getRenderer().setSeriesStroke(0, new BasicStroke(2.0f));
		ChartComposite frame = new ChartComposite(parent, SWT.NONE, chart, true);
		frame.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));

		final SelectionAdapter carListener = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				String types = TYPE[disciplineChoice.getSelectionIndex()];
				// Index 0 is the "ALL" entry inserted by disciplineListener, and that text is
				// passed to the query as the car.
				String car = carChoice.getItem(carChoice.getSelectionIndex());
				// Clearing first leaves exactly one series, which then takes the styling set for
				// index 0.
				dataset.removeAllSeries();
				dataset.addSeries(integerColumn ? qe.getRollingAvgIntegerGraph(column, types, car)
						: qe.getRollingAvgDoubleGraph(column, types, car));
			}
		};
		SelectionAdapter disciplineListener = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				List<String> cars = QueryEngine.getVehicleList(TYPE[disciplineChoice.getSelectionIndex()]);
				// The vehicle list is modified in place here, so "ALL" becomes the first choice.
				cars.add(0, "ALL");
				carChoice.setItems(cars.toArray(new String[0]));
				carChoice.select(0);
				// Calling setItems and select from code does not fire SWT selection events, so the
				// graph is redrawn explicitly for the new car list.
				carListener.widgetSelected(e);
			}
		};
		carChoice.addSelectionListener(carListener);
		disciplineChoice.addSelectionListener(disciplineListener);
		// Neither listener reads its event argument, so passing null works. This call fills the
		// car list and draws the first graph as soon as the tab is built.
		disciplineListener.widgetSelected(null);
	}
}
