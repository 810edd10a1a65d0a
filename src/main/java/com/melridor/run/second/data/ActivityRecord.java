/*
 * Keeps one workout as a flat JSONObject of scalar fields beside typed objects for the owner,
 * summary, laps, pace table, media, analytics, track and comments. Scalar setters all write
 * through set, and getters read back with the opt methods, so an absent key reads as 0, false or
 * "". toJsonString writes every part into one object under the keys that parseJson reads back, so
 * a record can be stored and restored as a string. parseJson replaces each typed part and copies
 * scalar keys over the existing ones. getUploadData and getAlternateUploadData build smaller
 * bodies from the same fields, one with a flat sample list and one with samples grouped by lap
 * number.
 */
package com.melridor.run.second.data;

import com.melridor.run.second.ui.data.ActivitySamples;
import com.melridor.run.second.ui.data.ActivitySummary;
import com.melridor.run.second.ui.data.Comment;
import com.melridor.run.second.ui.data.MediaInfo;
import com.melridor.run.second.ui.data.PaceStats;
import com.melridor.run.second.ui.data.SlopeData;
import com.melridor.run.second.ui.data.TrackPoint;
import com.melridor.run.second.ui.data.WorkoutRecord;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A workout (row of tb_Activity): the cloud's list item and summary with its laps, pace table,
 * photos, analysis, GPS samples and comments, or an activity read from a watch for upload. Plain
 * values are kept under the cloud's JSON names.
 */
public class ActivityRecord {

	/**
	 * Held outside json: toJsonString adds it to the output and parseJson takes it back out of
	 * json.
	 */
	private long primaryKey;
	/**
	 * Final, so parseJson merges keys into it and never swaps the object; keys missing from a
	 * parsed input keep their old values.
	 */
	private final JSONObject json = new JSONObject();
	private MemberProfile owner = new MemberProfile();
	private WorkoutRecord summary = new WorkoutRecord();
	private ArrayList<ActivitySummary> laps = new ArrayList<ActivitySummary>();
	private PaceStats paceStats = new PaceStats();
	private ArrayList<MediaInfo> mediaList = new ArrayList<MediaInfo>();
	private SlopeData analytics = new SlopeData();
	private ActivitySamples track = new ActivitySamples();
	private ArrayList<Comment> comments = new ArrayList<Comment>();

	public ActivityRecord() {
	}

	/**
	 * Every scalar setter goes through here, so none of them throws.
	 */
	private void set(String key, Object value) {
		try {
			json.put(key, value);
		} catch (JSONException ignored) {
			// NaN of a missing number is left out and reads back as 0
		}
	}

	public void setPrimaryKey(long primaryKey) {
		this.primaryKey = primaryKey;
	}

	/**
	 * Reads the key that setId writes; optInt gives 0 when the key is absent or not a number.
	 */
	public int getActivityId() {
		return json.optInt("id");
	}

	public void setId(int id) {
		set("id", id);
	}

	public String getTitle() {
		return json.optString("title");
	}

	public void setTitle(String title) {
		set("title", title);
	}

	public int getSportType() {
		return json.optInt("typeID");
	}

	public void setTypeId(int typeId) {
		set("typeID", typeId);
	}

	public String getStartTime() {
		return json.optString("startTime");
	}

	public void setStartTime(String startTime) {
		set("startTime", startTime);
	}

	public void setTimezone(String timezone) {
		set("timezone", timezone);
	}

	public String getUpdateTime() {
		return json.optString("updateTime");
	}

	public void setUpdateTime(String updateTime) {
		set("updateTime", updateTime);
	}

	/**
	 * The getter and setter names differ but share the staticMapUrl key; getMapUrl and
	 * setMapViewUrl pair the same way.
	 */
	public String getImageUrl() {
		return json.optString("staticMapUrl");
	}

	public void setStaticMapUrl(String staticMapUrl) {
		set("staticMapUrl", staticMapUrl);
	}

	public String getMapUrl() {
		return json.optString("mapViewUrl");
	}

	public void setMapViewUrl(String mapViewUrl) {
		set("mapViewUrl", mapViewUrl);
	}

	/**
	 * Reads actionUrl, the key setActionUrl writes.
	 */
	public String getShareUrl() {
		return json.optString("actionUrl");
	}

	public void setActionUrl(String actionUrl) {
		set("actionUrl", actionUrl);
	}

	public void setVisibility(int visibility) {
		set("visibility", visibility);
	}

	public String getSourceName() {
		return json.optString("sourceName");
	}

	public void setSourceName(String sourceName) {
		set("sourceName", sourceName);
	}

