/*
 * Accumulates head-to-head race statistics between one driver, identified by custId, and the
 * driver whose id SettingsLoader.getCustId() returns (the "my" parameters). The statistics are
 * kept three times: for oval races, for road races and for both combined. updateRival is the entry
 * point: it marks the object dirty, passes the race to updateRivalOval when raceType is 1 and to
 * updateRivalRoad otherwise, then applies the same bookkeeping to the combined counters. Each pass
 * adds to counters and rolls running averages forward, using a battles count that rises by one per
 * pass. The update methods lock the instance, while plain getters, setters and public fields take
 * no lock.
 */
package entity;

import engine.SettingsLoader;

import java.text.DecimalFormat;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * Many counters are public fields as well as having accessors, so they can change without going
 * through the update methods. Each average stays a true mean only while it matches its battles
 * count.
 */
public class Rival {

	/**
	 * The root logger is shared by every instance; both constructors reconfigure log4j before
	 * logging through it.
	 */
	private static final Logger logger = Logger.getRootLogger();
	public String firstName;
	public String surName;
	/**
	 * toString and printVerbose show this default until the second constructor or setDisplayName
	 * replaces it.
	 */
	public String displayName = "skeleton rival";
	
	
	/**
	 * updateRival sets this to true; only setDirty clears it again.
	 */
	private boolean isDirty = false;
	/**
	 * Only stored and returned here; no method in this class reads it.
	 */
	private boolean knownToDB = false;
	
	/**
	 * Combined count of races where the rival's finish number was equal to or greater than
	 * myFinish, so a tie counts here. Example: rival 3 and mine 3 counts as a win, while rival 2
	 * and mine 5 counts as a loss.
	 */
	public int wins   		  = 0;
	public int losses 		  = 0;
	/**
	 * Counts races where the rival's start number was strictly greater than myStart; an equal
	 * start adds nothing.
	 */
	public int outqualified   = 0;
	public int fastestLaps    = 0;
	/**
	 * Running sum of the inc arguments over all races; avgInc is this sum divided by battles.
	 */
	public int inc    		  = 0;
	
	public int custId;
	/**
	 * Races where the rival finished 1.
	 */
	private int firsts		  = 0;
	private int top5  		  = 0;
	private int totalPoints   = 0;
	
	/**
	 * Counted only when the rival did not also finish 1, because the two tests are an if/else-if
	 * pair.
	 */
	private int myFirsts	  = 0;
	private int myTop5		  = 0;
	private int myTotalPoints = 0;
	private int myInc 		  = 0;
	
	/**
	 * Recomputed on each update as myTotalPoints / battles.
	 */
	private double myAvgPts	  = 0;
	private double myAvgInc	  = 0;

	/**
	 * Mean of the rival's start numbers over battles races. The update multiplies it back into a
	 * sum, so it must stay consistent with battles.
	 */
	public double avgStart 	  = 0;
	public double avgFinish   = 0;

	public double myAvgStart  = 0;
	public double myAvgFinish = 0;

	private double avgPts  	  = 0;
	public double avgInc   	  = 0;	
	/**
	 * Number of updateRival calls so far; it is the multiplier and the divisor for every combined
	 * average.
	 */
	public int battles    	  = 0;
	
	public int lastFinish;
	public int lastStart;
	/**
	 * Only the second constructor sets this; the update methods never touch it.
	 */
	public double lastFastLap;
	
	/**
	 * Holds the irating from the highest subsession seen so far, not from the most recent call.
	 */
	private int lastIrating = 0;
	/**
	 * Starts at 0, so the first update with a positive subsession always stores its irating.
	 */
	private int lastSubsession = 0;
	
	// ROAD STATISTICS
	
	public  int roadWins   		    = 0;
	public  int roadLosses 		    = 0;
	public  int roadOutqualified    = 0;
	public  int roadFastestLaps     = 0;
	public  int roadInc    			= 0;
	public  int roadMyInc 			= 0;
	private int roadLastIrating 	  = 0;
	private int roadLastSubsession 	  = 0;
	
	/**
	 * Counts only the races routed with a raceType other than 1; it drives every road average.
	 */
	private int roadBattles 		  = 0;
	private int roadFirsts			  = 0;
	private int roadMyFirsts		  = 0;
	private int roadTop5			  = 0;
	private int roadMyTop5			  = 0;
	private int roadTotalPoints		  = 0;
	private int roadMyTotalPoints	  = 0;
	
	private double roadAvgPts		  = 0;
	private double roadMyAvgPts       = 0;
	private double roadAvgInc		  = 0;
	private double roadMyAvgInc		  = 0;
	private double roadAvgStart		  = 0;
	private double roadMyAvgStart	  = 0;
	private double roadAvgFinish	  = 0;
	private double roadMyAvgFinish	  = 0;
	

	
	/**
	 * Overwritten by each road update before the comparisons that use it.
	 */
	private int roadLastFinish;
	private int roadLastStart;
	private double roadLastFastLap;

