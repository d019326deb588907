package entity;

import db.RivalDao;
import db.RivalDerbyDao;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class RivalDir {

    /*
        the aim of this class is to hold a directory of latest Rival objects we are working with
        i.e. our unique pool of rivals are condensed down to this list.

        There should only *ever* be one copy of a single driver object in our Dir
        - i.e. if we request a driver we search our Dir, if we cannot find them then we search our RivalDB, if they aren't there either then we make a skeleton object (created with just the custid).

        Dirty rivals are written to the DB when they are evicted from the Dir (as we run out of room) or when saveAll is called.

        hashmap{custid,rival} key=custid, value=rival object
     */

    private static final Logger logger = Logger.getRootLogger();
    private static RivalDao rivalDao = new RivalDerbyDao();

    public static HashMap<String, Rival> rivalDir;

    static {
        rivalDir = new HashMap<String, Rival>();
    }

    public RivalDir() {
        logger.debug("Created RivalsDir instance");
    }

    @Override
    public String toString() {
        return "Directory holds " + rivalDir.size() + " drivers";
    }

    public static String stats() {
        int totalDrivers = 0;
        double percentFull = 0.0;

        totalDrivers = rivalDir.size();
        // Example: 15000 drivers gives 15000/20000 * 100 = 75, printed as "75% full".
        percentFull = ((double) totalDrivers / 20000) * 100;
        DecimalFormat df = new DecimalFormat("#.#");

        return "Directory holds " + totalDrivers + "/" + 20000 + " (" + df.format(percentFull) + "% full) drivers.";
    }

    public static void printVerboseContents() {
        for (Rival rival : rivalDir.values()) {
            if (rival.getBattles() > 2) logger.info(rival.printVerbose());
        }
    }

    /**
     * A numeric string is looked up as a custid. It tries the Dir, then the DB, and finally builds
     * a skeleton Rival, so this path never returns null. Any other string is searched by name in
     * the DB and returns null when nothing matches.
     */
    public static synchronized Rival fetchRival(String searchString) {
        int custId;
        Rival rival;
        try {
            //perform search by custid
            custId = Integer.parseInt(searchString);
            rival = rivalDir.get(searchString);  //look up by custid
            logger.debug("searching for " + searchString + " in Rival Dir");
            if (rival != null) {
                logger.debug("found our driver " + rival + " in our RivalDir");
            } else {
                //not found, try the DB (and if null, make new entry)
                logger.debug("Checked RivalDir for " + searchString + " - NO MATCH");
                logger.debug("Checking rivalsdb for " + searchString);
                rival = rivalDao.getRival(searchString);
                if (rival != null) {
                    logger.debug("Rival " + rival + " loaded from database");
                    rival.setKnownToDB(true);  //we know this driver is now in the DB
                } else {
                    logger.debug("Checked rivalsdb for " + searchString + " - NO MATCH");
                    logger.debug("Creating skeleton Rival instance for " + searchString);
                    rival = new Rival(custId);
                }
            }
        } catch (NumberFormatException nfe) {
            //search by name
            rival = rivalDao.getRival(searchString);
            if (rival == null) {
                return null;
            }
            // If this driver is already in the Dir, that instance is returned instead of the DB
            // copy. This keeps a single object per custid.
            if (rivalDir.containsKey(rival.getCustId())) rival = rivalDir.get(rival.getCustId());
        }

        logger.debug(stats());

        registerRival(rival);
        return rival;
    }

    /**
     * this method is the 'gate keeper' to our RivalsDir Queue.
     * <p/>
     * The rival is inserted if not already present; if the Dir is then over the max size (20000) the first 5000 other entries are evicted.
     * <p/>
     * Repeated attempts to enter the same driver objects should be protected against.
     * <p/>
     * Input is relatively straightforward: either null or Rival object instance
     */
    public static void registerRival(Rival rival) {
        if (rival != null) {
            logger.debug("attempting to register " + rival + " in RivalDir");
            // Keys are custid strings. A rival whose custid is already present is not put again,
            // so the existing object stays in the Dir.
            if (rivalDir.containsKey(rival.getCustId())) {
                logger.debug("RivalDir already contains " + rival + ", do nothing");
            } else {
                rivalDir.put(rival.getCustId(), rival);     //registers the new Rival
            }
        } else {
            logger.warn("cannot register this driver, rival is null!");
        }

        //do the eviction from here
        if (rivalDir.size() > 20000) {
            logger.warn("Our RivalDir is too large.  Currently " + rivalDir.size() + ", max size is " + 20000);
            //drop the size by about 25% and keep going
            int nuke = 20000 / 4;
            // The rival just registered is taken out of the candidates, so it cannot be evicted as
            // soon as it was added. Example: at 20001 entries, 5000 others go and 15001 remain.
            List<Rival> evictable = new ArrayList<Rival>(rivalDir.values());
            evictable.remove(rival);
            Iterator it = evictable.iterator();
            for (int i = 0; i < nuke; i++) {
                evict(((Rival) it.next()).getCustId());  //iterating through hash drops out according to hash code, not entry time
            }
        }
        logger.debug(stats());
    }

    /**
     * A dirty rival is written to the DB before it leaves the Dir, so its changes are kept.
     */
    public static void evict(String custId) {
        Rival rival = rivalDir.get(custId);

        //if dirty, dump to DB
        if (rival.isDirty()) {
            logger.debug("updating " + rival + " to DB before evicting");
            rivalDao.insertOrUpdate(rival);
        }
        rivalDir.remove(custId);
        logger.debug(rival + " evicted from RivalDir");
        logger.debug(stats());

    }

    public static void evict(Rival rival) {
        //this version of evict is really for internal use only
        if (rivalDir.containsValue(rival)) {
            evict(rival.getCustId());
        } else {
            //we encountered a driver who wasn't in our pool?
            logger.error("cannot evict " + rival + ", they aren't registered in RivalDir!");
        }
    }

    public static void evictAll() {
        logger.warn("About to evict all Rival from RivalDir");
        // Iterates over a copy because evict removes entries from the map during the loop.
        for (Rival rival : new ArrayList<Rival>(rivalDir.values())) {
            evict(rival);
        }
        rivalDao.releasePreparedStatementLocks();
    }

    public List<Rival> fetchAllRivalsFromDir() {
        List<Rival> rivals = new ArrayList<Rival>();
        return null;
    }

    public List<Rival> fetchAllRivalsFromDB() {
        List<Rival> rivals = new ArrayList<Rival>();
        return null;
    }

    /**
     * Every rival ends up with its dirty flag cleared, including those that were already clean.
     */
    public static void saveAll() {
        //saves all our dirty driver data to the DB
        logger.warn("About to save all Rival in RivalDir");
        for (Rival rival : rivalDir.values()) {
            if (rival.isDirty()) {
                rivalDao.insertOrUpdate(rival);
            }
            rival.setDirty(false);
        }
        rivalDao.releasePreparedStatementLocks();
    }

}  //end class
