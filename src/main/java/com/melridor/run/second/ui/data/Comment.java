/*
 * Holds one comment and converts it to and from the cloud's JSON, keyed id, refID, posterProfile,
 * content and postTime.
 */
package com.melridor.run.second.ui.data;

import org.json.JSONObject;

/**
 * A comment on an activity (cloud 20003 list item).
 */
public class Comment {

	private int id;
	private int refId;
	private GroupShowcase posterProfile = new GroupShowcase();
	private String content = "";
	/**
	 * Kept as text; TriathlonDetailHandler sorts comments by comparing these strings.
	 */
	private String postTime = "";

	public void setId(int id) {
		this.id = id;
	}

	public void setRefId(int refId) {
		this.refId = refId;
	}

	public GroupShowcase getPosterProfile() {
		return posterProfile;
	}

	public void setPosterProfile(GroupShowcase posterProfile) {
		this.posterProfile = posterProfile;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getPostTime() {
		return postTime;
	}

	public void setPostTime(String postTime) {
		this.postTime = postTime;
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		WorkoutRecord.put(json, "id", id);
		WorkoutRecord.put(json, "refID", refId);
		// The poster is nested as its own object via GroupShowcase.toJson.
		WorkoutRecord.put(json, "posterProfile", posterProfile.toJson());
		WorkoutRecord.put(json, "content", content);
		WorkoutRecord.put(json, "postTime", postTime);
		return json;
	}

	/**
	 * json must not be null. Missing strings read as "" and ints as 0, and a missing posterProfile
	 * gives an empty profile because GroupShowcase.fromJson accepts null.
	 */
	public static Comment fromJson(JSONObject json) {
		Comment comment = new Comment();
		comment.id = json.optInt("id");
		comment.refId = json.optInt("refID");
		comment.posterProfile = GroupShowcase.fromJson(json.optJSONObject("posterProfile"));
		comment.content = json.optString("content");
		comment.postTime = json.optString("postTime");
		return comment;
	}
}
