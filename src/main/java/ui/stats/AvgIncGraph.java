package ui.stats;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.eclipse.swt.widgets.TabFolder;

/**
 * Provides functions for creating the player average incidents statistic graph
 *
 */
public class AvgIncGraph extends RollingAvgGraph {
    private static final Logger logger = Logger.getRootLogger();
    private static final String DATACOLUMN = "Inc";

    static {
        // Configure log4j for creating output logs
        BasicConfigurator.resetConfiguration();
        // Resetting first clears appenders left by an earlier class load, so the console appender
        // is not added twice. Every load of this class reconfigures the shared root logger.
        BasicConfigurator.configure();
        PropertyConfigurator.configure("log4j/log4j.properties");
    }

    /**
     * Creates the player average incidents statistic graph
     * @param tabFolder Tabfolder the graph is being placed in
     */
    public void drawGraph(TabFolder tabFolder){
        super.drawDoubleGraph(tabFolder, DATACOLUMN);
    }
}