	public int getRoadLastFinish() {
		return roadLastFinish;
	}

	public void setRoadLastFinish(int roadLastFinish) {
		this.roadLastFinish = roadLastFinish;
	}

	public int getRoadLastStart() {
		return roadLastStart;
	}

	public void setRoadLastStart(int roadLastStart) {
		this.roadLastStart = roadLastStart;
	}

	public double getRoadLastFastLap() {
		return roadLastFastLap;
	}

	public void setRoadLastFastLap(double roadLastFastLap) {
		this.roadLastFastLap = roadLastFastLap;
	}

	// OVAL STATISTICS
	
	public  int ovalWins   			  = 0;
	public  int ovalLosses 			  = 0;
	public  int ovalOutqualified      = 0;
	public  int ovalFastestLaps       = 0;
	public  int ovalInc    			  = 0;
	public  int ovalMyInc 			  = 0;
	private int ovalLastIrating 	  = 0;
	private int ovalLastSubsession 	  = 0;
	
	/**
	 * Counts only the races routed with raceType 1; it drives every oval average.
	 */
	private int ovalBattles 		  = 0;
	private int ovalFirsts			  = 0;
	private int ovalMyFirsts		  = 0;
	private int ovalTop5			  = 0;
	private int ovalMyTop5			  = 0;
	private int ovalTotalPoints		  = 0;
	private int ovalMyTotalPoints	  = 0;
	
	private double ovalAvgPts		  = 0;
	private double ovalMyAvgPts       = 0;
	private double ovalAvgInc		  = 0;
	private double ovalMyAvgInc		  = 0;
	private double ovalAvgStart		  = 0;
	private double ovalMyAvgStart	  = 0;
	private double ovalAvgFinish	  = 0;
	private double ovalMyAvgFinish	  = 0;

	private int ovalLastFinish;
	private int ovalLastStart;
	private double ovalLastFastLap;
	
	
	public int getOvalLastFinish() {
		return ovalLastFinish;
	}

	public void setOvalLastFinish(int ovalLastFinish) {
		this.ovalLastFinish = ovalLastFinish;
	}

	public int getOvalLastStart() {
		return ovalLastStart;
	}

	public void setOvalLastStart(int ovalLastStart) {
		this.ovalLastStart = ovalLastStart;
	}

	public double getOvalLastFastLap() {
		return ovalLastFastLap;
	}

	public void setOvalLastFastLap(double ovalLastFastLap) {
		this.ovalLastFastLap = ovalLastFastLap;
	}

	
	public double getRoadAvgStart() {
		return roadAvgStart;
	}

	/**
	 * Replaces the stored mean directly. updateRivalRoad treats it as the mean over
	 * getRoadBattles() races, so set both together.
	 */
	public void setRoadAvgStart(double roadAvgStart) {
		this.roadAvgStart = roadAvgStart;
	}

	public double getRoadMyAvgStart() {
		return roadMyAvgStart;
	}

	public void setRoadMyAvgStart(double roadMyAvgStart) {
		this.roadMyAvgStart = roadMyAvgStart;
	}

	public double getRoadAvgFinish() {
		return roadAvgFinish;
	}

	public void setRoadAvgFinish(double roadAvgFinish) {
		this.roadAvgFinish = roadAvgFinish;
	}

	public double getRoadMyAvgFinish() {
		return roadMyAvgFinish;
	}

	public void setRoadMyAvgFinish(double roadMyAvgFinish) {
		this.roadMyAvgFinish = roadMyAvgFinish;
	}


	public double getRoadMyAvgPts() {
		return roadMyAvgPts;
	}

	public void setRoadMyAvgPts(double roadMyAvgPts) {
		this.roadMyAvgPts = roadMyAvgPts;
	}

	public int getRoadWins() {
		return roadWins;
	}

	public void setRoadWins(int roadWins) {
		this.roadWins = roadWins;
	}

	public int getRoadLosses() {
		return roadLosses;
	}

	public void setRoadLosses(int roadLosses) {
		this.roadLosses = roadLosses;
	}

	public int getRoadOutqualified() {
		return roadOutqualified;
	}

	public void setRoadOutqualified(int roadOutqualified) {
		this.roadOutqualified = roadOutqualified;
	}

	public int getRoadFastestLaps() {
		return roadFastestLaps;
	}

	public void setRoadFastestLaps(int roadFastestLaps) {
		this.roadFastestLaps = roadFastestLaps;
	}

	public int getRoadInc() {
		return roadInc;
	}

	public void setRoadInc(int roadInc) {
		this.roadInc = roadInc;
	}

	public int getRoadMyInc() {
		return roadMyInc;
	}