	public void setOwner(MemberProfile owner) {
		this.owner = owner;
	}

	public void setOwnerGid(int ownerGid) {
		set("ownerGID", ownerGid);
	}

	public void setDescription(String description) {
		set("description", description);
	}

	public void setNmeaVer(int nmeaVer) {
		set("nmeaVer", nmeaVer);
	}

	public void setPostTime(String postTime) {
		set("postTime", postTime);
	}

	public void setWeather(String weather) {
		set("weather", weather);
	}

	public void setTemperature(float temperature) {
		set("temperature", temperature);
	}

	public void setHumidity(float humidity) {
		set("humidity", humidity);
	}

	public void setRace(boolean race) {
		set("isRace", race);
	}

	public void setIndoor(boolean indoor) {
		set("isIndoor", indoor);
	}

	/** Shown: the list marks activities not yet opened. */
	public boolean isViewed() {
		// Reads the "read" key that setRead writes.
		return json.optBoolean("read");
	}

	public void setRead(boolean read) {
		set("read", read);
	}

	/** New or changed on the cloud: the detail screens fetch its summary and samples again. */
	public boolean isSyncRequired() {
		return json.optBoolean("syncRequired");
	}

	/**
	 * Writes syncRequired, the key isSyncRequired reads.
	 */
	public void setNew(boolean syncRequired) {
		set("syncRequired", syncRequired);
	}

	/** Stored from the cloud (column int_ActivityDate_for_fetchall). */
	public boolean isCommitted() {
		return json.optBoolean("committed");
	}

	/**
	 * Writes committed, the key isCommitted reads.
	 */
	public void setSynced(boolean committed) {
		set("committed", committed);
	}

	public void setDeleted(boolean deleted) {
		set("deleted", deleted);
	}

	public int getNmeaCount() {
		return json.optInt("nmeaCount");
	}

	public void setNmeaCount(int nmeaCount) {
		set("nmeaCount", nmeaCount);
	}

	/**
	 * The getters hand out the live objects, so a caller that changes them changes this record.
	 */
	public WorkoutRecord getSummary() {
		return summary;
	}

	public void setStats(WorkoutRecord summary) {
		this.summary = summary;
	}

	public ArrayList<ActivitySummary> getLaps() {
		return laps;
	}

	public void setLapStats(ArrayList<ActivitySummary> laps) {
		this.laps = laps;
	}

	public PaceStats getPaceStats() {
		return paceStats;
	}

	public void setPaceStats(PaceStats paceStats) {
		this.paceStats = paceStats;
	}

	public ArrayList<MediaInfo> getMediaList() {
		return mediaList;
	}

	public void setImages(ArrayList<MediaInfo> mediaList) {
		this.mediaList = mediaList;
	}

	public SlopeData getAnalytics() {
		return analytics;
	}

	public void setAnalytics(SlopeData analytics) {
		this.analytics = analytics;
	}

	public ActivitySamples getTrack() {
		return track;
	}

	public void setSamples(ActivitySamples track) {
		this.track = track;
	}

	public ArrayList<Comment> getComments() {
		return comments;
	}

	public void setComments(List<Comment> comments) {
		// Copies into a new list, unlike the other list setters, which keep the caller's list
		// object.
		this.comments = new ArrayList<Comment>(comments);
	}

	/**
	 * Keeps the lap order, one toJson object per lap.
	 */
	private static JSONArray lapsJson(List<ActivitySummary> laps) {
		JSONArray array = new JSONArray();
		for (ActivitySummary lap : laps) {
			array.put(lap.toJson());
		}
		return array;
	}

	private static JSONArray pointsJson(List<TrackPoint> points) {
		JSONArray array = new JSONArray();
		for (TrackPoint point : points) {
			array.put(point.toJson());
		}
		return array;
	}

	/** The activity as the cloud creates it from a watch (20005), without its samples. */
	private JSONObject uploadJson() {
		JSONObject body = new JSONObject();
		try {
			// json.opt returns null for a missing key, and org.json's put drops a key whose value
			// is null, so absent fields are left out of the body.
			for (String key : new String[] {"typeID", "title", "startTime", "sourceName", "ownerGID"}) {
				body.put(key, json.opt(key));
			}
			// Summary and laps are serialized afresh on each call, so later changes to them show
			// up.
			body.put("stats", summary.toJson());
			body.put("lapStatsData", lapsJson(laps));
		} catch (JSONException ignored) {
		}
		return body;
	}

	public JSONObject getUploadData() {
		JSONObject body = uploadJson();
		try {
			// The full upload: every track point in one flat array under "sample".
			body.put("sample", pointsJson(track.getPoints()));
		} catch (JSONException ignored) {
		}
		return body;
	}

