/*
 * Stores three totals as plain fields and serves as the base of TotalStats. fromJson is generic,
 * so the same reader fills either class and returns the caller's own instance.
 */
package com.melridor.run.second.ui.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Totals of one sport for a period: count, distance and calories.
 */
public class TotalSummary {

	private int totalActivities;
	private double totalDistance;
	private int totalCalories;

	public int getTotalActivities() {
		return totalActivities;
	}

	public void setTotalActivities(int totalActivities) {
		this.totalActivities = totalActivities;
	}

	public double getTotalDistance() {
		return totalDistance;
	}

	public void setTotalDistance(double totalDistance) {
		this.totalDistance = totalDistance;
	}

	public int getCalories() {
		return totalCalories;
	}

	public void setTotalCalories(int totalCalories) {
		this.totalCalories = totalCalories;
	}

	JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("totalActivities", totalActivities);
		// JSONObject.put rejects NaN, so a NaN distance is left out instead of failing the whole
		// object; reading it back gives 0 through optDouble's default.
		if (!Double.isNaN(totalDistance)) {
			json.put("totalDistance", totalDistance);
		}
		json.put("totalCalories", totalCalories);
		return json;
	}

	static <T extends TotalSummary> T fromJson(JSONObject json, T summary) {
		// A null json leaves the given summary unchanged, so callers pass a fresh instance to get
		// zeros.
		if (json != null) {
			summary.setTotalActivities(json.optInt("totalActivities"));
			summary.setTotalDistance(json.optDouble("totalDistance", 0));
			summary.setTotalCalories(json.optInt("totalCalories"));
		}
		return summary;
	}
}