	public void setRoadMyInc(int roadMyInc) {
		this.roadMyInc = roadMyInc;
	}

	public int getRoadLastIrating() {
		return roadLastIrating;
	}

	public void setRoadLastIrating(int roadLastIrating) {
		this.roadLastIrating = roadLastIrating;
	}

	public int getRoadLastSubsession() {
		return roadLastSubsession;
	}

	public void setRoadLastSubsession(int roadLastSubsession) {
		this.roadLastSubsession = roadLastSubsession;
	}

	public int getRoadBattles() {
		return roadBattles;
	}

	public void setRoadBattles(int roadBattles) {
		this.roadBattles = roadBattles;
	}

	public int getRoadFirsts() {
		return roadFirsts;
	}

	public void setRoadFirsts(int roadFirsts) {
		this.roadFirsts = roadFirsts;
	}

	public int getRoadMyFirsts() {
		return roadMyFirsts;
	}

	public void setRoadMyFirsts(int roadMyFirsts) {
		this.roadMyFirsts = roadMyFirsts;
	}

	public int getRoadTop5() {
		return roadTop5;
	}

	public void setRoadTop5(int roadTop5) {
		this.roadTop5 = roadTop5;
	}

	public int getRoadMyTop5() {
		return roadMyTop5;
	}

	public void setRoadMyTop5(int roadMyTop5) {
		this.roadMyTop5 = roadMyTop5;
	}

	public int getRoadTotalPoints() {
		return roadTotalPoints;
	}

	public void setRoadTotalPoints(int roadTotalPoints) {
		this.roadTotalPoints = roadTotalPoints;
	}

	public int getRoadMyTotalPoints() {
		return roadMyTotalPoints;
	}

	public void setRoadMyTotalPoints(int roadMyTotalPoints) {
		this.roadMyTotalPoints = roadMyTotalPoints;
	}

	public double getRoadAvgPts() {
		return roadAvgPts;
	}

	public void setRoadAvgPts(double roadAvgPts) {
		this.roadAvgPts = roadAvgPts;
	}

	public double getRoadAvgInc() {
		return roadAvgInc;
	}

	public void setRoadAvgInc(double roadAvgInc) {
		this.roadAvgInc = roadAvgInc;
	}

	public double getRoadMyAvgInc() {
		return roadMyAvgInc;
	}

	public void setRoadMyAvgInc(double roadMyAvgInc) {
		this.roadMyAvgInc = roadMyAvgInc;
	}

	public double getOvalAvgStart() {
		return ovalAvgStart;
	}

	/**
	 * Replaces the stored mean directly. updateRivalOval treats it as the mean over
	 * getOvalBattles() races, so set both together.
	 */
	public void setOvalAvgStart(double ovalAvgStart) {
		this.ovalAvgStart = ovalAvgStart;
	}

	public double getOvalMyAvgStart() {
		return ovalMyAvgStart;
	}

	public void setOvalMyAvgStart(double ovalMyAvgStart) {
		this.ovalMyAvgStart = ovalMyAvgStart;
	}

	public double getOvalAvgFinish() {
		return ovalAvgFinish;
	}

	public void setOvalAvgFinish(double ovalAvgFinish) {
		this.ovalAvgFinish = ovalAvgFinish;
	}

	public double getOvalMyAvgFinish() {
		return ovalMyAvgFinish;
	}

	public void setOvalMyAvgFinish(double ovalMyAvgFinish) {
		this.ovalMyAvgFinish = ovalMyAvgFinish;
	}

	public double getOvalMyAvgPts() {
		return ovalMyAvgPts;
	}

	public void setOvalMyAvgPts(double ovalMyAvgPts) {
		this.ovalMyAvgPts = ovalMyAvgPts;
	}

	public int getOvalWins() {
		return ovalWins;
	}

	public void setOvalWins(int ovalWins) {
		this.ovalWins = ovalWins;
	}

	public int getOvalLosses() {
		return ovalLosses;
	}

	public void setOvalLosses(int ovalLosses) {
		this.ovalLosses = ovalLosses;
	}

	public int getOvalOutqualified() {
		return ovalOutqualified;
	}

	public void setOvalOutqualified(int ovalOutqualified) {
		this.ovalOutqualified = ovalOutqualified;
	}

	public int getOvalFastestLaps() {
		return ovalFastestLaps;
	}

	public void setOvalFastestLaps(int ovalFastestLaps) {
		this.ovalFastestLaps = ovalFastestLaps;
	}

	public int getOvalInc() {
		return ovalInc;
	}

	public void setOvalInc(int ovalInc) {
		this.ovalInc = ovalInc;
	}

	public int getOvalMyInc() {
		return ovalMyInc;
	}

	public void setOvalMyInc(int ovalMyInc) {
		this.ovalMyInc = ovalMyInc;
	}

