/*
 * Wraps a JSONObject of swimming figures and reads and writes its keys directly, so the object
 * given to the constructor is the one toJson returns. Changes therefore show up in whatever holds
 * that object, such as WorkoutRecord's swimStats entry. Getters give -1 for a key that is absent
 * or not a number.
 */
package com.melridor.run.second.ui.data;

import org.json.JSONObject;

/**
 * Swimming figures of an activity or a lap. Every value is -1 until set: the list routes type 3 to
 * the swimming screen only when the stroke is not -1, and the screens show "--" for -1.
 */
public class SwimStats {

	private final JSONObject json;

	public SwimStats() {
		this(new JSONObject());
	}

	/**
	 * Package-private so WorkoutRecord can wrap its own nested object; the reference is stored as
	 * given.
	 */
	SwimStats(JSONObject json) {
		this.json = json;
	}

	private int get(String key) {
		// A default of -1 lets callers tell an unset value from a stored 0, which reads as 0.
		return json.optInt(key, -1);
	}

	public int getStrokeType() {
		return get("swimStroke");
	}

	public void setSwimStroke(int swimStroke) {
		WorkoutRecord.put(json, "swimStroke", swimStroke);
	}

	public int getStrokeCount() {
		return get("strokeCount");
	}

	public void setStrokeCount(int strokeCount) {
		WorkoutRecord.put(json, "strokeCount", strokeCount);
	}

	public int getAvgStrokeRate() {
		return get("avgStrokeRate");
	}

	public void setAvgStrokeRate(int avgStrokeRate) {
		WorkoutRecord.put(json, "avgStrokeRate", avgStrokeRate);
	}

	public int getMaxStrokeRate() {
		return get("maxStrokeRate");
	}

	public void setMaxStrokeRate(int maxStrokeRate) {
		WorkoutRecord.put(json, "maxStrokeRate", maxStrokeRate);
	}

	public int getAvgStrokeCount() {
		return get("avgStrokeCount");
	}

	public void setAvgStrokeCount(int avgStrokeCount) {
		WorkoutRecord.put(json, "avgStrokeCount", avgStrokeCount);
	}

	public int getAvgSwolf() {
		return get("avgSwolf");
	}

	public void setAvgSwolf(int avgSwolf) {
		WorkoutRecord.put(json, "avgSwolf", avgSwolf);
	}

	/**
	 * Water type, pool unit and the lap counts have no getters here; they reach storage or the
	 * cloud only through toJson.
	 */
	public void setWaterType(int waterType) {
		WorkoutRecord.put(json, "waterType", waterType);
	}

	public void setPoolUnit(int poolUnit) {
		WorkoutRecord.put(json, "poolUnit", poolUnit);
	}

	public void setMinLaps(int minLaps) {
		WorkoutRecord.put(json, "minLaps", minLaps);
	}

	public void setMaxLaps(int maxLaps) {
		WorkoutRecord.put(json, "maxLaps", maxLaps);
	}

	public void setTotalLaps(int totalLaps) {
		WorkoutRecord.put(json, "totalLaps", totalLaps);
	}

	JSONObject toJson() {
		return json;
	}
}
