/*
 * Wraps one lap's JSON object and reads and writes most fields directly in it, so toJson returns
 * that same object with every change made so far. Swim stats and details are built once in the
 * constructor from their sub-objects. Pace stats are parsed anew from "paceStatsData" on each
 * call.
 */
package com.melridor.run.second.ui.data;

import org.json.JSONObject;

/**
 * One lap or split of an activity ("lapStatsData" of the cloud summary, or a lap read from a
 * watch). Values are kept as the strings the cloud and the watches give.
 */
public class ActivitySummary {

	/**
	 * The backing object; the string getters use optString, so a missing key reads as "".
	 */
	private final JSONObject json;
	/**
	 * Replaced by setSwimStats, which also writes it back into json so the two agree.
	 */
	private SwimStats swimStats;
	private final WorkoutRecord.Details details;

	/**
	 * Starts from an empty object, so every getter returns its default until set.
	 */
	public ActivitySummary() {
		this(new JSONObject());
	}

	/**
	 * Wraps the given object as is, so setters also change the caller's JSONObject.
	 */
	public static ActivitySummary fromJson(JSONObject json) {
		return new ActivitySummary(json);
	}

	private ActivitySummary(JSONObject json) {
		this.json = json;
		swimStats = new SwimStats(WorkoutRecord.sub(json, "swimStats"));
		details = new WorkoutRecord.Details(WorkoutRecord.sub(json, "details"));
	}

	/**
	 * Every string setter stores its value here under the cloud's key.
	 */
	private void set(String key, String value) {
		WorkoutRecord.put(json, key, value);
	}

	public String getStartTime() {
		return json.optString("startTime");
	}

	public void setStartTime(String startTime) {
		set("startTime", startTime);
	}

	public void setSpeed(String speed) {
		set("speed", speed);
	}

	public void setMaxSpeed(String maxSpeed) {
		set("maxSpeed", maxSpeed);
	}

	public void setPace(String pace) {
		set("pace", pace);
	}

	public String getDuration() {
		return json.optString("duration");
	}

	public void setDuration(String duration) {
		set("duration", duration);
	}

	public String getDistance() {
		return json.optString("distance");
	}

	public void setDistance(String distance) {
		set("distance", distance);
	}

	public String getCalories() {
		return json.optString("calories");
	}

	public void setCalories(String calories) {
		set("calories", calories);
	}

	public String getSteps() {
		return json.optString("steps");
	}

	public void setSteps(String steps) {
		set("steps", steps);
	}

	public String getSubType() {
		return json.optString("subType");
	}

	public void setSubType(String subType) {
		set("subType", subType);
	}

	public void setLapIndex(String lapIndex) {
		set("lapIndex", lapIndex);
	}

	/**
	 * Reads "avgHeartbeats", the same key setAvgHeartbeats writes.
	 */
	public String getAvgHeartRate() {
		return json.optString("avgHeartbeats");
	}

	public void setAvgHeartbeats(String avgHeartbeats) {
		set("avgHeartbeats", avgHeartbeats);
	}

	public void setMaxHeartRate(String maxHeartRate) {
		set("maxHeartRate", maxHeartRate);
	}

	public void setMinHeartRate(String minHeartRate) {
		set("minHeartRate", minHeartRate);
	}

	public void setAvgStepCadence(String avgStepCadence) {
		set("avgStepCadence", avgStepCadence);
	}

	public void setHighStepCadence(String highStepCadence) {
		set("highStepCadence", highStepCadence);
	}

	public void setAvgCadence(String avgCadence) {
		set("avgCadence", avgCadence);
	}

	public void setMaxCadence(String maxCadence) {
		set("maxCadence", maxCadence);
	}

	public void setStatus(String status) {
		set("status", status);
	}

	public void setIntensity(String intensity) {
		set("intensity", intensity);
	}

	public void setHomeScore(String homeScore) {
		set("homeScore", homeScore);
	}

	public void setAwayScore(String awayScore) {
		set("awayScore", awayScore);
	}

	/**
	 * Numeric, unlike the string fields; 0 when the key is missing.
	 */
	public float getMaxElevation() {
		return (float) json.optDouble("maxElevation", 0);
	}

	/**
	 * Reads the static map under "staticMapUrl", while getMapUrl reads "mapViewUrl".
	 */
	public String getImageUrl() {
		return json.optString("staticMapUrl");
	}

	public String getMapUrl() {
		return json.optString("mapViewUrl");
	}

	/**
	 * Builds a new PaceStats on each call, so edits to the returned object are not stored in json.
	 */
	public PaceStats getPaceStats() {
		return PaceStats.fromJson(WorkoutRecord.sub(json, "paceStatsData"));
	}

	public SwimStats getSwimStats() {
		return swimStats;
	}

	/**
	 * Updates both the field and the JSON, so a later toJson carries the new stats.
	 */
	public void setSwimStats(SwimStats swimStats) {
		this.swimStats = swimStats;
		WorkoutRecord.put(json, "swimStats", swimStats.toJson());
	}

	public WorkoutRecord.Details getDetails() {
		return details;
	}

	public JSONObject toJson() {
		return json;
	}
}
