package com.melridor.run.second.util;

/**
 * Titles given to activities read from a watch, indexed by the sport the watch reports, in the
 * order of the app's activity types (1 running, 2 cycling, 3 swimming, 4 triathlon, ...).
 */
public class ActivityTypeNames {

	/**
	 * Order must match the watch's sport numbers; index 0 is the entry for sport 0.
	 */
	public static final String[] NAMES = {"New Activity", "Running", "Cycling", "Swimming", "Triathlon",
			"Marathon", "Half Marathon", "Climbing", "Hiking", "Indoor Running", "Others", "Indoor Cycling"};
}
