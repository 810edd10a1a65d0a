/*
 * Describes a member's weight goal: start and target weights, a weekly target, a date range, an
 * active flag and sync flags. toJson writes these twelve values to a JSON string, and fromJson
 * reads them back under the same keys. Their mixed casing (startweight, TargetWeightThisWeek) must
 * match exactly in both methods. Unlike the other records, it keeps no separate compare time.
 */
package com.melridor.run.second.data;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class WeightGoal {

	private long primaryKey;
	private int groupId = 0;
	private int memberId = 0;
	private boolean isGoalActive = false;
	private float startWeight = 0;
	private float targetWeight = 0;
	private float targetWeightThisWeek = 0;
	/**
	 * Both dates start at the moment of construction, so a new goal has a zero-length range until
	 * the setters change it.
	 */
	private Date startDate = new Date();
	private Date endDate = new Date();
	private boolean isCommit = false;
	private boolean isDelete = false;
	private boolean isModify = false;

	public WeightGoal() {
	}

	public String toJson() {
		String jsonString;
		JSONObject jsonObj = new JSONObject();
		// The weights widen to double. A NaN or infinite weight makes put throw, and the swallowed
		// exception leaves the later keys out. A null startDate or endDate throws
		// NullPointerException, which is not caught here.
		try {
			jsonObj.put("primaryKey", primaryKey);
			jsonObj.put("gid", this.groupId);
			jsonObj.put("memberID", this.memberId);
			jsonObj.put("isGoalActive", this.isGoalActive);
			jsonObj.put("startweight", this.startWeight);
			jsonObj.put("targetweight", this.targetWeight);
			jsonObj.put("TargetWeightThisWeek", this.targetWeightThisWeek);
			jsonObj.put("startdate", this.startDate.getTime());
			jsonObj.put("enddate", this.endDate.getTime());
			jsonObj.put("isCommit", this.isCommit);
			jsonObj.put("isDelete", this.isDelete);
			jsonObj.put("isModify", this.isModify);
		} catch (JSONException ex) {
		}
		jsonString = jsonObj.toString();
		return jsonString;
	}

	/**
	 * Missing weights become NaN through optDouble, missing dates become the epoch, and other
	 * missing values become 0 or false. Dates are milliseconds, so a startdate of 86,400,000 is
	 * one day after the epoch.
	 */
	public void fromJson(JSONObject json) {
		this.primaryKey = json.optLong("primaryKey");
		this.groupId = json.optInt("gid");
		this.memberId = json.optInt("memberID");
		this.isGoalActive = json.optBoolean("isGoalActive");
		this.startWeight = (float) json.optDouble("startweight");
		this.targetWeight = (float) json.optDouble("targetweight");
		this.targetWeightThisWeek = (float) json
				.optDouble("TargetWeightThisWeek");
		this.startDate = new Date(json.optLong("startdate"));
		this.endDate = new Date(json.optLong("enddate"));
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

	public boolean isGoalActive() {
		return isGoalActive;
	}

	public void setGoalActive(boolean activeValue) {
		this.isGoalActive = activeValue;
	}

	public float getStartWeight() {
		return startWeight;
	}

	public void setStartWeight(float startWeight) {
		this.startWeight = startWeight;
	}

	public float getTargetWeight() {
		return targetWeight;
	}

	public void setTargetWeight(float targetWeight) {
		this.targetWeight = targetWeight;
	}

	public float getTargetWeightThisWeek() {
		return targetWeightThisWeek;
	}

	public void setTargetWeightThisWeek(float targetWeightThisWeek) {
		this.targetWeightThisWeek = targetWeightThisWeek;
	}

	public Date getStartDate() {
		return startDate;
	}

	/**
	 * Stores the caller's Date object itself; a null here makes a later toJson call throw
	 * NullPointerException.
	 */
	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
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