	/** For a triathlon (type 4): the samples grouped into one list per leg, as the watch marks them. */
	public JSONObject getAlternateUploadData() {
		// A LinkedHashMap keeps the legs in the order in which each lap number first appears. For
		// points with laps 1, 1, 2, 1 it gives two legs, lap 1 with three points and lap 2 with
		// one, so a late lap-1 point joins the first leg.
		Map<Integer, List<TrackPoint>> legs = new LinkedHashMap<Integer, List<TrackPoint>>();
		for (TrackPoint point : track.getPoints()) {
			if (!legs.containsKey(point.getLap())) {
				legs.put(point.getLap(), new ArrayList<TrackPoint>());
			}
			legs.get(point.getLap()).add(point);
		}
		// An array of arrays, one inner array per leg.
		JSONArray lapSample = new JSONArray();
		for (List<TrackPoint> leg : legs.values()) {
			lapSample.put(pointsJson(leg));
		}
		// This body carries lapSample in place of the flat sample key.
		JSONObject body = uploadJson();
		try {
			body.put("lapSample", lapSample);
		} catch (JSONException ignored) {
		}
		return body;
	}

	public String toJsonString() {
		JSONObject out = new JSONObject();
		try {
			// Works on a copy made through the string form, so the keys added below never land in
			// json. If an exception stops the method partway, out keeps the keys added so far, or
			// stays the empty object if the copy itself failed.
			out = new JSONObject(json.toString());
			out.put("primaryKey", primaryKey);
			// The owner goes through its own string form, which parseJson reads back from
			// ownerProfile.
			out.put("ownerProfile", new JSONObject(owner.toJsonString()));
			out.put("stats", summary.toJson());
			out.put("lapStatsData", lapsJson(laps));
			out.put("paceStatsData", paceStats.toJson());
			JSONArray images = new JSONArray();
			for (MediaInfo media : mediaList) {
				images.put(media.toJson());
			}
			out.put("images", images);
			out.put("analytics", analytics.toJson());
			out.put("samples", track.toJson());
			JSONArray commentArray = new JSONArray();
			for (Comment comment : comments) {
				commentArray.put(comment.toJson());
			}
			out.put("comments", commentArray);
		} catch (JSONException ignored) {
		}
		return out.toString();
	}

	public void parseJson(JSONObject in) {
		// names() is null for an empty object, which the loop guard covers.
		JSONArray names = in.names();
		for (int i = 0; names != null && i < names.length(); i++) {
			String key = names.optString(i);
			Object value = in.opt(key);
			// Nested objects and arrays are skipped here because the typed fields below take them.
			if (!(value instanceof JSONObject) && !(value instanceof JSONArray)) {
				set(key, value);
			}
		}
		// primaryKey is a scalar, so the loop copied it into json; it is removed and kept only in
		// the field. optLong gives 0 when it is absent.
		json.remove("primaryKey");
		primaryKey = in.optLong("primaryKey");
		owner = new MemberProfile();
		owner.parseJson(optObject(in, "ownerProfile"));
		// optObject passes an empty object rather than null when the key is missing.
		summary = WorkoutRecord.fromJson(optObject(in, "stats"));
		laps = new ArrayList<ActivitySummary>();
		JSONArray lapArray = optArray(in, "lapStatsData");
		for (int i = 0; i < lapArray.length(); i++) {
			laps.add(ActivitySummary.fromJson(lapArray.optJSONObject(i)));
		}
		paceStats = PaceStats.fromJson(optObject(in, "paceStatsData"));
		mediaList = new ArrayList<MediaInfo>();
		JSONArray images = optArray(in, "images");
		for (int i = 0; i < images.length(); i++) {
			mediaList.add(MediaInfo.fromJson(images.optJSONObject(i)));
		}
		analytics = SlopeData.fromJson(optObject(in, "analytics"));
		track = ActivitySamples.fromJson(optObject(in, "samples"));
		comments = new ArrayList<Comment>();
		JSONArray commentArray = optArray(in, "comments");
		for (int i = 0; i < commentArray.length(); i++) {
			comments.add(Comment.fromJson(commentArray.optJSONObject(i)));
		}
	}

	/**
	 * Returns an empty object for a missing or non-object key; optArray below does the same for
	 * arrays.
	 */
	private static JSONObject optObject(JSONObject in, String key) {
		JSONObject value = in.optJSONObject(key);
		return value == null ? new JSONObject() : value;
	}

	private static JSONArray optArray(JSONObject in, String key) {
		JSONArray value = in.optJSONArray(key);
		return value == null ? new JSONArray() : value;
	}
}
