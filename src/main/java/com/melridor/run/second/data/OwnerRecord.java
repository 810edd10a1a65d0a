/*
 * Bundles an owner id with four SportSummaries periods (year, total, week, month) and serializes
 * them into one JSON string. Each summary is stored as its own JSON text inside a string value.
 * For that reason parseJson re-parses each string into a JSONObject before handing it to
 * SportSummaries.fromJson.
 */
package com.melridor.run.second.data;

import com.melridor.run.second.ui.data.SportSummaries;

import org.json.JSONException;
import org.json.JSONObject;

public class OwnerRecord {
	
	private long primaryKey;
	private String ownerGid = "";
	/**
	 * Each period starts as a fresh SportSummaries, so the getters return null only if a setter
	 * has passed null in.
	 */
	private SportSummaries thisYear = new SportSummaries();
	private SportSummaries total = new SportSummaries();
	private SportSummaries thisWeek = new SportSummaries();
	private SportSummaries thisMonth = new SportSummaries();

	public OwnerRecord(){
	}
	
	public String toJsonString(){
		String jsonString;
		JSONObject jsonObj = new JSONObject();
		try{
			jsonObj.put("primaryKey", primaryKey);
			jsonObj.put("ownerGID", this.ownerGid);
			// The summary is put as a string rather than a nested object, which is why parseJson
			// wraps each value in new JSONObject.
			jsonObj.put("thisYear", this.thisYear.toJsonString());
			jsonObj.put("total", this.total.toJsonString());
			jsonObj.put("thisWeek", this.thisWeek.toJsonString());
			jsonObj.put("thisMonth", this.thisMonth.toJsonString());
		}catch(JSONException ex){
		}
		jsonString = jsonObj.toString();
		return jsonString;
	}
	
	/**
	 * Summaries are read in the order year, total, week, month. If one value is missing (optString
	 * yields "") or is not valid JSON, the JSONException ends the block: earlier summaries are
	 * updated and later ones keep their previous contents.
	 */
	public void parseJson(JSONObject json){
			this.primaryKey = json.optLong("primaryKey");
			this.ownerGid = json.optString("ownerGID");
			try{
				JSONObject thisYear = new JSONObject(json.optString("thisYear"));
				this.thisYear.fromJson(thisYear);
				JSONObject total = new JSONObject(json.optString("total"));
				this.total.fromJson(total);
				JSONObject thisWeek = new JSONObject(json.optString("thisWeek"));
				this.thisWeek.fromJson(thisWeek);
				JSONObject thisMonth = new JSONObject(json.optString("thisMonth"));
				this.thisMonth.fromJson(thisMonth);
			}catch(JSONException ex){
			}
	}
	public long getPrimaryKey() {
		return primaryKey;
	}
	public void setPrimaryKey(long primaryKey) {
		this.primaryKey = primaryKey;
	}
	public String getOwnerGid() {
		return ownerGid;
	}
	public void setOwnerGid(String ownerGid) {
		this.ownerGid = ownerGid;
	}
	public SportSummaries getThisYear() {
		return thisYear;
	}
	public void setThisYear(SportSummaries thisYear) {
		this.thisYear = thisYear;
	}
	public SportSummaries getTotal() {
		return total;
	}
	public void setTotal(SportSummaries total) {
		this.total = total;
	}
	public SportSummaries getThisWeek() {
		return thisWeek;
	}
	public void setThisWeek(SportSummaries thisWeek) {
		this.thisWeek = thisWeek;
	}
	public SportSummaries getThisMonth() {
		return thisMonth;
	}
	public void setThisMonth(SportSummaries thisMonth) {
		this.thisMonth = thisMonth;
	}
}
