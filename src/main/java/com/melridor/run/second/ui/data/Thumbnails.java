/*
 * Holds three ImageInfo sizes under the JSON keys "90", "130" and "240", each starting as an empty
 * ImageInfo, and writes and reads them as one object with those keys.
 */
package com.melridor.run.second.ui.data;

import org.json.JSONObject;

/**
 * The 90, 130 and 240 pixel thumbnails of an activity photo.
 */
public class Thumbnails {

	private ImageInfo size90 = new ImageInfo();
	private ImageInfo size130 = new ImageInfo();
	private ImageInfo size240 = new ImageInfo();

	public void setSize90(ImageInfo size90) {
		this.size90 = size90;
	}

	public void setSize130(ImageInfo size130) {
		this.size130 = size130;
	}

	public void setSize240(ImageInfo size240) {
		this.size240 = size240;
	}

	/** The largest thumbnail, for the photo grid. */
	public ImageInfo getThumbnail() {
		return size240;
	}

	JSONObject toJson() {
		JSONObject json = new JSONObject();
		WorkoutRecord.put(json, "90", size90.toJson());
		WorkoutRecord.put(json, "130", size130.toJson());
		WorkoutRecord.put(json, "240", size240.toJson());
		return json;
	}

	static Thumbnails fromJson(JSONObject json) {
		Thumbnails thumbnails = new Thumbnails();
		if (json != null) {
			// Once json is non-null, all three fields are replaced from ImageInfo.fromJson even
			// when a size key is missing, so the field defaults survive only a null json.
			thumbnails.size90 = ImageInfo.fromJson(json.optJSONObject("90"));
			thumbnails.size130 = ImageInfo.fromJson(json.optJSONObject("130"));
			thumbnails.size240 = ImageInfo.fromJson(json.optJSONObject("240"));
		}
		return thumbnails;
	}
}
