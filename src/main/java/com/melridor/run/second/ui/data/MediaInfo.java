/*
 * Holds a photo's full URL and its thumbnail set, converted to and from the JSON keys mediaUrl and
 * mediaThumbnails.
 */
package com.melridor.run.second.ui.data;

import org.json.JSONObject;

/**
 * A photo attached to an activity ("images" of the cloud summary).
 */
public class MediaInfo {

	private String mediaUrl = "";
	private Thumbnails mediaThumbnails = new Thumbnails();

	public String getMediaUrl() {
		return mediaUrl;
	}

	public void setMediaUrl(String mediaUrl) {
		this.mediaUrl = mediaUrl;
	}

	public Thumbnails getMediaThumbnails() {
		return mediaThumbnails;
	}

	public void setMediaThumbnails(Thumbnails mediaThumbnails) {
		this.mediaThumbnails = mediaThumbnails;
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		WorkoutRecord.put(json, "mediaUrl", mediaUrl);
		WorkoutRecord.put(json, "mediaThumbnails", mediaThumbnails.toJson());
		return json;
	}

	/**
	 * Unlike GroupShowcase.fromJson, this reads json without a null check, so callers must pass a
	 * present object.
	 */
	public static MediaInfo fromJson(JSONObject json) {
		MediaInfo media = new MediaInfo();
		media.mediaUrl = json.optString("mediaUrl");
		media.mediaThumbnails = Thumbnails.fromJson(json.optJSONObject("mediaThumbnails"));
		return media;
	}
}
