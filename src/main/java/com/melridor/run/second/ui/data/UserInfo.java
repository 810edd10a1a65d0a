package com.melridor.run.second.ui.data;

import org.json.JSONObject;

/**
 * The account names of a commenter ("goose" of a comment's posterProfile).
 */
public class UserInfo {

	private String username = "";
	private String fullname = "";

	public void setUsername(String username) {
		this.username = username;
	}

	public void setFullname(String fullname) {
		this.fullname = fullname;
	}

	/** The full name, or the user name when the account has none. */
	public String getNickname() {
		// Both fields start as "" and fromJson stores "" for missing keys, so an account with
		// neither name yields "".
		return fullname.length() > 0 ? fullname : username;
	}

	JSONObject toJson() {
		JSONObject json = new JSONObject();
		WorkoutRecord.put(json, "username", username);
		WorkoutRecord.put(json, "fullname", fullname);
		return json;
	}

	/**
	 * A null json leaves both names empty.
	 */
	static UserInfo fromJson(JSONObject json) {
		UserInfo info = new UserInfo();
		if (json != null) {
			info.username = json.optString("username");
			info.fullname = json.optString("fullname");
		}
		return info;
	}
}
