/*
 * Turns JSON results delivered as Android messages into the swimming activity's data model on the
 * screen that owns this handler, then saves that model and notifies shared user state.
 * handleMessage checks arg1 first, and two codes there only refresh the page. Otherwise msg.what
 * chooses the payload: 20001 is the activity summary, 20002 the track samples, 20003 the comments,
 * and 20018 the linked service providers. Each of the three data branches fills setters on
 * activity.activity, saves it through RunUtils.deviceManager.saveActivity, and then calls one
 * GlobalState.userInfo method. The service branch only sets flags on the screen and refreshes it.
 */
package com.melridor.run.second.ui;

import android.os.Handler;
import android.os.Message;

import com.talribex.config.EnvironmentConfig;
import com.melridor.run.second.ui.data.ActivitySamples;
import com.melridor.run.second.ui.data.ActivitySummary;
import com.melridor.run.second.ui.data.Comment;
import com.melridor.run.second.ui.data.GroupShowcase;
import com.melridor.run.second.ui.data.ImageInfo;
import com.melridor.run.second.ui.data.MediaInfo;
import com.melridor.run.second.ui.data.PaceStats;
import com.melridor.run.second.ui.data.PaceStatsData;
import com.melridor.run.second.ui.data.SlopeData;
import com.melridor.run.second.ui.data.StabilityStats;
import com.melridor.run.second.ui.data.SwimStats;
import com.melridor.run.second.ui.data.Thumbnails;
import com.melridor.run.second.ui.data.UserInfo;
import com.melridor.run.second.ui.data.WorkoutRecord;
import com.melridor.run.second.util.GlobalState;
import com.melridor.run.second.util.RunUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The implicit no-argument Handler constructor binds this handler to the Looper of the thread that
 * creates it, so handleMessage runs on that thread.
 */
class SwimmingDetailHandler extends Handler {
	/**
	 * Set once in the constructor. Every branch reads the model object, context, parseTrackPoints
	 * or refreshPage from this screen, or writes back to it.
	 */
	final ActivityDetailForSwimmingActivity activity;

	SwimmingDetailHandler(ActivityDetailForSwimmingActivity activity) {
		this.activity = activity;
	}

