/*
 * Folds each cloud reply for a triathlon detail screen into the screen's shared activityData and
 * persists it with deviceManager.saveActivity after every step. msg.what picks the reply kind and
 * msg.obj carries its JSON; parsing fills activityData's summary, laps, paces, images, analytics
 * and comments. An arg1 of 10002 or 10003 bypasses all of this and only refreshes. The screen is
 * redrawn only on those codes or after the linked-accounts reply, which also decides
 * facebookEnabled.
 */
package com.melridor.run.second.ui;

import android.os.Handler;
import android.os.Message;

import com.talribex.config.EnvironmentConfig;
import com.melridor.run.second.ui.data.ActivitySamples;
import com.melridor.run.second.ui.data.ActivitySummary;
import com.melridor.run.second.ui.data.Comment;
import com.melridor.run.second.ui.data.MediaInfo;
import com.melridor.run.second.ui.data.PaceStats;
import com.melridor.run.second.ui.data.SlopeData;
import com.melridor.run.second.ui.data.WorkoutRecord;
import com.melridor.run.second.util.GlobalState;
import com.melridor.run.second.util.RunUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Triathlon detail replies: summary (20001) -> samples (20002) -> comments (20003) -> linked
 * accounts (20018). Each step stores its part in activity.activityData, saves it and asks for the
 * next one; the last one refreshes the screen.
 */
class TriathlonDetailHandler extends Handler {
	/**
	 * Its activityData, facebookEnabled and context are read or written here, and its refresh is
	 * called.
	 */
	final TriathlonDetailActivity activity;

	TriathlonDetailHandler(TriathlonDetailActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		// arg1 is checked before what, so a message with either code refreshes with (true, false)
		// and nothing is parsed or saved.
		if (msg.arg1 == 10002 || msg.arg1 == 10003) {
			activity.refresh(true, false);
			return;
		}
		switch (msg.what) {
		// Parses the summary into activityData, saves it, then calls joinActivity with the
		// activity id.
		case 20001:
			parseSummary((JSONObject) msg.obj);
			RunUtils.deviceManager.saveActivity(activity.activityData);
			GlobalState.userInfo.joinActivity(activity.activityData.getActivityId());
			break;
		// The whole track is replaced by the parsed samples rather than merged.
		case 20002:
			activity.activityData.setSamples(ActivitySamples.fromJson((JSONObject) msg.obj));
			// The samples are in, so the next visit only refreshes the comments.
			activity.activityData.setNew(false);
			RunUtils.deviceManager.saveActivity(activity.activityData);
			GlobalState.userInfo.leaveActivity(activity.activityData.getActivityId());
			break;
		case 20003:
			parseComments((JSONArray) msg.obj);
			RunUtils.deviceManager.saveActivity(activity.activityData);
			GlobalState.userInfo.fetchItem(RunUtils.getAccountGid(activity));
			break;
		case 20018:
			// A null list skips the loop but still reaches the refresh below.
			JSONArray providers = (JSONArray) msg.obj;
			if (providers != null) {
				for (int i = 0; i < providers.length(); i++) {
					JSONObject provider = providers.optJSONObject(i).optJSONObject("serviceProvider");
					// facebookEnabled is only ever set to true here; a reply without provider id 2
					// leaves it unchanged.
					if (provider != null && provider.optInt("id") == 2)
						activity.facebookEnabled = true;
				}
			}
			// This is the only case that refreshes with (true, true).
			activity.refresh(true, true);
			break;
		}
	}

	/** The 20001 summary reply, in the cloud form that the data classes read. */
	private void parseSummary(JSONObject summary) {
		// Missing keys give optString "", optInt 0 and optBoolean false.
		activity.activityData.setDescription(summary.optString("description"));
		activity.activityData.setNmeaVer(summary.optInt("nmeaVer"));
		activity.activityData.setOwnerGid(summary.optInt("ownerGID"));
		activity.activityData.setPostTime(summary.optString("postTime"));
		activity.activityData.setWeather(summary.optString("weather"));
		// optDouble yields NaN for a missing key, so a missing temperature or humidity is stored
		// as float NaN.
		activity.activityData.setTemperature((float) summary.optDouble("temperature"));
		activity.activityData.setHumidity((float) summary.optDouble("humidity"));
		activity.activityData.setRace(summary.optBoolean("isRace"));
		activity.activityData.setIndoor(summary.optBoolean("isIndoor"));
		activity.activityData.setMapViewUrl(summary.optString("mapViewUrl"));
		activity.activityData.setStats(WorkoutRecord.fromJson(summary.optJSONObject("stats")));

		// Each triathlon lap keeps its sport sub type (240-244), which picks its tab.
		ArrayList<ActivitySummary> laps = new ArrayList<ActivitySummary>();
		// A missing lap array gives an empty list, never null.
		JSONArray lapsJson = summary.optJSONArray("lapStatsData");
		for (int i = 0; lapsJson != null && i < lapsJson.length(); i++)
			laps.add(ActivitySummary.fromJson(lapsJson.optJSONObject(i)));
		activity.activityData.setLapStats(laps);

		// A missing object becomes an empty PaceStats, and below an empty SlopeData, so
		// activityData never receives null for either.
		JSONObject paceJson = summary.optJSONObject("paceStatsData");
		activity.activityData.setPaceStats(paceJson == null ? new PaceStats() : PaceStats.fromJson(paceJson));

		ArrayList<MediaInfo> images = new ArrayList<MediaInfo>();
		JSONArray imagesJson = summary.optJSONArray("images");
		for (int i = 0; imagesJson != null && i < imagesJson.length(); i++)
			images.add(MediaInfo.fromJson(imagesJson.optJSONObject(i)));
		activity.activityData.setImages(images);

		JSONObject analytics = summary.optJSONObject("analytics");
		activity.activityData.setAnalytics(analytics == null ? new SlopeData() : SlopeData.fromJson(analytics));
	}

	/** Comments newest first, each poster with the photo thumbnail of their account. */
	private void parseComments(JSONArray json) {
		// json must not be null; each item becomes one Comment in reply order before sorting.
		ArrayList<Comment> comments = new ArrayList<Comment>();
		for (int i = 0; i < json.length(); i++) {
			Comment comment = Comment.fromJson(json.optJSONObject(i));
			try {
				// The photo URL is rebuilt from the poster's gid. If that throws
				// UnsupportedEncodingException, the photoUrl parsed from the reply is kept.
				comment.getPosterProfile().setShowPhotoUrl(EnvironmentConfig.getPhotoThumbUrl(
						String.valueOf(json.optJSONObject(i).optJSONObject("posterProfile").optInt("gid")),
						activity.context));
			} catch (UnsupportedEncodingException e) {
			}
			comments.add(comment);
		}
		// The sort is descending on the postTime text. Newest-first therefore holds when every
		// postTime shares one fixed-width layout, since the strings are compared character by
		// character.
		Collections.sort(comments, new Comparator<Comment>() {
			@Override
			public int compare(Comment c1, Comment c2) {
				return c2.getPostTime().compareTo(c1.getPostTime());
			}
		});
		// Replaces any earlier comment list wholesale.
		activity.activityData.setComments(comments);
	}
}
