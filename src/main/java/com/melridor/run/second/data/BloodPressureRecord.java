/*
 * Holds one blood-pressure reading (systolic, diastolic, pulse, irregular-heartbeat count and a
 * level string) plus three sync flags, and converts it to and from a JSON string. toJson and
 * fromJson use the same key names, so a record written by one reads back through the other with
 * the same field values, and the timestamp travels as epoch milliseconds.
 */
package com.melridor.run.second.data;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class BloodPressureRecord {
	private long primaryKey;
	private int gid;
	private int memberId;
	private int diastolic;
	private int systolic;
	private int pulse;
	private int irregularHeartbeat;
	private String bpLevel;
	private Date timestamp;// 以毫秒為單位
	private boolean commit;
	private boolean delete;
	private boolean modify;

	/**
	 * Defaults every number to 0, the level to "none", the flags to false and the timestamp to the
	 * moment of construction; primaryKey keeps the long default of 0.
	 */
	public BloodPressureRecord() {
		gid = 0;
		memberId = 0;
		diastolic = 0;
		systolic = 0;
		pulse = 0;
		irregularHeartbeat = 0;
		this.bpLevel = "none";
		timestamp = new Date();
		this.commit = false;
		delete = false;
		modify = false;
	}

	/**
	 * A JSONException from put is swallowed, so the result holds whatever keys were added before
	 * it. A null timestamp given through setTimestamp throws NullPointerException here instead.
	 * Two keys differ from the field names: memberId goes out as "memberID" and irregularHeartbeat
	 * as "ihb".
	 */
	public String toJson() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("primaryKey", primaryKey);
			jsonObject.put("gid", gid);
			jsonObject.put("memberID", memberId);
			jsonObject.put("diastolic", diastolic);
			jsonObject.put("systolic", systolic);
			jsonObject.put("pulse", pulse);
			jsonObject.put("ihb", irregularHeartbeat);
			jsonObject.put("bpLevel", bpLevel);
			jsonObject.put("timestamp", timestamp.getTime());
			jsonObject.put("isCommit", this.commit);
			jsonObject.put("isDelete", this.delete);
			jsonObject.put("isModify", this.modify);
		} catch (JSONException ignored) {
		}
		return jsonObject.toString();
	}

	/**
	 * Overwrites every field. Missing keys get org.json's opt defaults rather than the
	 * constructor's: 0 for numbers, "" for bpLevel and false for flags. A missing timestamp
	 * becomes new Date(0), the epoch, not the current time. A null jsonObject throws
	 * NullPointerException.
	 */
	public void fromJson(JSONObject jsonObject) {
		this.primaryKey = jsonObject.optLong("primaryKey");
		this.gid = jsonObject.optInt("gid");
		this.memberId = jsonObject.optInt("memberID");
		this.diastolic = jsonObject.optInt("diastolic");
		this.systolic = jsonObject.optInt("systolic");
		this.pulse = jsonObject.optInt("pulse");
		this.irregularHeartbeat = jsonObject.optInt("ihb");
		this.bpLevel = jsonObject.optString("bpLevel");
		this.timestamp = new Date(jsonObject.optLong("timestamp"));
		this.commit = jsonObject.optBoolean("isCommit");
		this.delete = jsonObject.optBoolean("isDelete");
		this.modify = jsonObject.optBoolean("isModify");
	}

	public long getPrimaryKey() {
		return primaryKey;
	}

	public void setPrimaryKey(long primaryKey) {
		this.primaryKey = primaryKey;
	}

	public int getGid() {
		return gid;
	}

	public void setGid(int gid) {
		this.gid = gid;
	}

	/**
	 * Widens the int field to long, so callers receive the same value as a long.
	 */
	public long getMemberId() {
		return memberId;
	}

	public void setMemberId(int memberId) {
		this.memberId = memberId;
	}

	public int getDiastolic() {
		return diastolic;
	}

	public void setDiastolic(int diastolic) {
		this.diastolic = diastolic;
	}

	public int getSystolic() {
		return systolic;
	}

	public void setSystolic(int systolic) {
		this.systolic = systolic;
	}

	public int getPulse() {
		return pulse;
	}

	public void setPulse(int pulse) {
		this.pulse = pulse;
	}

	public int getIrregularHeartbeat() {
		return irregularHeartbeat;
	}

	public void setIrregularHeartbeat(int irregularHeartbeat) {
		this.irregularHeartbeat = irregularHeartbeat;
	}

	public String getBpLevel() {
		return bpLevel;
	}

	public void setBpLevel(String bpLevel) {
		this.bpLevel = bpLevel;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	public boolean isCommit() {
		return commit;
	}

	public void setCommit(boolean commit) {
		this.commit = commit;
	}

	public boolean isDelete() {
		return delete;
	}

	public void setDelete(boolean delete) {
		this.delete = delete;
	}

	public boolean isModify() {
		return modify;
	}

	public void setModify(boolean modify) {
		this.modify = modify;
	}
}