	public int getOvalLastIrating() {
		return ovalLastIrating;
	}

	public void setOvalLastIrating(int ovalLastIrating) {
		this.ovalLastIrating = ovalLastIrating;
	}

	public int getOvalLastSubsession() {
		return ovalLastSubsession;
	}

	public void setOvalLastSubsession(int ovalLastSubsession) {
		this.ovalLastSubsession = ovalLastSubsession;
	}

	public int getOvalBattles() {
		return ovalBattles;
	}

	public void setOvalBattles(int ovalBattles) {
		this.ovalBattles = ovalBattles;
	}

	public int getOvalFirsts() {
		return ovalFirsts;
	}

	public void setOvalFirsts(int ovalFirsts) {
		this.ovalFirsts = ovalFirsts;
	}

	public int getOvalMyFirsts() {
		return ovalMyFirsts;
	}

	public void setOvalMyFirsts(int ovalMyFirsts) {
		this.ovalMyFirsts = ovalMyFirsts;
	}

	public int getOvalTop5() {
		return ovalTop5;
	}

	public void setOvalTop5(int ovalTop5) {
		this.ovalTop5 = ovalTop5;
	}

	public int getOvalMyTop5() {
		return ovalMyTop5;
	}

	public void setOvalMyTop5(int ovalMyTop5) {
		this.ovalMyTop5 = ovalMyTop5;
	}

	public int getOvalTotalPoints() {
		return ovalTotalPoints;
	}

	public void setOvalTotalPoints(int ovalTotalPoints) {
		this.ovalTotalPoints = ovalTotalPoints;
	}

	public int getOvalMyTotalPoints() {
		return ovalMyTotalPoints;
	}

	public void setOvalMyTotalPoints(int ovalMyTotalPoints) {
		this.ovalMyTotalPoints = ovalMyTotalPoints;
	}

	public double getOvalAvgPts() {
		return ovalAvgPts;
	}

	public void setOvalAvgPts(double ovalAvgPts) {
		this.ovalAvgPts = ovalAvgPts;
	}

	public double getOvalAvgInc() {
		return ovalAvgInc;
	}

	public void setOvalAvgInc(double ovalAvgInc) {
		this.ovalAvgInc = ovalAvgInc;
	}

	public double getOvalMyAvgInc() {
		return ovalMyAvgInc;
	}

	public void setOvalMyAvgInc(double ovalMyAvgInc) {
		this.ovalMyAvgInc = ovalMyAvgInc;
	}

	public int getLastIrating() {
		return lastIrating;
	}

	public void setLastIrating(int lastIrating) {
		this.lastIrating = lastIrating;
	}

	public int getLastSubsession() {
		return lastSubsession;
	}

	public void setLastSubsession(int lastSubsession) {
		this.lastSubsession = lastSubsession;
	}

	
	public String getSurName() {
		return surName;
	}

	public void setSurName(String surName) {
		this.surName = surName;
	}

	public int getInc() {
		return inc;
	}

