/*
 * One opening-hours entry: a wochentag name, a ruhetag flag and a von–bis time window. configCheck
 * rejects an empty name, missing times on a non-rest day, and any name not in wochentagMap, in
 * that order.
 */
package at.selvonix.selvonix.model;

import java.util.HashMap;

import org.joda.time.LocalTime;

public class Oeffnungszeit {
	public String wochentag = "";
	public boolean ruhetag = false;
	/**
	 * von and bis default to the time of object creation, so they are never null unless set so
	 * explicitly.
	 */
	public LocalTime von = new LocalTime();
	public LocalTime bis = new LocalTime();
	public void configCheck() throws Exception {
		if (wochentag.isEmpty()) {
			throw new Exception("Config parse error (Oeffnungszeit): missing required fields");
		} else if (!ruhetag && (von == null || bis == null)) {
			throw new Exception("Config parse error (Oeffnungszeit): missing required fields 2");
		} else if (!wochentagMap.containsKey(wochentag)) {
			throw new Exception("Config parse error (Oeffnungszeit): invalid wochentag " + wochentag);
		}
	}
	
	/**
	 * Only key presence is used in this class; the numbers 1 to 8, with Feiertag as 8, are not
	 * read here.
	 */
	private static HashMap<String, Integer> wochentagMap = new HashMap<String, Integer>();
	static {
		wochentagMap.put("Montag", 1);
		wochentagMap.put("Dienstag", 2);
		wochentagMap.put("Mittwoch", 3);
		wochentagMap.put("Donnerstag", 4);
		wochentagMap.put("Freitag", 5);
		wochentagMap.put("Samstag", 6);
		wochentagMap.put("Sonntag", 7);
		wochentagMap.put("Feiertag", 8);
		
		wochentagMap.put("montag", 1);
		wochentagMap.put("dienstag", 2);
		wochentagMap.put("mittwoch", 3);
		wochentagMap.put("donnerstag", 4);
		wochentagMap.put("freitag", 5);
		wochentagMap.put("samstag", 6);
		wochentagMap.put("sonntag", 7);
		wochentagMap.put("feiertag", 8);
	}
}
