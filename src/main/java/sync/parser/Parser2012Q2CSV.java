package sync.parser;

import db.SubsessionDerbyDao;

import engine.SettingsLoader;

import entity.Rival;
import entity.RivalDir;
import entity.Subsession;
import entity.Track;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVStrategy;
import org.apache.log4j.Logger;

/**
 * parser for iRacing subsession data in the CSV format used as of 2012 Q2.
 * "data" refers to the fields of a csv line; the numbers used are the array positions
 */
public class Parser2012Q2CSV implements Parser {
	private static final Logger logger = Logger.getLogger(Parser2012Q2CSV.class);
	RivalDir rivalsDir = new RivalDir();
	private static SubsessionDerbyDao ssDao = new SubsessionDerbyDao();
	/**
	 * Indexed by mode: 1 gives "O" and 2 gives "R"; index 0 is unused and any other mode throws.
	 */
	private final static String[] TYPE = {null, "O", "R"};

	/**
	 * empty contructor that does not yet substitute any class-level properties, leaving those
	 * to the function invocation
	 */
	public Parser2012Q2CSV() {
		logger.info("Created Parser -> 2012-02");
	}

	/**
	 * parses a fragment from the iRacing schedule and thereby returns any
	 * subsession numbers and sets their race date correctly.
	 * 
	 * @param html <code>String</code>
	 * @return subSession <code>List</code>
	 */
	public List fetchSubSessions(String html) {
		List subSession = new ArrayList();
		int subSessionId = 0;
		StringBuilder sb = new StringBuilder(html);
		String epochStamp = null;
		boolean hasIds = true;
		int raceDateIndex = 0, subsessionIndex;
		java.sql.Timestamp raceDate = null;

		// stay alive and running while there's still things to parse out
		sb.delete(0, sb.indexOf("\"43\"") + 5);
		while (hasIds) {
			// The first "2" key left in the buffer gives the date for the next id; if none is
			// left, the previous date is reused.
			if ((raceDateIndex = sb.indexOf("\"2\":")) > 0) {
				// Skips the 4-character "2": key, so "2":1330000000000, yields 1330000000000.
				epochStamp = sb.substring(raceDateIndex + 4, sb.indexOf(",", raceDateIndex));
				raceDate = new java.sql.Timestamp(Long.parseLong(epochStamp));
			}
			if ((subsessionIndex = sb.indexOf("\"43\"")) > 0) {
				// Cutting through "43": (5 characters) leaves the id at the buffer start, running
				// up to the next comma; the loop ends when no key remains.
				sb.delete(0, subsessionIndex + 5);
				subSessionId = Integer.parseInt(sb.substring(0, sb.indexOf(",")));
				logger.debug("subsession extracted (epoc/id) : " + epochStamp + " " + subSessionId);
				subSession.add(new Subsession(subSessionId, raceDate));
			} else {
				hasIds = false;
			}
		}
		return subSession;
	}

