/*
 * Holds an activity's analysis, made of a slope text, a slope work number and the stability
 * figures, and converts it to and from a JSONObject with the keys slope, slopeWork and stability.
 * Writing goes through WorkoutRecord.put, so a value that JSON cannot hold is dropped instead of
 * throwing.
 */
package com.melridor.run.second.ui.data;

import org.json.JSONObject;

/**
 * The professional analysis of an activity ("analytics" of the cloud summary).
 */
public class SlopeData {

	private String slope = "";
	private double slopeWork;
	private StabilityStats stability = new StabilityStats();

	public String getSlope() {
		return slope;
	}

	public void setSlope(String slope) {
		this.slope = slope;
	}

	public double getSlopeWork() {
		return slopeWork;
	}

	public void setSlopeWork(double slopeWork) {
		this.slopeWork = slopeWork;
	}

	public StabilityStats getScores() {
		return stability;
	}

	public void setStability(StabilityStats stability) {
		this.stability = stability;
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		WorkoutRecord.put(json, "slope", slope);
		WorkoutRecord.put(json, "slopeWork", slopeWork);
		WorkoutRecord.put(json, "stability", stability.toJson());
		return json;
	}

	public static SlopeData fromJson(JSONObject json) {
		SlopeData data = new SlopeData();
		// optString gives an empty string when the key is absent, which matches the field's own
		// default.
		data.slope = json.optString("slope");
		data.slopeWork = json.optDouble("slopeWork", 0);
		// StabilityStats.fromJson turns a null (absent or non-object "stability") into an empty
		// object, so the field is never null after reading and both unit scores then read -1.
		data.stability = StabilityStats.fromJson(json.optJSONObject("stability"));
		return data;
	}
}
