/*
 * Carries one score for a group member, with its source name and sync flags, and converts it to
 * and from JSON. toJsonString and parseJson share the same ten keys for a full round trip.
 * toSummaryJson gives a two-key view with the score as text. setRecordTime keeps recordTime and
 * compareTime equal, but parseJson reads them from separate keys.
 */
package com.melridor.run.second.data;

import java.util.Date;

import com.melridor.run.second.util.RunUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ScoreRecord {

	private long primaryKey;
	private int groupId = 0;
	private int memberId = 0;
	private int score = 0;
	private Date recordTime = new Date();
	/**
	 * This relies on recordTime being initialized on the line above, so both fields start at the
	 * moment of construction.
	 */
	private long compareTime = recordTime.getTime();
	private String sourceName = "";
	private boolean isCommit = false;
	private boolean isDelete = false;
	private boolean isModify = false;

	public ScoreRecord() {
	}

	public String toJsonString() {
		String jsonString;
		JSONObject jsonObj = new JSONObject();
		// Any JSONException stops filling the object, and the keys written so far are still
		// returned as a string.
		try {
			jsonObj.put("primaryKey", primaryKey);
			jsonObj.put("gid", groupId);
			jsonObj.put("memberID", memberId);
			jsonObj.put("score", score);
			jsonObj.put("timestamp", recordTime.getTime());
			jsonObj.put("timestampForCompare", this.compareTime);
			jsonObj.put("sourceName", this.sourceName);
			jsonObj.put("isCommit", this.isCommit);
			jsonObj.put("isDelete", this.isDelete);
			jsonObj.put("isModify", this.isModify);
		} catch (JSONException ex) {
		}
		jsonString = jsonObj.toString();
		return jsonString;
	}
	
	/**
	 * A score of 42 becomes "42", and the timestamp text comes from RunUtils.formatDateTimeGmt.
	 */
	public JSONObject toSummaryJson() {
		JSONObject jObj = new JSONObject();
		try {
			jObj.put("score", String.valueOf(score));
			jObj.put("timestamp", RunUtils.formatDateTimeGmt(this.recordTime));			
		} catch (JSONException ex) {
		}
		return jObj;
	}

	/**
	 * Absent keys become 0, false or "", and a missing timestamp yields a Date at the epoch;
	 * malformed input raises no error.
	 */
	public void parseJson(JSONObject json) {
		this.primaryKey = json.optLong("primaryKey");
		this.groupId = json.optInt("gid");
		this.memberId = json.optInt("memberID");
		this.score = json.optInt("score");
		this.recordTime = new Date(json.optLong("timestamp"));
		this.compareTime = json.optLong("timestampForCompare");
		this.sourceName = json.optString("sourceName");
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

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public Date getRecordTime() {
		return recordTime;
	}

	/**
	 * Keeps compareTime equal to the new Date's milliseconds; passing null throws
	 * NullPointerException.
	 */
	public void setRecordTime(Date recordTime) {
		this.recordTime = recordTime;
		this.compareTime = recordTime.getTime();
	}

	/**
	 * Returns compareTime in milliseconds; after parseJson it is whatever timestampForCompare
	 * held.
	 */
	public long getDateTime() {
		return this.compareTime;
	}
	
	public String getSourceName() {
		return sourceName;
	}

	public void setSourceName(String sourceName) {
		this.sourceName = sourceName;
	}

	public boolean isCommit() {
		return isCommit;
	}

	public void setCommit(boolean isCommit) {
		this.isCommit = isCommit;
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