	/**
	 * parses a csv input of a single subsession and (re)generates the rivals details and also updates the
	 * overall subsession record.
	 * 
	 * @param ss 		<code>Subsession</code>
	 * @param csvLines 	<code>String</code>
	 * @param mode 		<code>Int</code> oval (1) or road (2)
	 * @throws IOException
	 */
	public void parseSubsession(Subsession ss, String csvLines, int mode) throws IOException {
		List lssList = new ArrayList();
		double allIncidentsInSession = 0;
		int rivalPos = 0, rivalClassPos = 0, thisRacersClassPos = 0, thisRacersIR = 0,
				thisRacersSR = 0;
		String groupKey = null;
		int thisRacersLapTime = 0, racerLapTime = 0;
		LinkedHashMap startPosByCust = new LinkedHashMap();
		HashMap countSOF = new HashMap();
		String[] data = null ;

		logger.info("About to parse race subsession " + ss.getSubsession());
		logger.debug("Raw CSV data to parse : \n" + csvLines);

		BufferedReader br = new BufferedReader(new StringReader(csvLines));
		// The first line is discarded; the second holds the track configuration in field 1.
		br.readLine();
		String line = br.readLine();
		logger.debug("this line should contain the Track configuration : " + line);

		// read in track configuration
		data = new CSVParser(new StringReader(line), CSVStrategy.DEFAULT_STRATEGY).getLine();
		Track track = new Track(data[1]);
		logger.debug("this should be the track config exactly : " + data[1]);

		// read and discard lines 3 and 4
		line = br.readLine();
		line = br.readLine();
		// loop through all finishers, grouping start positions by car class
		while ((line = br.readLine()) != null) {
			// Each remaining line is one finisher in overall finish order; fields 3, 5 and 7 hold
			// car class, cust id and start position.
			byte[] textAsByte = line.getBytes("UTF8");
			String asUTF8 = new String(textAsByte, "UTF8");
			logger.debug("after converting to UTF8 the line is : " + asUTF8);
			data = new CSVParser(new StringReader(asUTF8), CSVStrategy.DEFAULT_STRATEGY).getLine();
			LinkedHashMap innerLHM =null;
			// Since rows are in finish order, a class's count after this row is the racer's finish
			// position within the class.
			if (countSOF.containsKey(data[3])) {
				// increment racer count for group
				Integer i = (Integer) countSOF.get(data[3]);
				i++;
				countSOF.put(data[3], i); 
				innerLHM = (LinkedHashMap) startPosByCust.get(data[3]);
			} else {
				innerLHM = new LinkedHashMap();
				countSOF.put(data[3], 1);
			}
			innerLHM.put(Integer.parseInt(data[5]), Integer.parseInt(data[7]));
			startPosByCust.put(data[3], innerLHM);

			if (data[5].equals(Integer.toString(SettingsLoader.getCustId()))) {
				rivalClassPos = (Integer) countSOF.get(data[3]);
				logger.debug("my finish position was " + data[0]);
				logger.debug("my class finish position was " + rivalClassPos);
				thisRacersLapTime = simpleFastLap(data[14]);
				// Only this row sets groupKey, so the logged-in customer must be among the
				// finishers for the class lookups below.
				groupKey = data[3];
				thisRacersIR = Integer.parseInt(data[18]);
				thisRacersSR = Integer.parseInt(data[17]);
			}
		}

		// the sorted data in startPosByCust is sorted by finish but we need start position - sort the LHM by start pos
		Iterator it = startPosByCust.entrySet().iterator();
		HashMap mapCustSOF_sorted;
		// Per class, order customers by raw start position and renumber 1..n, so raw starts 3, 7,
		// 12 become 1, 2, 3. Replacing an existing key's value is not a structural change, so this
		// iteration continues.
		while (it.hasNext()) {
			int sofTotalStartOrder = 0;
			Map.Entry pairs = (Map.Entry) it.next();
			// get this group's data for sorting the map by value
			mapCustSOF_sorted = sortHashMap((LinkedHashMap<Integer, Integer>) pairs.getValue());
			// put cust by start pos data back into map (by value)
			startPosByCust.put(pairs.getKey().toString(), mapCustSOF_sorted);
			Iterator it2 = mapCustSOF_sorted.entrySet().iterator();
			while (it2.hasNext()) {
				Map.Entry pairsCustSOF = (Map.Entry) it2.next();
				logger.debug("custid = " + pairsCustSOF.getKey() + " startPos = " + pairsCustSOF.getValue());
				sofTotalStartOrder++;
				pairsCustSOF.setValue(sofTotalStartOrder);
			}
		}
		// my start position within my class
		thisRacersClassPos = (Integer) ((HashMap) startPosByCust.get(groupKey)).get(SettingsLoader.getCustId());


		// read thru file for the second time - this time save finishers info to Rivals hashMap data
		br = new BufferedReader(new StringReader(csvLines));
		Rival rival = null;

		// read 4 lines to skip the headings
		br.readLine();
		br.readLine();
		br.readLine();
		br.readLine();
		while ((line = br.readLine()) != null) {
			data = new CSVParser(new StringReader(line), CSVStrategy.DEFAULT_STRATEGY).getLine();

			if (data[3].equals(groupKey)) {
				// my group's race so save rival all details
				allIncidentsInSession += Integer.parseInt(data[17]);
				logger.debug("Parsing data for finisher : " + data[6] + "[" + data[5] + "]");
				// grab the Rival object out of the dir to update it
				logger.debug("fetching " + data[6] + "[" + data[5] + "] from RivalDir");

				// The lock covers only replacing the placeholder name; updateRival below runs
				// outside it.
				rival = RivalDir.fetchRival(data[5]);
				synchronized (rival) {

					if (rival.getDisplayName().equals("skeleton rival")) {
						// need to add the real name

						logger.debug("Updating skeleton Rival name data with : " + data[6]);
						rival.setDisplayName(data[6]);
					}
				}

				// Only a strictly faster lap counts, so a rival with no time never counts, and
				// every timed rival counts if the customer has none.
				int betterLap = 0;
				// missing lap times convert to a very slow lap
				racerLapTime = simpleFastLap(data[14]);

				if (racerLapTime < thisRacersLapTime) {
					betterLap = 1;
				}
				// Class rows are in finish order, so this is the rival's finish position within
				// the class.
				rivalPos++;
				int trialStartPos = (Integer) ((HashMap) startPosByCust.get(groupKey)).get(Integer.parseInt(data[5]));
				logger.debug("logging the starting position as " + trialStartPos);
				logger.debug("logging the finishing position as " + rivalPos);

				// Failures here are only logged, so this rival's SUBSESSION row is still built.
				try {
					rival.updateRival(mode, (Integer) ((HashMap) startPosByCust.get(groupKey)).get(Integer.parseInt(data[5])), rivalPos,
							thisRacersClassPos, rivalClassPos, betterLap,
							Integer.parseInt(data[18]), thisRacersIR, Integer.parseInt(data[17]), thisRacersSR, Integer.parseInt(data[24]), ss.getSubsession());
				} catch (NumberFormatException nfex) {
					logger.error("NumberFormatException during processing of subsession " + ss + " and for Rival " + rival, nfex.fillInStackTrace());
				} catch (Exception ex) {
					logger.error("Exception during processing of subsession " + ss + " and for Rival " + rival, ex.fillInStackTrace());
				}
				try {
					int oldFastLap = Integer.parseInt(data[23]);
					int newFastLap = Integer.parseInt(data[24]);
					// Negative when the new value is lower: 1450 - 1500 = -50.
					int lapTimeDelta = newFastLap - oldFastLap;
					int laps = Integer.parseInt(data[27]);
					// Scaled by 100, so "250" becomes 2.5.
					double avgIncidentPerLap = Double.parseDouble(data[28]) / 100;
					// preparing data for db
					if (logger.isDebugEnabled()) {
						logger.debug("preparing new row for SUBSESSION");
						logger.debug(ss.getSubsession() + ", " + ss.getRaceDate() + ", " + data[5] + ", " + data[2] + ", " + track + ", " + (Integer) ((HashMap) startPosByCust.get(groupKey)).get(Integer.parseInt(data[5])) + ", " + rivalPos + ", " + rivalClassPos + ", " + data[8] + ", " + data[18] + ", " + data[17] + ", " + oldFastLap + ", " + newFastLap + ", " + lapTimeDelta + ", " + laps + ", " + avgIncidentPerLap);
					}
					// Any unparsable number skips this rival's row.
					lssList.add(new Subsession(ss.getSubsession(), ss.getRaceDate(),
							Integer.parseInt(data[5]), TYPE[mode], data[2], track, (Integer) ((HashMap) startPosByCust.get(groupKey)).get(Integer.parseInt(data[5])),
							rivalPos, rivalClassPos, Integer.parseInt(data[8].trim()), Integer.parseInt(data[18]), Integer.parseInt(data[17]),
							oldFastLap, newFastLap, lapTimeDelta, Integer.parseInt(data[27]), avgIncidentPerLap));
				} catch (NumberFormatException e) {
					logger.error("Exception during processing of subsession " + ss, e);
				}


			} // end if (csv group/class match)
		} // end while (statement)
			 logger.debug("session " + ss.getSubsession() + " has " + countSOF.get(groupKey) + " racers and " + allIncidentsInSession + " total incidents");
			 logger.debug("about to enter " + lssList.size() + " rows into SUBSESSION - calling DAO to perform insert");
			 // find out the average incidents for this race/car class for visuals
			 allIncidentsInSession = allIncidentsInSession / (Integer) countSOF.get(groupKey);
			 logger.debug("average number of incidents in this race/car class : " + allIncidentsInSession);
			 ssDao.insertSubsession(lssList, allIncidentsInSession);
		 } 

