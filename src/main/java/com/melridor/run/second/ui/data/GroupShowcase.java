/*
 * Holds a commenter's gid, photo URL and account under "goose", with JSON conversion; a null
 * object yields a profile with every field at its default.
 */
package com.melridor.run.second.ui.data;

import org.json.JSONObject;

/**
 * The profile of a commenter ("posterProfile"): gid, photo and account names.
 */
public class GroupShowcase {

	private int gid;
	private String photoUrl = "";
	private UserInfo goose = new UserInfo();

	public void setGid(int gid) {
		this.gid = gid;
	}

	public String getPhotoUrl() {
		return photoUrl;
	}

	/**
	 * TriathlonDetailHandler overwrites the parsed URL with a thumbnail URL built from the gid.
	 */
	public void setShowPhotoUrl(String photoUrl) {
		this.photoUrl = photoUrl;
	}

	public UserInfo getAccount() {
		return goose;
	}

	public void setGoose(UserInfo goose) {
		this.goose = goose;
	}

	JSONObject toJson() {
		JSONObject json = new JSONObject();
		WorkoutRecord.put(json, "gid", gid);
		WorkoutRecord.put(json, "photoUrl", photoUrl);
		WorkoutRecord.put(json, "goose", goose.toJson());
		return json;
	}

	/**
	 * Accepts null, which is how Comment.fromJson gets an empty poster for a missing profile.
	 */
	static GroupShowcase fromJson(JSONObject json) {
		GroupShowcase showcase = new GroupShowcase();
		if (json != null) {
			showcase.gid = json.optInt("gid");
			showcase.photoUrl = json.optString("photoUrl");
			showcase.goose = UserInfo.fromJson(json.optJSONObject("goose"));
		}
		return showcase;
	}
}
