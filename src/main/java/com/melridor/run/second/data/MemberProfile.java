/*
 * Holds a member's profile (names, photo URI, gender, birthday, height, weight, unit setting and
 * pregnancy data) plus commit and modify flags, and converts it to and from a JSON string.
 * toJsonString and parseJson use the same keys, so a round trip returns the same values. Both
 * dates travel as epoch milliseconds, and the floats pass through double on the way.
 */
package com.melridor.run.second.data;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class MemberProfile {
	/**
	 * Boxed Long, but the constructor sets it to 0L and this class only ever assigns it primitive
	 * long values, so it is never null here.
	 */
	private Long primaryKey;
	private int gid;
	private int memberId;
	private String fullname;
	private String username;
	private String showPhotoUri;
	private String gender;
	private Date birthday;
	private float height;
	private float weight;
	private int unitSetting;
	private boolean commit;
	private boolean modify;

	private boolean pregnant;
	private float weightBeforePregnant;
	private Date childBirthday;

	/**
	 * Both dates start at the construction time, strings at "", numbers at 0 and flags at false.
	 */
	public MemberProfile() {
		primaryKey = 0L;
		gid = 0;
		memberId = 0;
		fullname = "";
		username = "";
		showPhotoUri = "";
		gender = "";
		birthday = new Date();
		height = 0.0f;
		weight = 0.0f;
		unitSetting = 0;
		commit = false;
		modify = false;

		pregnant = false;
		weightBeforePregnant = 0.0f;
		childBirthday = new Date();
	}

	/**
	 * A JSONException from put is swallowed and the partly filled object is still returned.
	 * birthday and childBirthday must be non-null because getTime is called on each. put widens
	 * floats to double, so a height of 1.7f is written as 1.7000000476837158.
	 */
	public String toJsonString() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("primaryKey", primaryKey);
			jsonObject.put("gid", gid);
			jsonObject.put("memberID", memberId);
			jsonObject.put("fullname", fullname);
			jsonObject.put("username", username);
			jsonObject.put("showPhotoUri", showPhotoUri);
			jsonObject.put("gender", gender);
			jsonObject.put("birthday", birthday.getTime());
			jsonObject.put("height", height);
			jsonObject.put("weight", weight);
			jsonObject.put("unitSetting", unitSetting);
			jsonObject.put("isCommit", this.commit);
			jsonObject.put("isModify", this.modify);

			jsonObject.put("isPregnant", this.pregnant);
			jsonObject.put("weightBeforePregnant", this.weightBeforePregnant);
			jsonObject.put("childBirthday", this.childBirthday.getTime());
		} catch (JSONException ignored) {
		}
		return jsonObject.toString();
	}

	/**
	 * Overwrites all fields. Missing int and long keys give 0, but missing height, weight and
	 * weightBeforePregnant give NaN, because optDouble defaults to NaN and the float cast keeps
	 * it. Missing dates become new Date(0), the epoch.
	 */
	public void parseJson(JSONObject jsonObject) {
		this.primaryKey = jsonObject.optLong("primaryKey");
		this.gid = jsonObject.optInt("gid");
		this.memberId = jsonObject.optInt("memberID");
		this.fullname = jsonObject.optString("fullname");
		this.username = jsonObject.optString("username");
		this.showPhotoUri = jsonObject.optString("showPhotoUri");
		this.gender = jsonObject.optString("gender");
		this.birthday = new Date(jsonObject.optLong("birthday"));
		// Narrows the double back to float, so 1.7000000476837158 returns to 1.7f.
		this.height = (float) jsonObject.optDouble("height");
		this.weight = (float) jsonObject.optDouble("weight");
		this.unitSetting = jsonObject.optInt("unitSetting");
		this.commit = jsonObject.optBoolean("isCommit");
		this.modify = jsonObject.optBoolean("isModify");

		this.pregnant = jsonObject.optBoolean("isPregnant");
		this.weightBeforePregnant = (float) jsonObject.optDouble("weightBeforePregnant");
		this.childBirthday = new Date(jsonObject.optLong("childBirthday"));
	}

	public Long getPrimaryKey() {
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

	public String getFullname() {
		return fullname;
	}

	public void setFullname(String fullname) {
		// Ignores null and keeps the previous name, and optString in parseJson never yields null,
		// so fullname never becomes null; the other string setters store null as given.
		if (fullname != null)
			this.fullname = fullname;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getShowPhotoUri() {
		return showPhotoUri;
	}

	public void setShowPhotoUri(String showPhotoUri) {
		this.showPhotoUri = showPhotoUri;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public Date getBirthday() {
		return birthday;
	}

	public void setBirthday(Date birthday) {
		this.birthday = birthday;
	}

	public float getHeight() {
		return height;
	}

	public void setHeight(float height) {
		this.height = height;
	}

	public float getWeight() {
		return weight;
	}

	public void setWeight(float weight) {
		this.weight = weight;
	}

	public int getUnitSetting() {
		return unitSetting;
	}

	public void setUnitSetting(int unitSetting) {
		this.unitSetting = unitSetting;
	}

	public boolean isCommit() {
		return commit;
	}

	public void setCommit(boolean commit) {
		this.commit = commit;
	}

	public boolean isModify() {
		return modify;
	}

	public void setModify(boolean modify) {
		this.modify = modify;
	}

	public boolean isPregnant() {
		return pregnant;
	}

	public void setPregnant(boolean pregnant) {
		this.pregnant = pregnant;
	}

	public float getWeightBeforePregnant() {
		return weightBeforePregnant;
	}

	public void setWeightBeforePregnant(float weightBeforePregnant) {
		this.weightBeforePregnant = weightBeforePregnant;
	}

	public Date getChildBirthday() {
		return childBirthday;
	}

	public void setChildBirthday(Date childBirthday) {
		this.childBirthday = childBirthday;
	}
}