		 /**
		  * Converts "m:ss.fff" to milliseconds: "1:23.456" gives 60000 + 23000 + 456 = 83456, but
		  * "1:23.4" gives 83004 because fraction digits are added as written. Null or empty gives
		  * 9000000, slower than any real lap.
		  */
		 private int simpleFastLap(String oldFastLap) {
			 logger.debug("attempting to convert " + oldFastLap);
			 if (oldFastLap == null || oldFastLap.equals("")) {
				 return 9000000;
			 }
			 int minutes = 0, seconds = 0, colon, decimals;
			 if ((colon = oldFastLap.indexOf(":")) > 0) {
				 minutes = Integer.parseInt(oldFastLap.substring(0, colon));
			 }
			 if ((decimals = oldFastLap.indexOf(".", colon + 1)) > 0) {
				 seconds = Integer.parseInt(oldFastLap.substring(colon + 1, decimals));
			 }
			 return minutes * 60000 + seconds * 1000 + Integer.parseInt(oldFastLap.substring(decimals + 1, oldFastLap.length()));
		 }

		 private String chompQuotes(String s) {
			 return s.substring(1, s.length() - 1);
		 }

		 /**
		  * Returns the entries by ascending value. Values must be distinct: the TreeSet keeps each
		  * once and indexOf finds only the first key with it, so a tied customer is dropped.
		  */
		 private LinkedHashMap<Integer, Integer> sortHashMap(LinkedHashMap<Integer, Integer> input) {

        Map<Integer, Integer> tempMap = new HashMap<Integer, Integer>();


    	for (Integer wsResult : input.keySet()) {
            tempMap.put(wsResult, input.get(wsResult));
        }

        // Both lists come from the same unchanged HashMap, so index i in each refers to one entry.
        List<Integer> mapKeys = new
            ArrayList<Integer>(tempMap.keySet());

        List<Integer> mapValues = new
            ArrayList<Integer>(tempMap.values());

        LinkedHashMap<Integer, Integer> sortedMap
                = new LinkedHashMap<Integer, Integer>(); 

        TreeSet<Integer> sortedSet = new TreeSet<Integer>(mapValues);
        Object[] sortedArray = sortedSet.toArray();
        int size = sortedArray.length;

        for (int i=0; i<size; i++) {
            sortedMap.put(mapKeys.get(mapValues.indexOf(sortedArray[i])),
                                      (Integer)sortedArray[i]);
        }

		 return sortedMap;
	 }
}
