/*
 * Wraps one track name, fixed at construction because its setter is private; creating one logs the
 * name at debug level.
 */
package entity;

import org.apache.log4j.Logger;

public class Track {

    private static final Logger logger = Logger.getRootLogger();

    private String trackname;

    public String getTrackname() {
        return trackname;
    }

    private void setTrackname(String trackname) {
        this.trackname = trackname;
    }

    public Track(String t) {
            this.trackname = t;
            logger.debug("created Track with config : " + getTrackname());
        }
}
