/*
 * Parses JSON replies delivered as Messages into the detail screen's activityRecord and drives a
 * chain of cloud requests. The detail reply is stored and then triggers joinActivity. The samples
 * reply is stored and then triggers leaveActivity. The comment list is sorted newest first and
 * then triggers fetchItem. Each parsed reply is saved through RunUtils.deviceManager.saveActivity
 * before the next request goes out, so the stored record grows one step at a time, while a
 * provider list and two arg1 codes only refresh the screen through populate.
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
 * Handler on the detail screen that turns cloud replies into fields of activity.activityRecord, saves
 * them, and chains the next request.
 */
class ActivityDetailHandler2 extends Handler
{
	/**
	 * Activity whose record and flags every branch reads or writes; it also supplies
	 * parseTrackPoints and populate.
	 */
	final ActivityDetailActivity activity;
	
	ActivityDetailHandler2(ActivityDetailActivity activity)
	{
		this.activity = activity;
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public void handleMessage(Message msg)
	{
		// arg1 is checked before what, so a message carrying either of these arg1 codes
		// repopulates without parsing, whatever its what code is.
		if (msg.arg1 == 10002)
		{
			activity.populate(true,false);
		}
		else if (msg.arg1 == 10003)
		{
			activity.populate(true,false);
		}
		else
		{
			// Any what code not matched below falls through with no effect.
			switch (msg.what)
			{
			// Activity detail reply: fills activity.activityRecord, saves it, then asks for the samples,
			// which arrive as 20002.
			case 20001:
			{
				// msg.obj must be a JSONObject here; optString gives an empty string and optInt
				// gives 0 for a missing key.
				JSONObject json = (JSONObject)msg.obj;
				activity.activityRecord.setDescription(json.optString("description"));
				activity.activityRecord.setNmeaVer(json.optInt("nmeaVer"));
				activity.activityRecord.setOwnerGid(json.optInt("ownerGID"));
				activity.activityRecord.setPostTime(json.optString("postTime"));
				activity.activityRecord.setWeather(json.optString("weather"));
				// optDouble returns NaN for a missing key, so a missing temperature or humidity is
				// stored as Float.NaN rather than 0.
				activity.activityRecord.setTemperature((float)json.optDouble("temperature"));
				activity.activityRecord.setHumidity((float)json.optDouble("humidity"));
				activity.activityRecord.setRace(json.optBoolean("isRace"));
				activity.activityRecord.setIndoor(json.optBoolean("isIndoor"));
				activity.activityRecord.setMapViewUrl(json.optString("mapViewUrl"));
				
				// set WorkoutRecord
				JSONObject statsJson = json.optJSONObject("stats");
				WorkoutRecord record = new WorkoutRecord();
				record.setRecordId(statsJson.optInt("id"));
				record.setDuration(statsJson.optInt("duration"));
				record.setDistance((float)statsJson.optDouble("distance"));
				record.setAvgHeartbeats((float)statsJson.optDouble("avgHeartbeats"));
				record.setAvgPressure((float)statsJson.optDouble("avgPressure"));
				record.setAvgTemperature((float)statsJson.optDouble("avgTemperature"));
				record.setCalories(statsJson.optInt("calories"));
				record.setSteps(statsJson.optInt("steps"));
				// totalClimb is read as an integer, so a fractional value is truncated before the
				// float cast; for example, 12.7 becomes 12.0.
				record.setTotalClimb((float)statsJson.optInt("totalClimb"));
				record.setMaxElevation((float)statsJson.optDouble("maxElevation"));
				record.setAvgSpeed((float)statsJson.optDouble("avgSpeed"));
				record.setHighStepCadence((float)statsJson.optDouble("highStepCadence"));
				record.setAvgStepCadence((float)statsJson.optDouble("avgStepCadence"));
				record.setAvgPace((float)statsJson.optDouble("avgPace"));
				record.setAvgElevation((float)statsJson.optDouble("avgElevation"));
				record.setAvgBikeCadence((float)statsJson.optDouble("avgBikeCadence"));
				record.setAvgBikeSpeed((float)statsJson.optDouble("avgBikeSpeed"));
				// The stats always get a SwimStats object; when "swimStats" is absent it keeps its
				// constructor defaults.
				SwimStats swimStats = new SwimStats();
				if(statsJson.optJSONObject("swimStats") != null)
				{
					swimStats.setSwimStroke(statsJson.optJSONObject("swimStats").optInt("swimStroke"));
					swimStats.setStrokeCount(statsJson.optJSONObject("swimStats").optInt("strokeCount"));
					swimStats.setAvgStrokeRate(statsJson.optJSONObject("swimStats").optInt("avgStrokeRate"));
					swimStats.setMaxStrokeRate(statsJson.optJSONObject("swimStats").optInt("maxStrokeRate"));
					swimStats.setAvgStrokeCount(statsJson.optJSONObject("swimStats").optInt("avgStrokeCount"));
					swimStats.setAvgSwolf(statsJson.optJSONObject("swimStats").optInt("avgSwolf"));
				}
				record.setSwimStats(swimStats);
				activity.activityRecord.setStats(record);
				
				// set LapStats
				ArrayList<ActivitySummary> laps =
						new ArrayList<ActivitySummary>();
				// A summary without a "lapStatsData" array gives an empty lap list.
				JSONArray lapStatsJsonArray = json.optJSONArray("lapStatsData");
				for(int i=0;lapStatsJsonArray != null && i<lapStatsJsonArray.length();i++)
				{
					JSONObject lapStatsJson = lapStatsJsonArray.optJSONObject(i);
					ActivitySummary summary = new ActivitySummary();
					summary.setStartTime(lapStatsJson.optString("startTime"));
					summary.setSpeed(lapStatsJson.optString("speed"));
					summary.setDuration(lapStatsJson.optString("duration"));
					summary.setDistance(lapStatsJson.optString("distance"));
					summary.setCalories(lapStatsJson.optString("calories"));
					SwimStats lapSwimStats = new SwimStats();
					// Each lap gets its own SwimStats, left at its defaults when that lap has no
					// "swimStats" object.
					if(lapStatsJsonArray.optJSONObject(i).optJSONObject("swimStats") != null)
					{
						lapSwimStats.setSwimStroke(lapStatsJsonArray.optJSONObject(i).optJSONObject("swimStats").optInt("swimStroke"));
						lapSwimStats.setStrokeCount(lapStatsJsonArray.optJSONObject(i).optJSONObject("swimStats").optInt("strokeCount"));
						lapSwimStats.setAvgStrokeRate(lapStatsJsonArray.optJSONObject(i).optJSONObject("swimStats").optInt("avgStrokeRate"));
						lapSwimStats.setMaxStrokeRate(lapStatsJsonArray.optJSONObject(i).optJSONObject("swimStats").optInt("maxStrokeRate"));
						lapSwimStats.setAvgStrokeCount(lapStatsJsonArray.optJSONObject(i).optJSONObject("swimStats").optInt("avgStrokeCount"));
						lapSwimStats.setAvgSwolf(lapStatsJsonArray.optJSONObject(i).optJSONObject("swimStats").optInt("avgSwolf"));
					}
					summary.setSwimStats(lapSwimStats);
					laps.add(summary);
				}
				activity.activityRecord.setLapStats(laps);
				
				// set Paces
				PaceStats paces =
						new PaceStats();
				ArrayList<PaceStatsData> metricstats =
						new ArrayList<PaceStatsData>();
				// Pace data is a matrix: each element of "metric" and "imperial" is itself an
				// array, and each inner array becomes one PaceStatsData holding its entries as
				// strings.
				JSONObject paceJson = json.optJSONObject("paceStatsData");
				// Without "paceStatsData" the record still receives a freshly constructed
				// PaceStats with neither list set here.
				if(paceJson != null)
				{
					JSONArray metricarray = paceJson.optJSONArray("metric");
					for(int i=0;i<metricarray.length();i++)
					{
						JSONArray metricone = (JSONArray)metricarray.opt(i);
						PaceStatsData data = new PaceStatsData();
						ArrayList<String> metricvalue = new ArrayList<String>();
						for(int group=0;group<metricone.length();group++)
						{
							// optString turns numeric entries into text; for example, 5.5 becomes
							// "5.5".
							metricvalue.add(metricone.optString(group));
						}
						data.setValues(metricvalue);
						metricstats.add(data);
					}
					paces.setMetric(metricstats);
				
					// set Imperial
					ArrayList<PaceStatsData> imperialstats =
							new ArrayList<PaceStatsData>();
					JSONArray imperialArray = paceJson.optJSONArray("imperial");
					for(int i=0;i<imperialArray.length();i++)
					{
						JSONArray imperialone = (JSONArray)imperialArray.opt(i);
						PaceStatsData data = new PaceStatsData();
						ArrayList<String> imperialvalue = new ArrayList<String>();
						for(int group=0;group<imperialone.length();group++)
						{
							imperialvalue.add(imperialone.optString(group));
						}
						data.setValues(imperialvalue);
						imperialstats.add(data);
					}
					paces.setImperial(imperialstats);
				}
				activity.activityRecord.setPaceStats(paces);
				
				// set MediaInfo
				ArrayList<MediaInfo> mediaInfos =
						new ArrayList<MediaInfo>();
				JSONArray imageJSONArray = json.optJSONArray("images");
				// Each image yields one MediaInfo with three thumbnail sizes, read from
				// "mediaThumbnails" under the keys "90", "130" and "240".
				for(int i=0;i<imageJSONArray.length();i++)
				{
					JSONObject imageJson = imageJSONArray.optJSONObject(i);
					MediaInfo media = new MediaInfo();
					media.setMediaUrl(imageJson.optString("mediaUrl"));
					
					Thumbnails thumbnails = new Thumbnails();
					ImageInfo info90 = new ImageInfo();
					info90.setWidth(imageJson.optJSONObject("mediaThumbnails").optJSONObject("90").optInt("width"));
					info90.setHeight(imageJson.optJSONObject("mediaThumbnails").optJSONObject("90").optInt("height"));
					info90.setSource(imageJson.optJSONObject("mediaThumbnails").optJSONObject("90").optString("source"));
					thumbnails.setSize90(info90);
					ImageInfo info130 = new ImageInfo();
					info130.setWidth(imageJson.optJSONObject("mediaThumbnails").optJSONObject("130").optInt("width"));
					info130.setHeight(imageJson.optJSONObject("mediaThumbnails").optJSONObject("130").optInt("height"));
					info130.setSource(imageJson.optJSONObject("mediaThumbnails").optJSONObject("130").optString("source"));
					thumbnails.setSize130(info130);
					ImageInfo info240 = new ImageInfo();
					info240.setWidth(imageJson.optJSONObject("mediaThumbnails").optJSONObject("240").optInt("width"));
					info240.setHeight(imageJson.optJSONObject("mediaThumbnails").optJSONObject("240").optInt("height"));
					info240.setSource(imageJson.optJSONObject("mediaThumbnails").optJSONObject("240").optString("source"));
					thumbnails.setSize240(info240);
					media.setMediaThumbnails(thumbnails);
					
					mediaInfos.add(media);
				}
				activity.activityRecord.setImages(mediaInfos);
				
				// set SlopeData
				SlopeData slopeData = new SlopeData();
				JSONObject analyticsJson = json.optJSONObject("analytics");
				// Analytics are optional; without them the record gets an empty SlopeData, and
				// stability is attached only inside this branch.
				if(analyticsJson != null)
				{
					slopeData.setSlope(analyticsJson.optString("slope"));
					slopeData.setSlopeWork(analyticsJson.optDouble("slopeWork"));
					StabilityStats stats = new StabilityStats();
					JSONObject stabilityJson = analyticsJson.optJSONObject("stability");
					if(stabilityJson!=null)
					{
						JSONObject metricJson = stabilityJson.optJSONObject("METRIC");
						if(metricJson != null)
						{
							// Metric and imperial stability are filled independently into the
							// objects returned by getMetric() and getImperial(), so one unit
							// system can be present without the other.
							stats.getMetric().setStabilityIndex(metricJson.optInt("stabilityIndex"));
							stats.getMetric().setAvgStability(metricJson.optInt("avgStability"));
							stats.getMetric().setStabilityScore(metricJson.optDouble("stabilityScore"));
						}
						JSONObject imperialJson = stabilityJson.optJSONObject("IMPERIAL");
						if(imperialJson != null)
						{
							stats.getImperial().setStabilityIndex(imperialJson.optInt("stabilityIndex"));
							stats.getImperial().setAvgStability(imperialJson.optInt("avgStability"));
							stats.getImperial().setStabilityScore(imperialJson.optDouble("stabilityScore"));
						}
					}
					slopeData.setStability(stats);
				}
				activity.activityRecord.setAnalytics(slopeData);
				
				// The record is saved before the samples request is sent, so the detail fields are
				// stored whatever that request later returns.
				RunUtils.deviceManager.saveActivity(activity.activityRecord);
				
				// request samples
				GlobalState.userInfo.joinActivity(activity.activityRecord.getActivityId());
				break;
			}
			// Samples reply: parses the whole track, up to five per-lap tracks and their map
			// centers, marks the record as not new, saves it and calls leaveActivity.
			case 20002:
			{
				JSONObject json = (JSONObject)msg.obj;
				ActivitySamples samples = new ActivitySamples();
				// Any nonzero elevationCompleted counts as true; a missing key gives 0 and so
				// false.
				samples.setElevationCompleted(json.optInt("elevationCompleted")==0?false:true);
				samples.setId(json.optInt("id"));
				// optJSONArray returns null when "sample" is missing or not an array, and that
				// null is passed to parseTrackPoints unchanged.
				samples.setSample(activity.parseTrackPoints(json.optJSONArray("sample")));
				// The overall center is set only when both boundingInfo and its center exist;
				// otherwise samplex and sampley keep their defaults.
				if(json.optJSONObject("boundingInfo")!=null && json.optJSONObject("boundingInfo").optJSONObject("center")!=null)
				{
					samples.setSamplex(json.optJSONObject("boundingInfo").optJSONObject("center").optDouble("x"));
					samples.setSampley(json.optJSONObject("boundingInfo").optJSONObject("center").optDouble("y"));
				}
				
				// set each Lap sample
				JSONArray lapSampleArray = json.optJSONArray("lapSample");
				if(lapSampleArray != null)
				{
					for(int i=0;i<lapSampleArray.length();i++)
					{
						// Only the first five lap arrays are kept: the index picks one of five
						// setters, and indexes of 5 or more match no case, so a seven-lap reply
						// stores laps 0 to 4 and drops 5 and 6.
						switch(i)
						{
						case 0:
							samples.setSampleLap0(activity.parseTrackPoints(lapSampleArray.optJSONArray(i)));
							break;
						case 1:
							samples.setSampleLap1(activity.parseTrackPoints(lapSampleArray.optJSONArray(i)));
							break;
						case 2:
							samples.setSampleLap2(activity.parseTrackPoints(lapSampleArray.optJSONArray(i)));
							break;
						case 3:
							samples.setSampleLap3(activity.parseTrackPoints(lapSampleArray.optJSONArray(i)));
							break;
						case 4:
							samples.setSampleLap4(activity.parseTrackPoints(lapSampleArray.optJSONArray(i)));
							break;
						}
					}
				}
				
				// set each Lap boundingInfo
				JSONArray lapBoundingArray = json.optJSONArray("lapBoundingInfo");
				if(lapBoundingArray != null)
				{
					for(int i=0;i<lapBoundingArray.length();i++)
					{
						JSONObject boundingJson = lapBoundingArray.optJSONObject(i);
						// Lap centers use the same index mapping as lap tracks; a null entry or
						// one without "center" leaves that lap's center unset, and later entries
						// are still read.
						if(boundingJson!=null && boundingJson.optJSONObject("center")!=null)
						{
							switch(i)
							{
							case 0:
								samples.setSampleLap0x(boundingJson.optJSONObject("center").optDouble("x"));
								samples.setSampleLap0y(boundingJson.optJSONObject("center").optDouble("y"));
								break;
							case 1:
								samples.setSampleLap1x(boundingJson.optJSONObject("center").optDouble("x"));
								samples.setSampleLap1y(boundingJson.optJSONObject("center").optDouble("y"));
								break;
							case 2:
								samples.setSampleLap2x(boundingJson.optJSONObject("center").optDouble("x"));
								samples.setSampleLap2y(boundingJson.optJSONObject("center").optDouble("y"));
								break;
							case 3:
								samples.setSampleLap3x(boundingJson.optJSONObject("center").optDouble("x"));
								samples.setSampleLap3y(boundingJson.optJSONObject("center").optDouble("y"));
								break;
							case 4:
								samples.setSampleLap4x(boundingJson.optJSONObject("center").optDouble("x"));
								samples.setSampleLap4y(boundingJson.optJSONObject("center").optDouble("y"));
								break;
							}
						}
					}
				}
				
				activity.activityRecord.setSamples(samples);
				// The record is marked not new only here, after samples have been attached.
				activity.activityRecord.setNew(false);
				RunUtils.deviceManager.saveActivity(activity.activityRecord);
				
				// AuthCallback makes this same call when no sync is needed, so both paths end at
				// the same next step.
				GlobalState.userInfo.leaveActivity(activity.activityRecord.getActivityId());
				break;
			}
			case 20003:
			{
				// Comments reply: msg.obj must be a JSONArray of comment objects.
				JSONArray json = (JSONArray)msg.obj;
				ArrayList<Comment> commentList = new ArrayList<Comment>();
				for(int i=0;i<json.length();i++)
				{
					JSONObject commentJson = json.optJSONObject(i);
					Comment comment = new Comment();
					comment.setId(commentJson.optInt("id"));
					comment.setRefId(commentJson.optInt("refID"));
					GroupShowcase showcase = new GroupShowcase();
					showcase.setGid(commentJson.optJSONObject("posterProfile").optInt("gid"));
					String url = "";
					try 
					{
						// The poster gid is read again here to build the thumbnail URL through
						// EnvironmentConfig.getPhotoThumbUrl with the activity's context.
						url = EnvironmentConfig.getPhotoThumbUrl(String.valueOf(commentJson.optJSONObject("posterProfile").optInt("gid")), activity.context);
					} 
					catch (UnsupportedEncodingException e) 
					{
						// the photo url stays empty
					}
					showcase.setShowPhotoUrl(url);
					UserInfo userInfo = new UserInfo();
					userInfo.setUsername(commentJson.optJSONObject("posterProfile").optJSONObject("goose").optString("username"));
					userInfo.setFullname(commentJson.optJSONObject("posterProfile").optJSONObject("goose").optString("fullname"));
					showcase.setGoose(userInfo);
					comment.setPosterProfile(showcase);
					comment.setContent(commentJson.optString("content"));
					comment.setPostTime(commentJson.optString("postTime"));
					commentList.add(comment);
				}
				// PostTimeComparator2 compares postTime strings in reverse, so the greatest string
				// comes first.
				Collections.sort(commentList, new PostTimeComparator2(this));
				activity.activityRecord.setComments(commentList);
				// The comments are stored before fetchItem is issued for the signed-in account's
				// gid.
				RunUtils.deviceManager.saveActivity(activity.activityRecord);
				
				GlobalState.userInfo.fetchItem(RunUtils.getAccountGid(activity));
				break;
			}
			// Scans a list of entries and sets one activity flag for each recognized
			// serviceProvider id; other ids leave the flags untouched, and this branch only ever
			// sets flags to true, never clears them.
			case 20018:
			{
				JSONArray json = (JSONArray)msg.obj;
				// A null array skips the scan but still repopulates.
				if(json != null)
				{
					for(int i=0;i<json.length();i++)
					{
						JSONObject listJson = json.optJSONObject(i);
						if(listJson.optJSONObject("serviceProvider") != null)
						{
							switch(listJson.optJSONObject("serviceProvider").optInt("id"))
							{
							case 2:
								activity.facebookAvailable = true;
								break;
							case 4:
								activity.trackPending = true;
								break;
							case 5:
								activity.hasLaps = true;
								break;
							}
						}
					}
				}
				
				// The second argument is true here, while both arg1 branches pass false.
				activity.populate(true,true);
				break;
			}
			}
		}
	}
}
