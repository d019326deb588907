/*
 * Data for one race subsession as seen for one customer id: car, track, start and finish
 * positions, points, incidents, rating before and after, and the sr values. An instance is built
 * either complete by the long constructor, or from an id and date alone with the setters filling
 * the rest later. `compareTo` orders instances by subsession id for sorting, and `toString` prints
 * every field on its own line.
 */
package entity;

import java.sql.Timestamp;
import java.util.Calendar;

import org.apache.log4j.Logger;

public class Subsession implements Comparable<Subsession> {

	private int custId;
	private String car;
	private int startPos;
	private int finishPos;
	private int myFinishPos;
	private int points;
	private double inc;
    private int carNum;
	/**
	 * -1 marks "not set"; only `setAvgInc` changes it, so `toString` shows -1 until then.
	 */
	private double avgInc = -1;  //-1 until set
	private int srCat;
	private Track track;
	private double sr;
	private String type;
	private Timestamp raceDate;
	private int oldIrating;
	private int newIrating;
	private int iRatingChange;
	private int subsession;
	/**
	 * The root logger, shared with the other entity classes shown.
	 */
	private static final Logger logger = Logger.getRootLogger();

	public void setCustId(int id) {
		custId = id;
	}

	public void setCar(String c) {
		car = c;
	}

	public void setStartPos(int pos) {
		startPos = pos;
	}

	public void setFinishPos(int pos) {
		finishPos = pos;
	}

	public void setPoints(int pnts) {
		points = pnts;
	}

	public void setInc(double change) {
		inc = change;
	}

	public void setSubsession(int subsession) {
		this.subsession = subsession;
	}

    public Track getTrack() {
        return track;
    }

    /**
     * Private, and called only from the full constructor, so instances made with the two-argument
     * constructor keep a null track and `toString` prints "Track : null".
     */
    private void setTrack(Track track) {
        this.track = track;
    }

    public int getSrCat() {
		return srCat;
	}

	public void setSrCat(int srCat) {
		this.srCat = srCat;
	}

	public double getSr() {
		return sr;
	}

	public void setSr(double sr) {
		this.sr = sr;
	}

	public Timestamp getRaceDate() {
		// With no date stored, the current time is returned as a new Timestamp on each call
		// without being saved, so two calls can differ and `toString` still prints null.
		if (raceDate==null)
		{
			Calendar c = Calendar.getInstance();
			return new Timestamp(c.getTime().getTime());
		}
		return raceDate;
	}

	public void setRaceDate(Timestamp raceDate) {
		this.raceDate = raceDate;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getOldIrating() {
		return oldIrating;
	}

	public void setOldIrating(int oldIrating) {
		this.oldIrating = oldIrating;
	}

	public int getNewIrating() {
		return newIrating;
	}

	public void setNewIrating(int newIrating) {
		this.newIrating = newIrating;
	}

	public int getIratingChange() {
		return iRatingChange;
	}

	public void setIratingChange(int iRatingChange) {
		this.iRatingChange = iRatingChange;
	}

	public int getSubsession() {
		return subsession;
	}

	public int getCustId() {
		return custId;
	}

	public String getCar() {
		return car;
	}

	public int getStartPos() {
		return startPos;
	}

	public int getFinishPos() {
		return finishPos;
	}

	public int getPoints() {
		return points;
	}

	public double getInc() {
		return inc;
	}

	/**
	 * Returns the shared root logger, not a class-specific one.
	 */
	public static Logger getLogger() {
		return logger;
	}

    public int getCarNum() {
        return carNum;
    }

    public void setCarNum(int carNum) {
        this.carNum = carNum;
    }

    /**
     * `inc` arrives as an int and is widened into the double field. `type` comes before `car` in
     * the parameters, so callers must keep that order.
     */
    public Subsession(int subsession, Timestamp race_date, int custid, String type, String car, Track track, int start_pos, int finish_pos, int my_finish_pos, int car_number, int points, int inc, int old_irating, int new_irating, int irating_change, int sr_cat, double sr) {
        logger.debug("new Subsession instance created");
        this.subsession = subsession;
        this.raceDate = race_date;
        this.custId = custid;
        this.car = car;
        this.type = type;
        setTrack(track);
        this.startPos = start_pos;
        this.finishPos = finish_pos;
        this.myFinishPos = my_finish_pos;
        this.carNum = car_number;
        this.points = points;
        this.inc = inc;
        this.oldIrating = old_irating;
        this.newIrating = new_irating;
        this.iRatingChange = irating_change;
        this.srCat = sr_cat;
        this.sr = sr;
    }


    /**
     * Minimal form: the other fields keep their defaults (0, null, `avgInc` -1), and unlike the
     * full constructor it logs nothing.
     */
    public Subsession(int subsession_id, Timestamp race_date) {
        this.subsession = subsession_id;
        this.raceDate = race_date;
    }


    public void setMyFinishPos(int myFinishPos) {
        this.myFinishPos = myFinishPos;
    }

    public int getMyFinishPos() {
        return myFinishPos;
    }

    @Override
    public String toString() {
        return "Subsession data\n" +
                "Subsession id : " + subsession + "\n" +
                "Race Date : " + raceDate + "\n" +
                "Custid : " + custId + "\n" +
                "Car : " + car + "\n" +
                "Type : " + type + "\n" +
                "Track : " + getTrack() + "\n" +
                "Start : " + startPos + "\n" +
                "Finish : " + finishPos + "\n" +
                "My Finish : " + myFinishPos + "\n" +
                "Car Num : " + carNum + "\n" +
                "Points : " + points + "\n" +
                "Inc : " + inc + "\n" +
                "Average Inc : " + avgInc + "\n" +
                "SR Category : " + srCat + "\n" +
                "SR : " + sr + "\n" +
                "Old iRating : " + oldIrating + "\n" +
                "New iRating : " + newIrating + "\n" +
                "iRating Change : " + iRatingChange;
    }

    public void setAvgInc(double avgInc) {
        this.avgInc = avgInc;
    }

    public double getAvgInc() {
        return avgInc;
    }

    //orders subsessions by subsession id, used for sorting lists of subsessions
    @Override
    public int compareTo(Subsession other) {
        // Ascending by id: 100 against 250 gives a negative result, so 100 sorts first. Equal ids
        // compare as 0 even when other fields differ.
        return Integer.valueOf(subsession).compareTo(Integer.valueOf(other.subsession));
    }
}
