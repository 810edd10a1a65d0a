/*
 * Keeps one TotalSummary per sport for a day's report, each starting as an empty object rather
 * than null. It turns them into and out of one JSON object keyed running, cycling, swimming,
 * triathlon, hiking, climbing and others. The section getters expose the sports under the screen's
 * own section names.
 */
package com.melridor.run.second.ui.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One day's activity report (20020 "report"): totals per sport.
 */
public class ActivityTotals {

	/**
	 * Each field is replaced by its setter or by fromJson, never edited in place here.
	 */
	private TotalSummary running = new TotalSummary();
	private TotalSummary cycling = new TotalSummary();
	private TotalSummary swimming = new TotalSummary();
	private TotalSummary triathlon = new TotalSummary();
	private TotalSummary hiking = new TotalSummary();
	private TotalSummary climbing = new TotalSummary();
	private TotalSummary others = new TotalSummary();

	public void setRunning(TotalSummary running) {
		this.running = running;
	}

	public void setCycling(TotalSummary cycling) {
		this.cycling = cycling;
	}

	public void setSwimming(TotalSummary swimming) {
		this.swimming = swimming;
	}

	public void setTriathlon(TotalSummary triathlon) {
		this.triathlon = triathlon;
	}

	public void setHiking(TotalSummary hiking) {
		this.hiking = hiking;
	}

	public void setClimbing(TotalSummary climbing) {
		this.climbing = climbing;
	}

	public void setOthers(TotalSummary others) {
		this.others = others;
	}

	/**
	 * The section getters map as follows: walk to hiking, step to climbing, run to running, sport
	 * to cycling, exercise to swimming, workout to triathlon, other to others.
	 */
	public TotalSummary getWalkSection() {
		return hiking;
	}

	public TotalSummary getStepSection() {
		return climbing;
	}

	public TotalSummary getRunSection() {
		return running;
	}

	public TotalSummary getSportSection() {
		return cycling;
	}

	public TotalSummary getExerciseSection() {
		return swimming;
	}

	public TotalSummary getWorkoutSection() {
		return triathlon;
	}

	public TotalSummary getOtherSection() {
		return others;
	}

	/**
	 * Returns the JSON text rather than the object, with the seven sports under their cloud keys.
	 */
	public String toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("running", running.toJson());
			json.put("cycling", cycling.toJson());
			json.put("swimming", swimming.toJson());
			json.put("triathlon", triathlon.toJson());
			json.put("hiking", hiking.toJson());
			json.put("climbing", climbing.toJson());
			json.put("others", others.toJson());
		} catch (JSONException ignored) {
		}
		return json.toString();
	}

	/**
	 * Reassigns all seven sports on every call, so no totals from an earlier report survive. Each
	 * sport passes a fresh TotalSummary as the second argument for keys the report lacks.
	 */
	public void fromJson(JSONObject json) {
		running = TotalSummary.fromJson(json.optJSONObject("running"), new TotalSummary());
		cycling = TotalSummary.fromJson(json.optJSONObject("cycling"), new TotalSummary());
		swimming = TotalSummary.fromJson(json.optJSONObject("swimming"), new TotalSummary());
		triathlon = TotalSummary.fromJson(json.optJSONObject("triathlon"), new TotalSummary());
		hiking = TotalSummary.fromJson(json.optJSONObject("hiking"), new TotalSummary());
		climbing = TotalSummary.fromJson(json.optJSONObject("climbing"), new TotalSummary());
		others = TotalSummary.fromJson(json.optJSONObject("others"), new TotalSummary());
	}
}
