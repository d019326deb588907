/*
 * Holds one subsession's outcome: id, car, track, `sof` value and the rival list. Each
 * construction also resets log4j and reconfigures it from "log4j/log4j.properties".
 */
package entity;

import java.util.List;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class Result {
    private static final Logger logger = Logger.getRootLogger();
    public int subsession;
    public String car;
    public String track;
    public List<Rival> rivals;
    public int sof;

	public Result(int subsession, List<Rival> rivalList, int SOF, String car, String track) {
        // The reset removes the appenders from any earlier configuration, so repeated construction
        // does not pile up console appenders.
        BasicConfigurator.resetConfiguration();
        BasicConfigurator.configure();
        PropertyConfigurator.configure("log4j/log4j.properties");
		this.subsession = subsession;
		this.rivals = rivalList;		// refers to List instance
        this.sof = SOF;
        this.car = car;
        this.track = track;
        logger.info("Created Results from subsession " + subsession);
    }
}
