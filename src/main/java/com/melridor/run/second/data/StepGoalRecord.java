/*
 * Stores a member's daily step goal with sync flags and converts it to and from JSON under nine
 * keys. Unlike the activity and score records it has no sourceName. Its setRecordTime first moves
 * the given time to the start of its day through RunUtils.startOfDay, and only then derives
 * compareTime from it.
 */
package com.melridor.run.second.data;

import java.util.Date;

import com.melridor.run.second.util.RunUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class StepGoalRecord {

	private long primaryKey;
	private int groupId = 0;
	private int memberId = 0;
	private int stepGoal = 0;
	private Date recordTime;	//This is target day
	private long compareTime;
	private boolean isCommit = false;
	private boolean isDelete = false;
	private boolean isModify = false;
	
	/**
	 * The constructor sets compareTime in milliseconds from the current time, without going
	 * through setRecordTime, so no day normalization is applied here.
	 */
	public StepGoalRecord(){
		this.recordTime = new Date();
		this.compareTime = this.recordTime.getTime();
    }

	public String toJsonString(){
		String jsonString;
		JSONObject jsonObj = new JSONObject();
		// A swallowed JSONException leaves only the keys that were put before the failure.
		try{
			jsonObj.put("primaryKey", primaryKey);
			jsonObj.put("gid", this.groupId);
			jsonObj.put("memberID", this.memberId);
			jsonObj.put("stepGoal", this.stepGoal);
			jsonObj.put("timestamp", this.recordTime.getTime());
			jsonObj.put("timestampForCompare", this.compareTime);
			jsonObj.put("isCommit", this.isCommit);
			jsonObj.put("isDelete", this.isDelete);
			jsonObj.put("isModify", this.isModify);
		}catch(JSONException ex){
		}
		jsonString = jsonObj.toString();
		return jsonString;
	}

	/**
	 * Missing keys yield 0 or false, and a missing timestamp gives an epoch Date. compareTime is
	 * taken as stored, in whatever unit it was written.
	 */
	public void parseJson(JSONObject json){
			this.primaryKey = json.optLong("primaryKey");
			this.groupId = json.optInt("gid");
			this.memberId = json.optInt("memberID");
			this.stepGoal = json.optInt("stepGoal");
			this.recordTime = new Date(json.optLong("timestamp"));
			this.compareTime = json.optLong("timestampForCompare");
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

	public int getStepGoal() {
		return stepGoal;
	}

	public void setStepGoal(int stepGoal) {
		this.stepGoal = stepGoal;
	}

	public Date getRecordTime() {
		return recordTime;
	}

	public void setRecordTime(Date recordTime) {
		// For example, if startOfDay returns a Date at 86,400,000 ms, that Date becomes recordTime
		// and compareTime becomes 86,400.
		this.recordTime = RunUtils.startOfDay(recordTime);
		// compare time of the normalized day, in seconds
		this.compareTime = this.recordTime.getTime()/1000;
	}
	/**
	 * Returns compareTime as last set: seconds after setRecordTime, milliseconds after
	 * construction, or the stored value after parseJson.
	 */
	public long getDateTime(){
		return this.compareTime;
	}
	/**
	 * This getter is named isCommitted, while the setter is setCommit and the JSON key is
	 * isCommit.
	 */
	public boolean isCommitted(){
		return this.isCommit;
	}
	public void setCommit(boolean bValue){
		this.isCommit = bValue;
	}
	public boolean isDelete() {
		return isDelete;
	}
	public void setDelete(boolean isDelete) {
		this.isDelete = isDelete;
	}
	public boolean isModify() {
		return isModify;
	}
	public void setModify(boolean isModify) {
		this.isModify = isModify;
	}

}
