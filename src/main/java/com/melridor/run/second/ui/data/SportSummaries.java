/*
 * Keeps the totals of one period for eight sport groups, each a TotalStats that starts at zero.
 * toJsonString writes them as one JSON object keyed running, cycling, swimming, triathlon, hiking,
 * climbing, others and traffic. fromJson reads the same keys back. fromJson replaces every group,
 * so a key missing from the input resets that group to a fresh zero TotalStats rather than keeping
 * the earlier one.
 */
package com.melridor.run.second.ui.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Personal statistics of one period (20007): totals per sport, traffic included.
 */
public class SportSummaries {

	private TotalStats running = new TotalStats();
	private TotalStats cycling = new TotalStats();
	private TotalStats swimming = new TotalStats();
	private TotalStats triathlon = new TotalStats();
	private TotalStats hiking = new TotalStats();
	private TotalStats climbing = new TotalStats();
	private TotalStats others = new TotalStats();
	private TotalStats traffic = new TotalStats();

	public TotalStats getRunning() {
		return running;
	}

	public void setRunning(TotalStats running) {
		this.running = running;
	}

	public TotalStats getCycling() {
		return cycling;
	}

	public void setCycling(TotalStats cycling) {
		this.cycling = cycling;
	}

	public TotalStats getSwimming() {
		return swimming;
	}

	public void setSwimming(TotalStats swimming) {
		this.swimming = swimming;
	}

	public TotalStats getTriathlon() {
		return triathlon;
	}

	public void setTriathlon(TotalStats triathlon) {
		this.triathlon = triathlon;
	}

	public TotalStats getHiking() {
		return hiking;
	}

	public void setHiking(TotalStats hiking) {
		this.hiking = hiking;
	}

	public TotalStats getClimbing() {
		return climbing;
	}

	public void setClimbing(TotalStats climbing) {
		this.climbing = climbing;
	}

	public TotalStats getOthers() {
		return others;
	}

	public void setOthers(TotalStats others) {
		this.others = others;
	}

	public TotalStats getTraffic() {
		return traffic;
	}

	public void setTraffic(TotalStats traffic) {
		this.traffic = traffic;
	}

	public String toJsonString() {
		JSONObject json = new JSONObject();
		// If any put throws, the groups after it are left out and the object built so far is still
		// returned as text; TotalSummary.toJson already leaves a NaN distance out.
		try {
			json.put("running", running.toJson());
			json.put("cycling", cycling.toJson());
			json.put("swimming", swimming.toJson());
			json.put("triathlon", triathlon.toJson());
			json.put("hiking", hiking.toJson());
			json.put("climbing", climbing.toJson());
			json.put("others", others.toJson());
			json.put("traffic", traffic.toJson());
		} catch (JSONException ignored) {
		}
		return json.toString();
	}

	public void fromJson(JSONObject json) {
		// TotalSummary.fromJson fills the new TotalStats only when the sub-object exists and
		// returns it untouched for null. Example: {"running":{"totalActivities":3}} gives running
		// 3 activities, 0 distance and 0 calories, and every other group all zeros.
		running = TotalSummary.fromJson(json.optJSONObject("running"), new TotalStats());
		cycling = TotalSummary.fromJson(json.optJSONObject("cycling"), new TotalStats());
		swimming = TotalSummary.fromJson(json.optJSONObject("swimming"), new TotalStats());
		triathlon = TotalSummary.fromJson(json.optJSONObject("triathlon"), new TotalStats());
		hiking = TotalSummary.fromJson(json.optJSONObject("hiking"), new TotalStats());
		climbing = TotalSummary.fromJson(json.optJSONObject("climbing"), new TotalStats());
		others = TotalSummary.fromJson(json.optJSONObject("others"), new TotalStats());
		traffic = TotalSummary.fromJson(json.optJSONObject("traffic"), new TotalStats());
	}
}
