/*
 * Holds one device's identity (product line, MAC address, uuid and free-text details) with its
 * last sync time and three sync flags, and converts it to and from a JSON string. toJsonString and
 * parseJson share key names, so a round trip gives back the same field values, with lastSyncTime
 * carried as epoch milliseconds.
 */
package com.melridor.run.second.data;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo {
	private long primaryKey;
	private int gid;
	private int memberId;
	private String productLine;
	private String macAddress;
	private String uuid;
	private String details;
	private Date lastSyncTime;
	private boolean commit;
	private boolean delete;
	private boolean modify;

	/**
	 * Strings start as "", numbers as 0, flags as false and lastSyncTime as the construction time,
	 * so toJsonString works on a fresh object; primaryKey keeps the long default of 0.
	 */
	public DeviceInfo() {
		gid = 0;
		memberId = 0;
		productLine = "";
		macAddress = "";
		uuid = "";
		details = "";
		lastSyncTime = new Date();
		commit = false;
		delete = false;
		modify = false;
	}

	/**
	 * A JSONException from put is swallowed and the partly filled object is returned. lastSyncTime
	 * must not be null, because getTime is called on it. memberId is written under the key
	 * "memberID".
	 */
	public String toJsonString() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("primaryKey", primaryKey);
			jsonObject.put("gid", gid);
			jsonObject.put("memberID", memberId);
			jsonObject.put("productLine", productLine);
			jsonObject.put("macAddress", macAddress);
			jsonObject.put("uuid", uuid);
			jsonObject.put("details", details);
			jsonObject.put("lastSyncTime", lastSyncTime.getTime());
			jsonObject.put("isCommit", this.commit);
			jsonObject.put("isDelete", this.delete);
			jsonObject.put("isModify", this.modify);
		} catch (JSONException ignored) {
		}
		return jsonObject.toString();
	}

	/**
	 * Replaces every field. Absent keys become 0, "" or false through org.json's opt methods. An
	 * absent lastSyncTime becomes new Date(0), the epoch, not the current time the constructor
	 * would give.
	 */
	public void parseJson(JSONObject jsonObject) {
		this.primaryKey = jsonObject.optLong("primaryKey");
		this.gid = jsonObject.optInt("gid");
		this.memberId = jsonObject.optInt("memberID");
		this.productLine = jsonObject.optString("productLine");
		this.macAddress = jsonObject.optString("macAddress");
		this.uuid = jsonObject.optString("uuid");
		this.details = jsonObject.optString("details");
		this.lastSyncTime = new Date(jsonObject.optLong("lastSyncTime"));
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

	public int getMemberId() {
		return memberId;
	}

	public void setMemberId(int memberId) {
		this.memberId = memberId;
	}

	public String getProductLine() {
		return productLine;
	}

	public void setProductLine(String productLine) {
		this.productLine = productLine;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getDetails() {
		return details;
	}

	public void setDetails(String details) {
		this.details = details;
	}

	public Date getLastSyncTime() {
		return lastSyncTime;
	}

	public void setLastSyncTime(Date lastSyncTime) {
		this.lastSyncTime = lastSyncTime;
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
