/*
 * Holds one activity sample (steps, calories, distance) for a group member, along with its source
 * name and sync flags, and converts it to and from JSON. toJsonString and parseJson use the same
 * twelve keys, so a record written by one can be read back by the other. toSummaryJson gives a
 * smaller view with string values. The record carries two times: setRecordTime keeps recordTime
 * and compareTime equal, but parseJson reads them from separate keys.
 */
package com.melridor.run.second.data;

import java.util.Date;

import com.melridor.run.second.util.RunUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityRecord2 {

	private long primaryKey;
	private int groupId = 0;
	private int memberId = 0;
	private int steps = 0;
	private int calories = 0;
	private int distance = 0;
	private Date recordTime = new Date();
	/**
	 * Field initializers run in textual order, so recordTime is already set here; both times start
	 * at the moment of construction, in milliseconds.
	 */
	private long compareTime = recordTime.getTime();
	private String sourceName = "";
	private boolean isCommit = false;
	private boolean isDelete = false;
	private boolean isModify = false;
	
	public ActivityRecord2(){
    }

	public String toJsonString(){
		String jsonString;
		JSONObject jsonObj = new JSONObject();
		// A JSONException from put skips the remaining keys, so the returned string holds only the
		// keys written before the failure, and the caller gets no signal.
		try{
			jsonObj.put("primaryKey", primaryKey);
			jsonObj.put("gid", groupId);
			jsonObj.put("memberID", memberId);
			jsonObj.put("steps", steps);
			jsonObj.put("calories", calories);
			jsonObj.put("distance", distance);
			jsonObj.put("timestamp", recordTime.getTime());
			jsonObj.put("timestampForCompare", compareTime);
			jsonObj.put("sourceName", sourceName);
			jsonObj.put("isCommit", isCommit);
			jsonObj.put("isDelete", isDelete);
			jsonObj.put("isModify", isModify);
		}catch(JSONException ex){
		}
		jsonString = jsonObj.toString();
		return jsonString;
	}

	/**
	 * Numbers are written as strings (1200 steps becomes "1200") and the time as text from
	 * RunUtils.formatDateTimeGmt; the key, ids, source name and flags are left out.
	 */
	public JSONObject toSummaryJson(){
		JSONObject jObj = new JSONObject();
		try{
			jObj.put("steps", String.valueOf(this.steps));
			jObj.put("calories", String.valueOf(this.calories));
			jObj.put("distance", String.valueOf(this.distance));
			jObj.put("timestamp", RunUtils.formatDateTimeGmt(this.recordTime));			
		}catch(JSONException ex){
		}		
		return jObj;
	}
	
	/**
	 * Missing keys fall back to org.json defaults: 0 for numbers, false for flags and "" for
	 * sourceName. A missing timestamp gives a Date at the epoch, and malformed input raises no
	 * error.
	 */
	public void parseJson(JSONObject json){
			this.primaryKey = json.optLong("primaryKey");
			this.groupId = json.optInt("gid");
			this.memberId = json.optInt("memberID");
			this.steps = json.optInt("steps");
			this.calories = json.optInt("calories");
			this.distance = json.optInt("distance");
			this.recordTime = new Date(json.optLong("timestamp"));
			// This is read separately from timestamp, so after parsing compareTime need not equal
			// recordTime.getTime().
			this.compareTime = json.optLong("timestampForCompare");
			this.sourceName= json.optString("sourceName");
			this.isCommit = json.optBoolean("isCommit");
			this.isDelete = json.optBoolean("isDelete");
			this.isModify = json.optBoolean("isModify");
	}

	public long getPrimaryKey() {
		return primaryKey;
	}

	public void setPrimaryKey(long primaryKey) {
		this.primaryKey = primaryKey;
	}

	public int getGroupId() {
		return groupId;
	}

	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}

	public int getMemberId() {
		return memberId;
	}

	public void setMemberId(int memberId) {
		this.memberId = memberId;
	}

	public int getSteps() {
		return steps;
	}

	public void setSteps(int steps) {
		this.steps = steps;
	}

	public int getCalories() {
		return calories;
	}

	public void setCalories(int calories) {
		this.calories = calories;
	}

	public int getDistance() {
		return distance;
	}

	public void setDistance(int distance) {
		this.distance = distance;
	}

	public Date getRecordTime() {
		return this.recordTime;
	}

	/**
	 * Also refreshes compareTime from the new Date, and a null argument throws
	 * NullPointerException here. Later changes to the passed Date object change recordTime but not
	 * compareTime.
	 */
	public void setRecordTime(Date recordTime) {
		this.recordTime = recordTime;
		compareTime = this.recordTime.getTime();
	}
	
	/**
	 * Returns compareTime, not recordTime, so the value reflects the last setRecordTime or
	 * parseJson call.
	 */
	public long getDateTime(){
		return this.compareTime;
	}
	
	public boolean isCommit(){
		return this.isCommit;
	}
	
	public void setCommit(boolean bValue){
		this.isCommit = bValue;
	}
	
	public boolean isDelete(){
		return this.isDelete;
	}
	
	public void setDelete(boolean bValue){
		this.isDelete = bValue;
	}
	
    public String getSourceName(){
    	return this.sourceName;
    }
    
    public void setSourceName(String paraName){
    	this.sourceName= paraName;
    }

    public boolean isModify() {
		return this.isModify;
	}

	public void setModify(boolean isModify) {
		this.isModify = isModify;
	}
}