	public void setInc(int inc) {
		this.inc = inc;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public double getMyAvgPts() {
		return myAvgPts;
	}

	public void setMyAvgPts(double myAvgPts) {
		this.myAvgPts = myAvgPts;
	}

	public double getMyAvgInc() {
		return myAvgInc;
	}

	public void setMyAvgInc(double myAvgInc) {
		this.myAvgInc = myAvgInc;
	}

	public int getMyFirsts() {
		return myFirsts;
	}

	public void setMyFirsts(int myFirsts) {
		this.myFirsts = myFirsts;
	}

	public int getMyTop5() {
		return myTop5;
	}

	public void setMyTop5(int myTop5) {
		this.myTop5 = myTop5;
	}

	public int getMyTotalPoints() {
		return myTotalPoints;
	}

	public void setMyTotalPoints(int myTotalPoints) {
		this.myTotalPoints = myTotalPoints;
	}

	public int getMyInc() {
		return myInc;
	}

	public void setMyInc(int myInc) {
		this.myInc = myInc;
	}

	public int getFirsts() {
		return firsts;
	}

	public void setFirsts(int firsts) {
		this.firsts = firsts;
	}

	public int getTop5() {
		return top5;
	}

	public void setTop5(int top5) {
		this.top5 = top5;
	}

	public int getTotalPoints() {
		return totalPoints;
	}

	public void setTotalPoints(int totalPoints) {
		this.totalPoints = totalPoints;
	}

	public double getAvgPts() {
		return avgPts;
	}

	public void setAvgPts(double avgPts) {
		this.avgPts = avgPts;
	}

	public void setCustId(int custId) {
		this.custId = custId;
	}

	public void setOutqualified(int outqualified) {
		this.outqualified = outqualified;
	}

	public void setWins(int wins) {
		this.wins = wins;
	}

	public void setLosses(int losses) {
		this.losses = losses;
	}

	public void setFastestLaps(int fastestLaps) {
		this.fastestLaps = fastestLaps;
	}

	public void setAvgInc(double avgInc) {
		this.avgInc = avgInc;
	}

	/**
	 * Changes both the multiplier and the divisor that the next updateRival uses for the combined
	 * averages.
	 */
	public void setBattles(int battles) {
		this.battles = battles;
	}

	private DecimalFormat  df 				= new DecimalFormat("##.##");

	public boolean isKnownToDB() {
		return knownToDB;
	}

	public void setKnownToDB(boolean knownToDB) {
		this.knownToDB = knownToDB;
	}


	/**
	 * Statistics start at zero. Each construction reruns BasicConfigurator and then reads
	 * log4j/log4j.properties, a relative path resolved against the working directory.
	 */
	public Rival(int custId) {
		BasicConfigurator.configure();
    	PropertyConfigurator.configure("log4j/log4j.properties");
		logger.debug("Created Rival id -> "+custId);
		this.custId = custId;
	}
	
	/**
	 * Fills only the name and the last-race fields, leaving every counter and average at zero, and
	 * logs at info level rather than debug.
	 */
	public Rival (int custId, String displayName, int lastStart, int lastFinish, double lastFastLap) {
		BasicConfigurator.configure();
    	PropertyConfigurator.configure("log4j/log4j.properties");
		logger.info("Created temporary Rival id -> "+custId);

		this.custId		  = custId;
		this.displayName  = displayName;
		this.lastStart    = lastStart;
		this.lastFinish   = lastFinish;
		this.lastFastLap  = lastFastLap;
	}
	
	/**
	 * Folds one oval race into the oval counters. It runs under the instance lock, which
	 * updateRival already holds when it calls this, since Java monitors are reentrant.
	 */
	public synchronized void updateRivalOval (int ovalLastStart, int ovalLastFinish, int myStart, int myFinish, int fastestLaps, int points, int myPoints, int inc, int myInc, int irating, int subsession) {

		// The fastest-lap count is added as given and not tested against anything.
		setOvalFastestLaps(getOvalFastestLaps() + fastestLaps);

		// Stored first because the win and top-five tests below read these fields, not the
		// parameters.
		this.ovalLastFinish = ovalLastFinish;
		this.ovalLastStart  = ovalLastStart;

		// A tie in finish counts as an oval win, never as a loss.
		if (this.ovalLastFinish >= myFinish) {
			registerOvalWin();
		}
		else {
			registerOvalLoss();
		}

		// Strictly greater, so an equal start counts as neither outqualified nor its opposite.
		if (this.ovalLastStart > myStart) {
			qualifyOvalWin();
		}

		// If both finished 1, which can happen when the rival is the configured driver, only
		// ovalFirsts rises.
		if (this.ovalLastFinish == 1)
			ovalFirsts++;
		else if (myFinish == 1)
			ovalMyFirsts++;

		// The test is only "below 6", so finishes 1 to 5 count, and so would any lower number
		// passed in.
		if (this.ovalLastFinish < 6)
			ovalTop5++;
		if (myFinish < 6)
			ovalMyTop5++;

		// Points and inc are summed raw; the averages below divide these sums.
		ovalTotalPoints   += points;
		ovalMyTotalPoints += myPoints;
		ovalInc        += inc;
		ovalMyInc         += myInc;

		logger.debug("getOvalAvgStart * OvalRaces "+getOvalAvgStart()+" * "+getOvalBattles());
		// This step turns each mean back into a sum using the count from before this race.
		// Example: ovalAvgStart 4.0 over 2 battles and a new start of 7 gives 4.0*2 = 8.0, plus 7
		// = 15.0; battles then becomes 3, and 15.0/3 = 5.0.
		setOvalAvgStart(getOvalAvgStart() * getOvalBattles());
		setOvalAvgFinish(getOvalAvgFinish() * getOvalBattles());
		setOvalMyAvgStart(getOvalMyAvgStart() * getOvalBattles());
		setOvalMyAvgFinish(getOvalMyAvgFinish() * getOvalBattles());
		logger.debug("now set OvalAvgStart to -> "+ getOvalAvgStart());

		logger.debug("getOvalAvgStart + OvalLastStartPos "+getOvalAvgStart()+" + "+getOvalLastStart());
		// Adds this race's values to the rebuilt sums before the count changes.
		setOvalAvgStart(getOvalAvgStart()+getOvalLastStart());
		setOvalAvgFinish(getOvalAvgFinish()+getOvalLastFinish());
		setOvalMyAvgStart(getOvalMyAvgStart()+myStart);
		setOvalMyAvgFinish(getOvalMyAvgFinish()+myFinish);
		logger.debug("now set OvalAvgStart to -> "+ getOvalAvgStart());

		// The count must rise between the multiply and the divide; doing it earlier would weight
		// old races wrongly. Starting from 0 battles, the mean becomes exactly this race's value.
		setOvalBattles(getOvalBattles() + 1);
		logger.debug("getOvalAvgStart / races "+getOvalAvgStart()+" / "+getOvalBattles());
		setOvalAvgStart(getOvalAvgStart() / getOvalBattles());
		setOvalMyAvgStart(getOvalMyAvgStart()/getOvalBattles());
		logger.debug("final OvalAvgStart -> "+getOvalAvgStart());
		setOvalAvgFinish(getOvalAvgFinish() / getOvalBattles());
		setOvalMyAvgFinish(getOvalMyAvgFinish() / getOvalBattles());

		// The cast keeps the fraction. ovalBattles is at least 1 here, so the division is always
		// defined.
		ovalAvgPts  = ((double)ovalTotalPoints / getOvalBattles());
		ovalMyAvgPts   = ((double)ovalMyTotalPoints / getOvalBattles());	
		ovalAvgInc     = ((double)ovalInc / getOvalBattles());
		ovalMyAvgInc   = ((double)ovalMyInc / getOvalBattles());
		
		// Strictly greater, so a repeated or older subsession leaves the stored irating unchanged.
		if (subsession > ovalLastSubsession) {
			setOvalLastIrating(irating);
			setOvalLastSubsession(subsession);
		}
		
		// correct the counters when this rival is the user himself
		if (custId == SettingsLoader.getCustId()) {
			// For the configured driver's own id, a nonzero inc in this race zeroes ovalWins.
			// Losses are then raised to match any larger win count. Example: wins 4, losses 1, inc
			// 0 gives losses 4.
			if (inc != 0) {
				setOvalWins(0);
			}
			if (getOvalWins() > getOvalLosses())
				setOvalLosses(getOvalWins());
		}
	}

	/**
	 * Same steps as updateRivalOval, applied to the road fields; updateRival calls it for every
	 * raceType except 1.
	 */
	public synchronized void updateRivalRoad (int roadLastStart, int roadLastFinish, int myStart, int myFinish, int fastestLaps, int points, int myPoints, int inc, int myInc, int irating, int subsession) {

		setRoadFastestLaps(getRoadFastestLaps() + fastestLaps);

		this.roadLastFinish = roadLastFinish;
		this.roadLastStart  = roadLastStart;

		// A tie in finish counts as a road win.
		if (this.roadLastFinish >= myFinish) {
			registerRoadWin();
		}
		else {
			registerRoadLoss();
		}

		if (this.roadLastStart > myStart) {
			qualifyRoadWin();
		}

		// An if/else-if pair, so roadMyFirsts rises only when the rival did not finish 1.
		if (this.roadLastFinish == 1)
			roadFirsts++;
		else if (myFinish == 1)
			roadMyFirsts++;

		if (this.roadLastFinish < 6)
			roadTop5++;
		if (myFinish < 6)
			roadMyTop5++;

		roadTotalPoints   += points;
		roadMyTotalPoints += myPoints;
		roadInc        += inc;
		roadMyInc         += myInc;

		logger.debug("getRoadAvgStart * RoadRaces "+getRoadAvgStart()+" * "+getRoadBattles());
		// Turns each road mean back into a sum over the old roadBattles before this race is added.
		setRoadAvgStart(getRoadAvgStart() * getRoadBattles());
		setRoadAvgFinish(getRoadAvgFinish() * getRoadBattles());
		setRoadMyAvgStart(getRoadMyAvgStart() * getRoadBattles());
		setRoadMyAvgFinish(getRoadMyAvgFinish() * getRoadBattles());
		logger.debug("now set RoadAvgStart to -> "+ getRoadAvgStart());

		logger.debug("getRoadAvgStart + RoadLastStartPos "+getRoadAvgStart()+" + "+getRoadLastStart());
		setRoadAvgStart(getRoadAvgStart()+getRoadLastStart());
		setRoadAvgFinish(getRoadAvgFinish()+getRoadLastFinish());
		setRoadMyAvgStart(getRoadMyAvgStart()+myStart);
		setRoadMyAvgFinish(getRoadMyAvgFinish()+myFinish);
		logger.debug("now set RoadAvgStart to -> "+ getRoadAvgStart());

		// The count rises only after the sums include this race, then every sum is divided by the
		// new count.
		setRoadBattles(getRoadBattles() + 1);
		logger.debug("getRoadAvgStart / races "+getRoadAvgStart()+" / "+getRoadBattles());
		setRoadAvgStart(getRoadAvgStart() / getRoadBattles());
		setRoadMyAvgStart(getRoadMyAvgStart()/getRoadBattles());
		logger.debug("final RoadAvgStart -> "+getRoadAvgStart());
		setRoadAvgFinish(getRoadAvgFinish() / getRoadBattles());
		setRoadMyAvgFinish(getRoadMyAvgFinish() / getRoadBattles());

		roadAvgPts  = ((double)roadTotalPoints / getRoadBattles());
		roadMyAvgPts   = ((double)roadMyTotalPoints / getRoadBattles());	
		roadAvgInc     = ((double)roadInc / getRoadBattles());
		roadMyAvgInc   = ((double)roadMyInc / getRoadBattles());
		
		// Keeps the irating of the highest road subsession only.
		if (subsession > roadLastSubsession) {
			setRoadLastIrating(irating);
			setRoadLastSubsession(subsession);
		}

		// correct the counters when this rival is the user himself
		if (custId == SettingsLoader.getCustId()) {
			// The same self-correction as the oval branch, applied to roadWins and roadLosses.
			if (inc != 0) {
				setRoadWins(0);
			}
			if (getRoadWins() > getRoadLosses())
				setRoadLosses(getRoadWins());
		}
	}

	/**
	 * Main update: the per-type method runs first, then the combined totals. Through this method,
	 * battles equals ovalBattles plus roadBattles, unless setters change them. raceType 1 means
	 * oval; any other value goes to road.
	 */
	public synchronized void updateRival (int raceType, int lastStart, int lastFinish, int myStart, int myFinish, int fastestLaps, int points, int myPoints, int inc, int myInc, int irating, int subsession) {

		// Marked dirty before anything else, so even a call that then throws leaves the flag set.
		setDirty(true);

		// Only the exact value 1 selects oval; 0, 2 or negative values all go to the road branch.
		if (raceType == 1) {

			updateRivalOval(lastStart, lastFinish, myStart, myFinish, fastestLaps, points, myPoints, inc, myInc, irating, subsession);

		}
		else {

			updateRivalRoad(lastStart, lastFinish, myStart, myFinish, fastestLaps, points, myPoints, inc, myInc, irating, subsession);

		}


		// The combined fastest-lap count repeats the per-type addition already made above, this
		// time into fastestLaps.
		setFastestLaps(getFastestLaps() + fastestLaps);

		this.lastFinish = lastFinish;
		this.lastStart  = lastStart;

		// Same tie rule as the per-type methods: an equal finish registers a win.
		if (this.lastFinish >= myFinish) {
			registerWin();
		}
		else {
			registerLoss();
		}

		// An equal start does not count toward outqualified.
		if (this.lastStart > myStart) {
			qualifyWin();
		}

		// When both finished 1, only firsts rises.
		if (this.lastFinish == 1)
			firsts++;
		else if (myFinish == 1)
			myFirsts++;

		if (this.lastFinish < 6)
			top5++;
		if (myFinish < 6)
			myTop5++;

		totalPoints   += points;
		myTotalPoints += myPoints;
		// Inside this method the parameter inc shadows the field, so this.inc is the running sum
		// and the bare inc is this race's value.
		this.inc        += inc;
		this.myInc         += myInc;

		logger.debug("getAvgStart * Races "+getAvgStart()+" * "+getBattles());
		// Rebuilds sums from the means over the old battles count; the example at the oval branch
		// applies unchanged here.
		setAvgStart(getAvgStart() * getBattles());
		setAvgFinish(getAvgFinish() * getBattles());
		setMyAvgStart(getMyAvgStart() * getBattles());
		setMyAvgFinish(getMyAvgFinish() * getBattles());
		logger.debug("now set AvgStart to -> "+ getAvgStart());

		logger.debug("getAvgStart + LastStartPos "+getAvgStart()+" + "+getLastStart());
		setAvgStart(getAvgStart()+getLastStart());
		setAvgFinish(getAvgFinish()+getLastFinish());
		setMyAvgStart(getMyAvgStart()+myStart);
		setMyAvgFinish(getMyAvgFinish()+myFinish);
		logger.debug("now set AvgStart to -> "+ getAvgStart());

		// Incremented between the sum and the divide, so the first race yields its own values as
		// the averages.
		setBattles(getBattles() + 1);
		logger.debug("getAvgStart / races "+getAvgStart()+" / "+getBattles());
		setAvgStart(getAvgStart() / getBattles());
		setMyAvgStart(getMyAvgStart()/getBattles());
		logger.debug("final Avg Start -> "+getAvgStart());
		setAvgFinish(getAvgFinish() / getBattles());
		setMyAvgFinish(getMyAvgFinish() / getBattles());

		// battles is at least 1 here, so the division is defined; the casts keep the fractions.
		avgPts  = ((double)totalPoints / getBattles());
		myAvgPts   = ((double)myTotalPoints / getBattles());	
		avgInc     = ((double)this.inc / getBattles());
		myAvgInc   = ((double)this.myInc / getBattles());
		
		// Only a strictly newer subsession replaces lastIrating, so an out-of-order call keeps the
		// newer value.
		if (subsession > lastSubsession) {
			setLastIrating(irating);
			setLastSubsession(subsession);
		}
		
		// correct the counters when this rival is the user himself
		if (custId == SettingsLoader.getCustId()) {
			// Tests the race's inc parameter, not the running sum. When the id matches
			// SettingsLoader.getCustId(), the combined wins drop to 0 and losses are lifted to
			// match any larger win count.
			if (inc != 0) {
				setWins(0);
			}
			if (getWins() > getLosses())
				setLosses(getWins());
		}

	}

	/**
	 * updateRival only ever sets this to true; clearing it is left to callers.
	 */
	public void setDirty(boolean isDirty) {
		this.isDirty = isDirty;
	}

	public boolean isDirty() {
		return isDirty;
	}

	@Override
	public String toString() {
		// Renders as displayName followed by custId in square brackets, for example "skeleton
		// rival[42]" before a name is set.
		return (displayName+"["+custId+"]");
	}

	/**
	 * Returns the int id as a decimal string, whereas setCustId and the public field take an int.
	 */
	public String getCustId() {
		return Integer.valueOf(custId).toString();
	}
	
	public int getLastStart() {
		return lastStart;
	}

	public int getLastFinish() {
		return lastFinish;
	}
	
	public double getLastFastLap() {
		return lastFastLap;
	}

	public String getDisplayName() {
		return displayName;
	}

	public int getBattles() {
		return battles;
	}



	
	public void setAvgStart(double avgStart) {
		this.avgStart = avgStart;
	}


	public double getAvgStart() {
		return avgStart;
	}


	public double getAvgFinish() {
		return avgFinish;
	}


	public void setAvgFinish(double avgFinish) {
		this.avgFinish = avgFinish;
	}

	public void setMyAvgStart(double myAvgStart) {
		this.myAvgStart = myAvgStart;
	}


	public double getMyAvgStart() {
		return myAvgStart;
	}


	public void setMyAvgFinish(double myAvgFinish) {
		this.myAvgFinish = myAvgFinish;
	}


	public double getMyAvgFinish() {
		return myAvgFinish;
	}


	/**
	 * Adds to the combined count only; the oval and road counts have their own methods.
	 */
	public void registerWin() {
		wins++;
	}
	public void registerLoss() {
		losses++;
	}
	
	public void registerOvalWin() {
		ovalWins++;
	}
	public void registerOvalLoss() {
		ovalLosses++;
	}
	
	public void registerRoadWin() {
		roadWins++;
	}
	public void registerRoadLoss() {
		roadLosses++;
	}

	public void qualifyWin() {
		outqualified++;
	}
	/**
	 * Decrements with no lower bound, so outqualified can go below zero.
	 */
	public void qualifyLoss() {
		outqualified--;
	}
	
	public void qualifyOvalWin() {
		ovalOutqualified++;
	}
	public void qualifyOvalLoss() {
		ovalOutqualified--;
	}
	
	public void qualifyRoadWin() {
		roadOutqualified++;
	}
	public void qualifyRoadLoss() {
		roadOutqualified--;
	}

	public int getWins() {
		return wins;
	}

	public int getLosses() {
		return losses;
	}

	public int getFastestLaps() {
		return fastestLaps;
	}
	
	public void setLastFinish(int lastFinish) {
		this.lastFinish = lastFinish;
	}

	public void setLastStart(int lastStart) {
		this.lastStart = lastStart;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	/**
	 * Returns null without reading surName; getSurName returns the stored value.
	 */
	public String getLastName() {
		return null;
	}
	
	/**
	 * Returns null without reading the firstName field.
	 */
	public String getFirstName() {
		return null;
	}

	public int getOutqualified() {
		return outqualified;
	}

	public double getAvgInc() {
		return avgInc;
	}



	/**
	 * Builds a multi-line summary from the combined statistics only, with doubles shown in
	 * Double's default text form rather than through df.
	 */
	public String printVerbose() {
		return ("Displayname : "+getDisplayName()  +
						"\nID : " 			+ getCustId() +
						"\nWins : " 		+ getWins()         +
						"\nLosses : "		+ getLosses()       +
						"\nAvg Start : "		+ getAvgStart()     +
						"\nAvg Finish : "	+ getAvgFinish()    +         
						"\nAvg Inc/Race : "	+getAvgInc()+
						"\nMy Avg Inc/Race : "	+getMyAvgInc()+
						"\nAvg Points : "	+ getAvgPts()        +
						"\nRace Wins : "		+ getFirsts()         +		
						"\nTop 5's : "		+ getTop5()          +
						"\nFaster Race Laps : "	+ getFastestLaps()     +
						"\nOutqualified : "	+ getOutqualified());
	}


}
