package com.melridor.run.second.ui.data;

import org.json.JSONObject;

/**
 * Running stability in metric and imperial terms ("stability" of the cloud analytics). Both are
 * always present; a score below 0 means there is none.
 */
public class StabilityStats {

	private final Score metric;
	private final Score imperial;

	public StabilityStats() {
		this(new JSONObject());
	}

	/**
	 * sub attaches a missing "METRIC" or "IMPERIAL" object to json, so each Score writes into the
	 * tree that toJson later emits.
	 */
	private StabilityStats(JSONObject json) {
		metric = new Score(WorkoutRecord.sub(json, "METRIC"));
		imperial = new Score(WorkoutRecord.sub(json, "IMPERIAL"));
	}

	public Score getMetric() {
		return metric;
	}

	public Score getImperial() {
		return imperial;
	}

	JSONObject toJson() {
		JSONObject json = new JSONObject();
		WorkoutRecord.put(json, "METRIC", metric.json);
		WorkoutRecord.put(json, "IMPERIAL", imperial.json);
		return json;
	}

	static StabilityStats fromJson(JSONObject json) {
		return new StabilityStats(json == null ? new JSONObject() : json);
	}

	/**
	 * The stability figures of one unit system.
	 */
	public static class Score {

		/**
		 * Shared with the parent's JSON: setters here change what StabilityStats.toJson returns.
		 */
		private final JSONObject json;

		Score(JSONObject json) {
			this.json = json;
		}

		public void setStabilityIndex(int stabilityIndex) {
			WorkoutRecord.put(json, "stabilityIndex", stabilityIndex);
		}

		public void setAvgStability(int avgStability) {
			WorkoutRecord.put(json, "avgStability", avgStability);
		}

		public void setStabilityScore(Double stabilityScore) {
			WorkoutRecord.put(json, "stabilityScore", stabilityScore);
		}

		/**
		 * -1 when no score was set, which callers read as no score.
		 */
		public double getValue() {
			return json.optDouble("stabilityScore", -1);
		}
	}
}
