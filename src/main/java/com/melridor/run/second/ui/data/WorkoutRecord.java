/*
 * Wraps the JSONObject of an activity's totals and reads and writes its keys directly. toJson
 * returns the same object that came in, so every value is kept, including values no getter reads.
 * The nested objects swimStats and details are created inside it when absent and are wrapped by
 * SwimStats and Details, which write into them. The static put and sub helpers are shared by the
 * package's other data classes for writing values and for getting or creating child objects.
 */
package com.melridor.run.second.ui.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The totals of an activity ("stats" of the cloud summary and list), kept as the JSON the cloud
 * uses so that storing and uploading keep every value.
 */
public class WorkoutRecord {

	private final JSONObject json;
	private SwimStats swimStats;
	/**
	 * swimStats is not final because setSwimStats swaps the wrapper and its JSON entry together;
	 * details stays bound to the object found or created at construction.
	 */
	private final Details details;

	public WorkoutRecord() {
		this(new JSONObject());
	}

	public static WorkoutRecord fromJson(JSONObject json) {
		return new WorkoutRecord(json);
	}

	private WorkoutRecord(JSONObject json) {
		this.json = json;
		// sub creates and attaches an empty child when one is missing, so even an empty input
		// object gains swimStats and details keys here.
		swimStats = new SwimStats(sub(json, "swimStats"));
		details = new Details(sub(json, "details"));
	}

	/** Values that JSON cannot hold (NaN of a missing number) are left out, and read back as 0. */
	static void put(JSONObject json, String key, Object value) {
		// A JSONException, such as for a NaN or infinite number, is swallowed and leaves any
		// earlier value under the key in place; a null value removes the key.
		try {
			json.put(key, value);
		} catch (JSONException ignored) {
		}
	}

	static JSONObject sub(JSONObject json, String key) {
		// optJSONObject gives null both when the key is absent and when it holds a non-object, so
		// in either case a new empty object is stored there, overwriting such a value.
		JSONObject child = json.optJSONObject(key);
		if (child == null) {
			child = new JSONObject();
			put(json, key, child);
		}
		return child;
	}

	private float getFloat(String key) {
		return (float) json.optDouble(key, 0);
	}

	public void setRecordId(int id) {
		put(json, "id", id);
	}

	public void setStartTime(String startTime) {
		put(json, "startTime", startTime);
	}

	public int getDuration() {
		return json.optInt("duration");
	}

	public void setDuration(int duration) {
		put(json, "duration", duration);
	}

	public void setTotalTime(int totalTime) {
		put(json, "totalTime", totalTime);
	}

	public float getDistance() {
		return getFloat("distance");
	}

	public void setDistance(float distance) {
		put(json, "distance", distance);
	}

	public int getAvgHeartRate() {
		// The stored value may be fractional; it is truncated, so 142.8 reads 142.
		return (int) getFloat("avgHeartbeats");
	}

	public void setAvgHeartbeats(float avgHeartbeats) {
		put(json, "avgHeartbeats", avgHeartbeats);
	}

	public float getAvgPressure() {
		return getFloat("avgPressure");
	}

	public void setAvgPressure(float avgPressure) {
		put(json, "avgPressure", avgPressure);
	}

	public float getAvgTemperature() {
		return getFloat("avgTemperature");
	}

	public void setAvgTemperature(float avgTemperature) {
		put(json, "avgTemperature", avgTemperature);
	}

	public int getCalories() {
		return json.optInt("calories");
	}

	public void setCalories(int calories) {
		put(json, "calories", calories);
	}

	public int getSteps() {
		return json.optInt("steps");
	}

	public void setSteps(float steps) {
		// Steps are stored as an int, truncating the float, so 1234.9 becomes 1234.
		put(json, "steps", (int) steps);
	}

	public void setTotalClimb(float totalClimb) {
		put(json, "totalClimb", totalClimb);
	}

	public float getMaxElevation() {
		return getFloat("maxElevation");
	}