	/**
	 * arg1 is tested before what, so a message with arg1 10002 or 10003 only refreshes, whatever
	 * its what and obj. A what value not listed in the switch does nothing.
	 */
	@Override
	public void handleMessage(Message msg) {

		if (msg.arg1 == 10002) {
			activity.refreshPage(true, false);
		} else if (msg.arg1 == 10003) {
			activity.refreshPage(true, false);
		} else {
			switch (msg.what) {
			case 20001: // activity summary

				// msg.obj must be a JSONObject for this branch, or the cast throws
				// ClassCastException. Missing keys below get org.json defaults: optString gives
				// "", optInt 0, optBoolean false and optDouble NaN, so an absent temperature is
				// stored as Float.NaN.
				JSONObject summaryObject = (JSONObject) msg.obj;
				activity.activity.setDescription(summaryObject.optString("description")); // description
				activity.activity.setNmeaVer(summaryObject.optInt("nmeaVer")); // nmeaVer
				activity.activity.setOwnerGid(summaryObject.optInt("ownerGID")); // ownerGID
				activity.activity.setPostTime(summaryObject.optString("postTime")); // postTime
				activity.activity.setWeather(summaryObject.optString("weather")); // weather
				activity.activity.setTemperature((float) (summaryObject.optDouble("temperature"))); // temperature
				activity.activity.setHumidity((float) (summaryObject.optDouble("humidity"))); // humidity
				activity.activity.setRace(summaryObject.optBoolean("isRace")); // isRace
				activity.activity.setIndoor(summaryObject.optBoolean("isIndoor")); // isIndoor
				activity.activity.setMapViewUrl(summaryObject.optString("mapViewUrl")); // mapViewUrl
				
				// WorkoutRecords
				JSONObject workoutObject = summaryObject.optJSONObject("stats");
				// The summary must contain a "stats" object, because workoutObject is dereferenced
				// below without a null check.
				WorkoutRecord workout = new WorkoutRecord();
				workout.setRecordId(workoutObject.optInt("id"));
				workout.setDuration(workoutObject.optInt("duration"));
				workout.setDistance((float) (workoutObject.optDouble("distance")));
				workout.setAvgHeartbeats((float) (workoutObject.optDouble("avgHeartbeats")));
				workout.setAvgPressure((float) (workoutObject.optDouble("avgPressure")));
				workout.setAvgTemperature((float) (workoutObject.optDouble("avgTemperature")));
				workout.setCalories(workoutObject.optInt("calories"));
				workout.setSteps(workoutObject.optInt("steps"));
				// totalClimb is read with optInt and then widened, so any fraction is dropped:
				// 12.7 becomes 12 and is stored as 12.0f.
				workout.setTotalClimb((float) (workoutObject.optInt("totalClimb")));
				workout.setMaxElevation((float) (workoutObject.optDouble("maxElevation")));
				workout.setAvgSpeed((float) (workoutObject.optDouble("avgSpeed")));
				workout.setHighStepCadence((float) (workoutObject.optDouble("highStepCadence")));
				workout.setAvgStepCadence((float) (workoutObject.optDouble("avgStepCadence")));
				workout.setAvgPace((float) (workoutObject.optDouble("avgPace")));
				workout.setAvgElevation((float) (workoutObject.optDouble("avgElevation")));
				workout.setAvgBikeCadence((float) (workoutObject.optDouble("avgBikeCadence")));
				workout.setAvgBikeSpeed((float) (workoutObject.optDouble("avgBikeSpeed")));
				// A SwimStats is always created, so setSwimStats never receives null. When
				// "swimStats" is absent, the object keeps whatever its constructor sets.
				SwimStats swimstats = new SwimStats();

				// swimStats
				if (workoutObject.optJSONObject("swimStats") != null) {
					swimstats.setSwimStroke(workoutObject.optJSONObject("swimStats")
							.optInt("swimStroke"));
					swimstats.setStrokeCount(workoutObject.optJSONObject("swimStats")
							.optInt("strokeCount"));
					swimstats.setAvgStrokeRate(workoutObject.optJSONObject("swimStats")
							.optInt("avgStrokeRate"));
					swimstats.setMaxStrokeRate(workoutObject.optJSONObject("swimStats")
							.optInt("maxStrokeRate"));
					swimstats.setAvgStrokeCount(workoutObject.optJSONObject("swimStats")
							.optInt("avgStrokeCount"));
					swimstats.setAvgSwolf(workoutObject.optJSONObject("swimStats")
							.optInt("avgSwolf"));
				}
				workout.setSwimStats(swimstats);
				activity.activity.setStats(workout); // WorkoutRecords

				// LapStatsData
				ArrayList<ActivitySummary> lapstatsdata = new ArrayList<ActivitySummary>();
				// A summary without a "lapStatsData" array gives an empty lap list.
				JSONArray lapstatsArrayData = summaryObject
						.optJSONArray("lapStatsData");
				// The null test sits in the loop condition, so a missing array gives zero passes
				// and an empty list rather than a failure.
				for (int i = 0; lapstatsArrayData != null && i < lapstatsArrayData.length(); i++) {
					// Each lap entry must be an object. The lap values are kept as strings exactly
					// as optString renders them, so a numeric distance of 25 is stored as "25".
					JSONObject lapstatsObject = lapstatsArrayData
							.optJSONObject(i);
					ActivitySummary activitysummary = new ActivitySummary();
					activitysummary.setStartTime(lapstatsObject.optString("startTime")); // startTime
					activitysummary.setSpeed(lapstatsObject.optString("speed")); // speed
					activitysummary.setDuration(lapstatsObject.optString("duration")); // duration
					activitysummary.setDistance(lapstatsObject.optString("distance")); // distance
					activitysummary.setCalories(lapstatsObject.optString("calories")); // calories
					// A new instance is needed for each lap. The workout already holds the
					// previous SwimStats, and calling its setters again would overwrite the
					// whole-activity stats with lap values.
					swimstats = new SwimStats();

					// LapStatsData.swimStats
					if (lapstatsArrayData.optJSONObject(i).optJSONObject(
							"swimStats") != null) {
						swimstats.setSwimStroke(lapstatsArrayData.optJSONObject(i)
								.optJSONObject("swimStats").optInt("swimStroke"));
						swimstats.setStrokeCount(lapstatsArrayData.optJSONObject(i)
								.optJSONObject("swimStats").optInt("strokeCount"));
						swimstats.setAvgStrokeRate(lapstatsArrayData.optJSONObject(i)
								.optJSONObject("swimStats")
								.optInt("avgStrokeRate"));
						swimstats.setMaxStrokeRate(lapstatsArrayData.optJSONObject(i)
								.optJSONObject("swimStats")
								.optInt("maxStrokeRate"));
						swimstats.setAvgStrokeCount(lapstatsArrayData.optJSONObject(i)
								.optJSONObject("swimStats")
								.optInt("avgStrokeCount"));
						swimstats.setAvgSwolf(lapstatsArrayData.optJSONObject(i)
								.optJSONObject("swimStats").optInt("avgSwolf"));
					}
					activitysummary.setSwimStats(swimstats); // LapStatsData.swimStats
					lapstatsdata.add(activitysummary);
				}
				activity.activity.setLapStats(lapstatsdata);

				// PaceStatsData
				PaceStats pacestats = new PaceStats();
				ArrayList<PaceStatsData> pacestatsdata_metric = new ArrayList<PaceStatsData>();
				ArrayList<PaceStatsData> pacestatsdata_imperial = new ArrayList<PaceStatsData>();
				JSONObject pacestatsObject = summaryObject
						.optJSONObject("paceStatsData");
				if (pacestatsObject != null) {
					// Metric
					JSONArray pacestatsArrayData = pacestatsObject
							.optJSONArray("metric");
					// Once "paceStatsData" exists, it must have both a "metric" and an "imperial"
					// array, and each of their elements must itself be an array for the cast. For
					// example, [["1","5:10"],["2","5:20"]] gives two PaceStatsData rows of two
					// strings each.
					for (int i = 0; i < pacestatsArrayData.length(); i++) {
						JSONArray pacestatsArrayData2 = (JSONArray) pacestatsArrayData
								.opt(i);
						PaceStatsData pacestatsdata = new PaceStatsData();
						ArrayList<String> pacestatsdata_arraydata = new ArrayList<String>();
						for (int j = 0; j < pacestatsArrayData2.length(); j++) {
							// optString converts numeric cells to text, so 310 is stored as "310".
							pacestatsdata_arraydata.add(pacestatsArrayData2
									.optString(j));
						}
						pacestatsdata.setValues(pacestatsdata_arraydata);
						pacestatsdata_metric.add(pacestatsdata);
					}
					pacestats.setMetric(pacestatsdata_metric);
					// Imperial
					JSONArray imperialArrayData = pacestatsObject
							.optJSONArray("imperial");
					for (int i = 0; i < imperialArrayData.length(); i++) {
						JSONArray imperialArrayData2 = (JSONArray) imperialArrayData
								.opt(i);
						PaceStatsData pacestatsdata = new PaceStatsData();
						ArrayList<String> pacestatsdata_arraydata = new ArrayList<String>();
						for (int j = 0; j < imperialArrayData2.length(); j++) {
							pacestatsdata_arraydata.add(imperialArrayData2
									.optString(j));
						}
						pacestatsdata.setValues(pacestatsdata_arraydata);
						pacestatsdata_imperial.add(pacestatsdata);
					}
					pacestats.setImperial(pacestatsdata_imperial);
				}
				activity.activity.setPaceStats(pacestats);

				// Images
				ArrayList<MediaInfo> images = new ArrayList<MediaInfo>();
				// The summary must hold an "images" array, and each image needs a
				// "mediaThumbnails" object with "90", "130" and "240" entries, because these
				// chains have no null checks.
				JSONArray imagesArrayData = summaryObject
						.optJSONArray("images");
				for (int i = 0; i < imagesArrayData.length(); i++) {
					JSONObject imagesObject = imagesArrayData.optJSONObject(i);
					MediaInfo mediainfo = new MediaInfo();
					mediainfo.setMediaUrl(imagesObject.optString("mediaUrl"));

					// Images.mediaThumbnails
					Thumbnails thumbnails = new Thumbnails();
					// For each thumbnail size, width, height and source are read from the same
					// size entry, and each size fills its own ImageInfo.
					ImageInfo thumbnails_90 = new ImageInfo();
					thumbnails_90.setWidth(imagesObject.optJSONObject("mediaThumbnails")
							.optJSONObject("90").optInt("width"));
					thumbnails_90.setHeight(imagesObject.optJSONObject("mediaThumbnails")
							.optJSONObject("90").optInt("height"));
					thumbnails_90.setSource(imagesObject.optJSONObject("mediaThumbnails")
							.optJSONObject("90").optString("source"));
					thumbnails.setSize90(thumbnails_90);
					ImageInfo thumbnails_130 = new ImageInfo();
					thumbnails_130.setWidth(imagesObject
							.optJSONObject("mediaThumbnails").optJSONObject("130")
							.optInt("width"));
					thumbnails_130.setHeight(imagesObject
							.optJSONObject("mediaThumbnails").optJSONObject("130")
							.optInt("height"));
					thumbnails_130.setSource(imagesObject
							.optJSONObject("mediaThumbnails").optJSONObject("130")
							.optString("source"));
					thumbnails.setSize130(thumbnails_130);
					ImageInfo thumbnails_240 = new ImageInfo();
					thumbnails_240.setWidth(imagesObject
							.optJSONObject("mediaThumbnails").optJSONObject("240")
							.optInt("width"));
					thumbnails_240.setHeight(imagesObject
							.optJSONObject("mediaThumbnails").optJSONObject("240")
							.optInt("height"));
					thumbnails_240.setSource(imagesObject
							.optJSONObject("mediaThumbnails").optJSONObject("240")
							.optString("source"));
					thumbnails.setSize240(thumbnails_240);
					mediainfo.setMediaThumbnails(thumbnails);
					images.add(mediainfo);
				}
				activity.activity.setImages(images); // Images

				// Analytics
				SlopeData slopedata = new SlopeData();
				JSONObject analyticsObject = summaryObject
						.optJSONObject("analytics");
				if (analyticsObject != null) {
					slopedata.setSlope(analyticsObject.optString("slope")); // Slope
					// A missing slopeWork gives NaN from optDouble, which is then boxed as
					// Double.NaN.
					slopedata.setSlopeWork(Double.valueOf(analyticsObject.optDouble("slopeWork"))); // SlopeWork

					// Stability
					StabilityStats stability = new StabilityStats();
					JSONObject stabilityObject = analyticsObject
							.optJSONObject("stability");
					if (stabilityObject != null) {
						// Stability.METRIC
						JSONObject metric = stabilityObject.optJSONObject("METRIC");
						if (metric != null) {
							stability.getMetric().setStabilityIndex(metric.optInt("stabilityIndex"));
							stability.getMetric().setAvgStability(metric.optInt("avgStability"));
							stability.getMetric().setStabilityScore(
									Double.valueOf(metric.optDouble("stabilityScore")));
						}
						// Stability.IMPERIAL
						JSONObject imperial = stabilityObject
								.optJSONObject("IMPERIAL");
						if (imperial != null) {
							stability.getImperial().setStabilityIndex(imperial.optInt("stabilityIndex"));
							stability.getImperial().setAvgStability(imperial.optInt("avgStability"));
							stability.getImperial().setStabilityScore(
									Double.valueOf(imperial.optDouble("stabilityScore")));
						}
					}
					slopedata.setStability(stability);
				}
				activity.activity.setAnalytics(slopedata); // Analytics
				// Saving comes after every field is set, so the stored copy holds the full
				// summary. Afterwards, the activity id is passed to joinActivity.
				RunUtils.deviceManager.saveActivity(activity.activity);
				GlobalState.userInfo.joinActivity(activity.activity.getActivityId());
				break;
			case 20002: // activity samples
				// msg.obj must be a JSONObject here. This branch builds a new ActivitySamples that
				// replaces any earlier samples on the model.
				JSONObject samplesObject = (JSONObject) msg.obj;
				ActivitySamples activitysamples = new ActivitySamples();
				// Any nonzero value counts as completed. For example, 1 or 2 gives true, while 0
				// or a missing key gives false.
				activitysamples
						.setElevationCompleted(samplesObject.optInt("elevationCompleted") == 0 ? false
								: true); // elevationCompleted
				activitysamples.setId(samplesObject.optInt("id")); // id

				// Samples
				activitysamples.setSample(activity.parseTrackPoints(samplesObject
						.optJSONArray("sample")));
				// The centre is set only when both "boundingInfo" and its "center" exist.
				// Otherwise samplex and sampley keep their defaults.
				if (samplesObject.optJSONObject("boundingInfo") != null
						&& samplesObject.optJSONObject("boundingInfo")
								.optJSONObject("center") != null) {
					activitysamples.setSamplex(samplesObject.optJSONObject("boundingInfo")
							.optJSONObject("center").optDouble("x")); // CenterX
					activitysamples.setSampley(samplesObject.optJSONObject("boundingInfo")
							.optJSONObject("center").optDouble("y")); // CenterY
				}

				// Lap samples
				JSONArray lapSamples = samplesObject.optJSONArray("lapSample");
				if (lapSamples != null) {
					for (int i = 0; i < lapSamples.length(); i++) {
						// There are only five fixed slots, for indexes 0 to 4. Index 5 and any
						// higher index store nothing, so with seven laps only the first five are
						// kept.
						switch (i) {
						case 0:
							activitysamples.setSampleLap0(activity.parseTrackPoints(lapSamples
									.optJSONArray(i)));
							break;
						case 1:
							activitysamples.setSampleLap1(activity.parseTrackPoints(lapSamples
									.optJSONArray(i)));
							break;
						case 2:
							activitysamples.setSampleLap2(activity.parseTrackPoints(lapSamples
									.optJSONArray(i)));
							break;
						case 3:
							activitysamples.setSampleLap3(activity.parseTrackPoints(lapSamples
									.optJSONArray(i)));
							break;
						case 4:
							activitysamples.setSampleLap4(activity.parseTrackPoints(lapSamples
									.optJSONArray(i)));
							break;
						case 5:
							break;
						}
					}
				}

				// Lap bounding info
				JSONArray lapBoundingInfo = samplesObject
						.optJSONArray("lapBoundingInfo");
				if (lapBoundingInfo != null) {
					for (int i = 0; i < lapBoundingInfo.length(); i++) {
						JSONObject bounding = (JSONObject) lapBoundingInfo
								.optJSONObject(i);
						// A lap without a bounding object or a centre is skipped, and its x and y
						// slots stay unchanged. The index-to-slot mapping matches the lap sample
						// slots above.
						if (bounding != null && bounding.optJSONObject("center") != null) {
							switch (i) {
							case 0:
								activitysamples.setSampleLap0x(bounding.optJSONObject("center")
										.optDouble("x"));
								activitysamples.setSampleLap0y(bounding.optJSONObject("center")
										.optDouble("y"));
								break;
							case 1:
								activitysamples.setSampleLap1x(bounding.optJSONObject("center")
										.optDouble("x"));
								activitysamples.setSampleLap1y(bounding.optJSONObject("center")
										.optDouble("y"));
								break;
							case 2:
								activitysamples.setSampleLap2x(bounding.optJSONObject("center")
										.optDouble("x"));
								activitysamples.setSampleLap2y(bounding.optJSONObject("center")
										.optDouble("y"));
								break;
							case 3:
								activitysamples.setSampleLap3x(bounding.optJSONObject("center")
										.optDouble("x"));
								activitysamples.setSampleLap3y(bounding.optJSONObject("center")
										.optDouble("y"));
								break;
							case 4:
								activitysamples.setSampleLap4x(bounding.optJSONObject("center")
										.optDouble("x"));
								activitysamples.setSampleLap4y(bounding.optJSONObject("center")
										.optDouble("y"));
								break;
							case 5:
								break;
							}
						}
					}
				}
				activity.activity.setSamples(activitysamples); // Samples
				// The not-new flag is set before saving, so the saved copy records it. The summary
				// branch passes this same id to joinActivity, and this branch passes it to
				// leaveActivity.
				activity.activity.setNew(false);
				RunUtils.deviceManager.saveActivity(activity.activity);
				GlobalState.userInfo.leaveActivity(activity.activity.getActivityId());
				break;
			case 20003: // activity comments
				// Comments
				JSONArray commentsArrayData = (JSONArray) msg.obj;
				ArrayList<Comment> comments = new ArrayList<Comment>();
				for (int i = 0; i < commentsArrayData.length(); i++) {
					JSONObject commentsObject = commentsArrayData.optJSONObject(i);
					Comment comment = new Comment();
					comment.setId(commentsObject.optInt("id")); // Id
					comment.setRefId(commentsObject.optInt("refID")); // RefId

					// Comments.PosterProfile
					GroupShowcase posterProfile = new GroupShowcase();
					posterProfile.setGid(commentsObject.optJSONObject("posterProfile")
							.optInt("gid"));
					// If the photo URL can't be built, the empty default stays in place and the
					// comment is still added.
					String commentPhotoUrl = "";
					try {
						// The poster gid is turned into its decimal text, so 4711 becomes "4711",
						// and it is passed with the screen's context.
						commentPhotoUrl = EnvironmentConfig.getPhotoThumbUrl(
								String.valueOf(commentsObject
										.optJSONObject("posterProfile").optInt(
												"gid")), activity.context);
					} catch (UnsupportedEncodingException e) {
						commentPhotoUrl = "";
					}
					posterProfile.setShowPhotoUrl(commentPhotoUrl);

					// Comments.PosterProfile.Goose
					UserInfo posterGoose = new UserInfo();
					posterGoose.setUsername(commentsObject
							.optJSONObject("posterProfile").optJSONObject("goose")
							.optString("username"));
					posterGoose.setFullname(commentsObject
							.optJSONObject("posterProfile").optJSONObject("goose")
							.optString("fullname"));
					posterProfile.setGoose(posterGoose);
					comment.setPosterProfile(posterProfile);
					comment.setContent(commentsObject.optString("content")); // Content
					comment.setPostTime(commentsObject.optString("postTime")); // PostTime
					comments.add(comment);
				}
				// The list is sorted before it is stored, so the model and the saved copy keep the
				// order that ActivityDescendingComparator defines.
				Collections.sort(comments, new ActivityDescendingComparator(this));
				activity.activity.setComments(comments); // Comments
				RunUtils.deviceManager.saveActivity(activity.activity);
				// Unlike the other two data branches, this call uses the account gid from RunUtils
				// and not the activity id.
				GlobalState.userInfo.fetchItem(RunUtils.getAccountGid(activity));
				break;
			case 20018: // linked service providers
				// msg.obj must be a JSONArray or null. When it is null, the loop is skipped but
				// the page still refreshes.
				JSONArray shareArray = (JSONArray) msg.obj;
				if (shareArray != null) {
					// id is only reassigned for entries that have a "serviceProvider". Provider
					// ids other than 2, 4 and 5 change nothing.
					int id = 0;
					for (int i = 0; i < shareArray.length(); i++) {
						JSONObject serviceObj = shareArray.optJSONObject(i);
						if (serviceObj.optJSONObject("serviceProvider") != null) {
							id = serviceObj.optJSONObject(
									"serviceProvider").optInt("id");
							// The flags are only ever set to true here, so a flag that is already
							// true stays true even if its provider is no longer listed.
							switch (id) {
							case 2:
								activity.facebookAvailable = true;
								break;
							case 4:
								activity.detailLoading = true;
								break;
							case 5:
								activity.detailLoaded = true;
								break;
							}
						}
					}
				}
				// The refresh runs for every message in this branch, whatever the array contains.
				activity.refreshPage(true, true);
				break;
			}
		}
	}
}
