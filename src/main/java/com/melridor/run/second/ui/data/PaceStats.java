/*
 * Keeps two lists of pace rows, metric and imperial, and converts them to and from JSON. In that
 * JSON each list is an array of rows and each row an array of strings. Parsing turns missing
 * arrays into empty lists and every cell into text.
 */
package com.melridor.run.second.ui.data;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The pace per kilometre and per mile ("paceStatsData" of the cloud summary).
 */
public class PaceStats {

	private ArrayList<PaceStatsData> metric = new ArrayList<PaceStatsData>();
	private ArrayList<PaceStatsData> imperial = new ArrayList<PaceStatsData>();

	public ArrayList<PaceStatsData> getKmPaces() {
		return metric;
	}

	public void setMetric(ArrayList<PaceStatsData> metric) {
		this.metric = metric;
	}

	public ArrayList<PaceStatsData> getMilePaces() {
		return imperial;
	}

	public void setImperial(ArrayList<PaceStatsData> imperial) {
		this.imperial = imperial;
	}

	private static JSONArray toJson(ArrayList<PaceStatsData> rows) {
		JSONArray array = new JSONArray();
		for (PaceStatsData row : rows) {
			// Each row is written as an array built from its string list, in order.
			array.put(new JSONArray(row.getValues()));
		}
		return array;
	}

	/**
	 * A null outer array gives no rows, and a null row gives a row with no values. For example,
	 * [["1","5:30"],null] parses to two rows, the second empty.
	 */
	private static ArrayList<PaceStatsData> parse(JSONArray array) {
		ArrayList<PaceStatsData> rows = new ArrayList<PaceStatsData>();
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONArray row = array.optJSONArray(i);
			ArrayList<String> values = new ArrayList<String>();
			for (int j = 0; row != null && j < row.length(); j++) {
				// optString turns a numeric cell into text, so 1 becomes "1".
				values.add(row.optString(j));
			}
			PaceStatsData data = new PaceStatsData();
			data.setValues(values);
			rows.add(data);
		}
		return rows;
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		WorkoutRecord.put(json, "metric", toJson(metric));
		WorkoutRecord.put(json, "imperial", toJson(imperial));
		return json;
	}

	/**
	 * json must not be null; TriathlonDetailHandler substitutes a new PaceStats when the key is
	 * missing.
	 */
	public static PaceStats fromJson(JSONObject json) {
		PaceStats stats = new PaceStats();
		stats.metric = parse(json.optJSONArray("metric"));
		stats.imperial = parse(json.optJSONArray("imperial"));
		return stats;
	}
}
