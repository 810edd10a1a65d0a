/*
 * Holds one picture size with JSON conversion under width, height and source; a null object yields
 * 0 by 0 with an empty source.
 */
package com.melridor.run.second.ui.data;

import org.json.JSONObject;

/**
 * One size of an activity photo: its pixel size and URL.
 */
public class ImageInfo {

	private int width;
	private int height;
	private String source = "";

	public void setWidth(int width) {
		this.width = width;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	JSONObject toJson() {
		JSONObject json = new JSONObject();
		WorkoutRecord.put(json, "width", width);
		WorkoutRecord.put(json, "height", height);
		WorkoutRecord.put(json, "source", source);
		return json;
	}

	/**
	 * The null check lets a missing size still produce an object instead of null.
	 */
	static ImageInfo fromJson(JSONObject json) {
		ImageInfo info = new ImageInfo();
		if (json != null) {
			info.width = json.optInt("width");
			info.height = json.optInt("height");
			info.source = json.optString("source");
		}
		return info;
	}
}