	public void setMaxElevation(float maxElevation) {
		put(json, "maxElevation", maxElevation);
	}

	public void setElevation(int elevation) {
		put(json, "elevation", elevation);
	}

	public float getAverageSpeed() {
		return getFloat("avgSpeed");
	}

	public void setAvgSpeed(float avgSpeed) {
		put(json, "avgSpeed", avgSpeed);
	}

	public void setMaxSpeed(float maxSpeed) {
		put(json, "maxSpeed", maxSpeed);
	}

	public int getMaxStep() {
		// highStepCadence is written as a float but read with optInt, which truncates, so 171.6
		// reads 171.
		return json.optInt("highStepCadence");
	}

	public void setHighStepCadence(float highStepCadence) {
		put(json, "highStepCadence", highStepCadence);
	}

	public int getAvgStep() {
		return json.optInt("avgStepCadence");
	}

	public void setAvgStepCadence(float avgStepCadence) {
		put(json, "avgStepCadence", avgStepCadence);
	}

	public float getAveragePace() {
		return getFloat("avgPace");
	}

	public void setAvgPace(float avgPace) {
		put(json, "avgPace", avgPace);
	}

	public void setMaxPace(int maxPace) {
		put(json, "maxPace", maxPace);
	}

	public float getAverageAltitude() {
		return getFloat("avgElevation");
	}

	public void setAvgElevation(float avgElevation) {
		put(json, "avgElevation", avgElevation);
	}

	public float getAverageBikeCadence() {
		return getFloat("avgBikeCadence");
	}

	public void setAvgBikeCadence(float avgBikeCadence) {
		put(json, "avgBikeCadence", avgBikeCadence);
	}

	public float getAverageBikeSpeed() {
		return getFloat("avgBikeSpeed");
	}

	public void setAvgBikeSpeed(float avgBikeSpeed) {
		put(json, "avgBikeSpeed", avgBikeSpeed);
	}

	public void setAvgCadence(int avgCadence) {
		put(json, "avgCadence", avgCadence);
	}

	public void setMaxCadence(int maxCadence) {
		put(json, "maxCadence", maxCadence);
	}

	public void setPoolLength(float poolLength) {
		put(json, "poolLength", poolLength);
	}

	public void setHomeScore(int homeScore) {
		put(json, "homeScore", homeScore);
	}

	public void setAwayScore(int awayScore) {
		put(json, "awayScore", awayScore);
	}

	public void setStatus(int status) {
		put(json, "status", status);
	}

	public void setIntensity(int intensity) {
		put(json, "intensity", intensity);
	}

	public SwimStats getSwimStats() {
		return swimStats;
	}

	public void setSwimStats(SwimStats swimStats) {
		// Both the field and the swimStats entry are replaced, so later SwimStats edits land in
		// the JSON that toJson returns; the argument must not be null.
		this.swimStats = swimStats;
		put(json, "swimStats", swimStats.toJson());
	}

	public Details getDetails() {
		return details;
	}

	public JSONObject toJson() {
		return json;
	}

	/**
	 * Running dynamics a watch reports with a summary or a lap.
	 */
	public static class Details {

		/**
		 * The details child object of the parent record, so these setters change the parent's JSON
		 * directly.
		 */
		private final JSONObject json;

		Details(JSONObject json) {
			this.json = json;
		}

		public void setMaxAltitudeDiff(int maxAltitudeDiff) {
			put(json, "maxAltitudeDiff", maxAltitudeDiff);
		}

		public void setMinAltitudeDiff(int minAltitudeDiff) {
			put(json, "minAltitudeDiff", minAltitudeDiff);
		}

		public void setAvgStride(int avgStride) {
			put(json, "avgStride", avgStride);
		}

		public void setMaxStride(int maxStride) {
			put(json, "maxStride", maxStride);
		}

		public void setMinStride(int minStride) {
			put(json, "minStride", minStride);
		}

		public void setAerobicLevel(int aerobicLevel) {
			put(json, "aerobicLevel", aerobicLevel);
		}
	}
}
