/*
 * Turns cloud JSON responses, delivered as Messages, into fields of the TrafficDetailActivity's
 * activity record. After each parse it saves the record through RunUtils.deviceManager and makes
 * the next GlobalState.userInfo call: details lead to joinActivity, samples to leaveActivity and
 * comments to fetchItem. Provider lists only set flags on the activity and refresh it.
 * GlobalState.userInfo must exist before any of the first three response types arrive, and all of
 * them mutate the same activity.activity object.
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

class TrafficDetailHandler2
extends Handler
{
  final TrafficDetailActivity activity;
  
  TrafficDetailHandler2(TrafficDetailActivity activity)
  {
    this.activity = activity;
  }
  
  @Override
  public void handleMessage(Message message)
  {
    // arg1 is tested before what, so a message with arg1 10002 or 10003 only refreshes the view
    // and nothing is parsed.
    if (message.arg1 == 10002)
    {
      activity.refreshView(true, false);
      return;
    }
    if (message.arg1 == 10003)
    {
      activity.refreshView(true, false);
      return;
    }
    // Any other arg1 falls through to dispatch on what; unknown what values are ignored.
    switch (message.what)
    {
    // activity details: stats, laps, pace, images and analytics
    case 20001:
    {
      // For this case message.obj must be a JSONObject; anything else throws ClassCastException
      // here.
      JSONObject details = (JSONObject)message.obj;
      // The opt getters do not throw on a missing key: optString yields "", optInt 0, optBoolean
      // false and optDouble NaN. The float casts keep NaN as NaN, so absent fields overwrite
      // stored values with these defaults.
      activity.activity.setDescription(details.optString("description"));
      activity.activity.setNmeaVer(details.optInt("nmeaVer"));
      activity.activity.setOwnerGid(details.optInt("ownerGID"));
      activity.activity.setPostTime(details.optString("postTime"));
      activity.activity.setWeather(details.optString("weather"));
      activity.activity.setTemperature((float)details.optDouble("temperature"));
      activity.activity.setHumidity((float)details.optDouble("humidity"));
      activity.activity.setRace(details.optBoolean("isRace"));
      activity.activity.setIndoor(details.optBoolean("isIndoor"));
      activity.activity.setMapViewUrl(details.optString("mapViewUrl"));
      JSONObject statsJson = details.optJSONObject("stats");
      WorkoutRecord record = new WorkoutRecord();
      record.setRecordId(statsJson.optInt("id"));
      record.setDuration(statsJson.optInt("duration"));
      record.setDistance((float)statsJson.optDouble("distance"));
      record.setAvgHeartbeats((float)statsJson.optDouble("avgHeartbeats"));
      record.setAvgPressure((float)statsJson.optDouble("avgPressure"));
      record.setAvgTemperature((float)statsJson.optDouble("avgTemperature"));
      record.setCalories(statsJson.optInt("calories"));
      record.setSteps(statsJson.optInt("steps"));
      record.setTotalClimb(statsJson.optInt("totalClimb"));
      record.setMaxElevation((float)statsJson.optDouble("maxElevation"));
      record.setAvgSpeed((float)statsJson.optDouble("avgSpeed"));
      record.setHighStepCadence((float)statsJson.optDouble("highStepCadence"));
      record.setAvgStepCadence((float)statsJson.optDouble("avgStepCadence"));
      record.setAvgPace((float)statsJson.optDouble("avgPace"));
      record.setAvgElevation((float)statsJson.optDouble("avgElevation"));
      record.setAvgBikeCadence((float)statsJson.optDouble("avgBikeCadence"));
      record.setAvgBikeSpeed((float)statsJson.optDouble("avgBikeSpeed"));
      // A SwimStats is always attached, even when "swimStats" is absent, in which case it keeps
      // its newly constructed values.
      SwimStats swimStats = new SwimStats();
      if (statsJson.optJSONObject("swimStats") != null)
      {
        swimStats.setSwimStroke(statsJson.optJSONObject("swimStats").optInt("swimStroke"));
        swimStats.setStrokeCount(statsJson.optJSONObject("swimStats").optInt("strokeCount"));
        swimStats.setAvgStrokeRate(statsJson.optJSONObject("swimStats").optInt("avgStrokeRate"));
        swimStats.setMaxStrokeRate(statsJson.optJSONObject("swimStats").optInt("maxStrokeRate"));
        swimStats.setAvgStrokeCount(statsJson.optJSONObject("swimStats").optInt("avgStrokeCount"));
        swimStats.setAvgSwolf(statsJson.optJSONObject("swimStats").optInt("avgSwolf"));
      }
      record.setSwimStats(swimStats);
      activity.activity.setStats(record);
      // The lap list is rebuilt and replaces any earlier one; a missing lapStatsData array gives
      // an empty list because the loop condition tests for null.
      ArrayList<ActivitySummary> laps = new ArrayList<ActivitySummary>();
      JSONArray lapsJson = details.optJSONArray("lapStatsData");
      for (int i = 0; lapsJson != null && i < lapsJson.length(); i++)
      {
        // Lap values are kept as strings through optString, so a numeric 12.5 becomes "12.5".
        JSONObject lapJson = lapsJson.optJSONObject(i);
        ActivitySummary lap = new ActivitySummary();
        lap.setStartTime(lapJson.optString("startTime"));
        lap.setSpeed(lapJson.optString("speed"));
        lap.setDuration(lapJson.optString("duration"));
        lap.setDistance(lapJson.optString("distance"));
        lap.setCalories(lapJson.optString("calories"));
        SwimStats lapSwimStats = new SwimStats();
        // As with the totals, each lap gets a SwimStats whether or not the lap has "swimStats".
        if (lapsJson.optJSONObject(i).optJSONObject("swimStats") != null)
        {
          lapSwimStats.setSwimStroke(lapsJson.optJSONObject(i).optJSONObject("swimStats").optInt("swimStroke"));
          lapSwimStats.setStrokeCount(lapsJson.optJSONObject(i).optJSONObject("swimStats").optInt("strokeCount"));
          lapSwimStats.setAvgStrokeRate(lapsJson.optJSONObject(i).optJSONObject("swimStats").optInt("avgStrokeRate"));
          lapSwimStats.setMaxStrokeRate(lapsJson.optJSONObject(i).optJSONObject("swimStats").optInt("maxStrokeRate"));
          lapSwimStats.setAvgStrokeCount(lapsJson.optJSONObject(i).optJSONObject("swimStats").optInt("avgStrokeCount"));
          lapSwimStats.setAvgSwolf(lapsJson.optJSONObject(i).optJSONObject("swimStats").optInt("avgSwolf"));
        }
        lap.setSwimStats(lapSwimStats);
        laps.add(lap);
      }
      activity.activity.setLapStats(laps);
      // When paceStatsData is absent, an empty PaceStats with neither metric nor imperial rows is
      // stored.
      PaceStats paceStats = new PaceStats();
      ArrayList<PaceStatsData> metricRows = new ArrayList<PaceStatsData>();
      JSONObject paceJson = details.optJSONObject("paceStatsData");
      if (paceJson != null)
      {
        JSONArray metricJson = paceJson.optJSONArray("metric");
        for (int i = 0; i < metricJson.length(); i++)
        {
          // Each metric entry is itself an array, and each cell is turned into a string; for
          // example the row [1, "5:30"] becomes ["1", "5:30"].
          JSONArray rowJson = (JSONArray)metricJson.opt(i);
          PaceStatsData row = new PaceStatsData();
          ArrayList<String> values = new ArrayList<String>();
          for (int j = 0; j < rowJson.length(); j++) {
            values.add(rowJson.optString(j));
          }
          row.setValues(values);
          metricRows.add(row);
        }
        paceStats.setMetric(metricRows);
        // Imperial rows are parsed the same way as metric rows.
        ArrayList<PaceStatsData> imperialRows = new ArrayList<PaceStatsData>();
        JSONArray imperialJson = paceJson.optJSONArray("imperial");
        for (int i = 0; i < imperialJson.length(); i++)
        {
          JSONArray rowJson = (JSONArray)imperialJson.opt(i);
          PaceStatsData row = new PaceStatsData();
          ArrayList<String> values = new ArrayList<String>();
          for (int j = 0; j < rowJson.length(); j++) {
            values.add(rowJson.optString(j));
          }
          row.setValues(values);
          imperialRows.add(row);
        }
        paceStats.setImperial(imperialRows);
      }
      activity.activity.setPaceStats(paceStats);
      // Each image entry is read with thumbnails under the keys "90", "130" and "240", each giving
      // width, height and source.
      ArrayList<MediaInfo> images = new ArrayList<MediaInfo>();
      JSONArray imagesJson = details.optJSONArray("images");
      for (int i = 0; i < imagesJson.length(); i++)
      {
        JSONObject imageJson = imagesJson.optJSONObject(i);
        MediaInfo media = new MediaInfo();
        media.setMediaUrl(imageJson.optString("mediaUrl"));
        Thumbnails thumbnails = new Thumbnails();
        ImageInfo thumb90 = new ImageInfo();
        // Without "mediaThumbnails" or one of its size keys, optJSONObject returns null and this
        // chained call throws.
        thumb90.setWidth(imageJson.optJSONObject("mediaThumbnails").optJSONObject("90").optInt("width"));
        thumb90.setHeight(imageJson.optJSONObject("mediaThumbnails").optJSONObject("90").optInt("height"));
        thumb90.setSource(imageJson.optJSONObject("mediaThumbnails").optJSONObject("90").optString("source"));
        thumbnails.setSize90(thumb90);
        ImageInfo thumb130 = new ImageInfo();
        thumb130.setWidth(imageJson.optJSONObject("mediaThumbnails").optJSONObject("130").optInt("width"));
        thumb130.setHeight(imageJson.optJSONObject("mediaThumbnails").optJSONObject("130").optInt("height"));
        thumb130.setSource(imageJson.optJSONObject("mediaThumbnails").optJSONObject("130").optString("source"));
        thumbnails.setSize130(thumb130);
        ImageInfo thumb240 = new ImageInfo();
        thumb240.setWidth(imageJson.optJSONObject("mediaThumbnails").optJSONObject("240").optInt("width"));
        thumb240.setHeight(imageJson.optJSONObject("mediaThumbnails").optJSONObject("240").optInt("height"));
        thumb240.setSource(imageJson.optJSONObject("mediaThumbnails").optJSONObject("240").optString("source"));
        thumbnails.setSize240(thumb240);
        media.setMediaThumbnails(thumbnails);
        images.add(media);
      }
      activity.activity.setImages(images);
      // A SlopeData is always stored; it stays freshly constructed when "analytics" is absent, and
      // slopeWork is NaN when its key is missing.
      SlopeData analytics = new SlopeData();
      JSONObject analyticsJson = details.optJSONObject("analytics");
      if (analyticsJson != null)
      {
        analytics.setSlope(analyticsJson.optString("slope"));
        analytics.setSlopeWork(Double.valueOf(analyticsJson.optDouble("slopeWork")));
        StabilityStats stability = new StabilityStats();
        JSONObject stabilityJson = analyticsJson.optJSONObject("stability");
        if (stabilityJson != null)
        {
          // These keys are upper case, unlike "metric" and "imperial" in paceStatsData.
          JSONObject stabilityMetric = stabilityJson.optJSONObject("METRIC");
          if (stabilityMetric != null)
          {
            // Setters are called on getMetric() and getImperial() results, so StabilityStats must
            // supply both objects.
            stability.getMetric().setStabilityIndex(stabilityMetric.optInt("stabilityIndex"));
            stability.getMetric().setAvgStability(stabilityMetric.optInt("avgStability"));
            stability.getMetric().setStabilityScore(Double.valueOf(stabilityMetric.optDouble("stabilityScore")));
          }
          JSONObject stabilityImperial = stabilityJson.optJSONObject("IMPERIAL");
          if (stabilityImperial != null)
          {
            stability.getImperial().setStabilityIndex(stabilityImperial.optInt("stabilityIndex"));
            stability.getImperial().setAvgStability(stabilityImperial.optInt("avgStability"));
            stability.getImperial().setStabilityScore(Double.valueOf(stabilityImperial.optDouble("stabilityScore")));
          }
        }
        analytics.setStability(stability);
      }
      activity.activity.setAnalytics(analytics);
      // The record is saved only after every part is parsed, and the join call follows the save.
      RunUtils.deviceManager.saveActivity(activity.activity);
      GlobalState.userInfo.joinActivity(activity.activity.getActivityId());
      break;
    }
    // track samples for the whole activity and for up to five laps
    case 20002:
    {
      // The samples payload is a JSONObject; any non-zero elevationCompleted counts as true.
      JSONObject samplesJson = (JSONObject)message.obj;
      ActivitySamples samples = new ActivitySamples();
      samples.setElevationCompleted(samplesJson.optInt("elevationCompleted") != 0);
      samples.setId(samplesJson.optInt("id"));
      samples.setSample(activity.parseTrackPoints(samplesJson.optJSONArray("sample")));
      // The centre is set only when both boundingInfo and its center exist; otherwise samplex and
      // sampley keep their existing values.
      if ((samplesJson.optJSONObject("boundingInfo") != null) && (samplesJson.optJSONObject("boundingInfo").optJSONObject("center") != null))
      {
        samples.setSamplex(samplesJson.optJSONObject("boundingInfo").optJSONObject("center").optDouble("x"));
        samples.setSampley(samplesJson.optJSONObject("boundingInfo").optJSONObject("center").optDouble("y"));
      }
      // Only lap indices 0 to 4 are stored; with seven lap arrays, laps 5 and 6 are dropped by the
      // default branch.
      JSONArray lapSamplesJson = samplesJson.optJSONArray("lapSample");
      if (lapSamplesJson != null)
      {
        for (int i = 0; i < lapSamplesJson.length(); i++)
        {
          switch (i)
          {
          case 0: 
            samples.setSampleLap0(activity.parseTrackPoints(lapSamplesJson.optJSONArray(i)));
            break;
          case 1: 
            samples.setSampleLap1(activity.parseTrackPoints(lapSamplesJson.optJSONArray(i)));
            break;
          case 2: 
            samples.setSampleLap2(activity.parseTrackPoints(lapSamplesJson.optJSONArray(i)));
            break;
          case 3: 
            samples.setSampleLap3(activity.parseTrackPoints(lapSamplesJson.optJSONArray(i)));
            break;
          case 4: 
            samples.setSampleLap4(activity.parseTrackPoints(lapSamplesJson.optJSONArray(i)));
            break;
          default: 
            break;
          }
        }
      }
      // Lap centres use the same index mapping; an entry without a center is skipped without
      // shifting, so index i always pairs with lap i.
      JSONArray lapBoundsJson = samplesJson.optJSONArray("lapBoundingInfo");
      if (lapBoundsJson != null)
      {
        for (int i = 0; i < lapBoundsJson.length(); i++)
        {
          JSONObject boundsJson = lapBoundsJson.optJSONObject(i);
          if ((boundsJson != null) && (boundsJson.optJSONObject("center") != null))
          {
            switch (i)
            {
            case 0: 
              samples.setSampleLap0x(boundsJson.optJSONObject("center").optDouble("x"));
              samples.setSampleLap0y(boundsJson.optJSONObject("center").optDouble("y"));
              break;
            case 1: 
              samples.setSampleLap1x(boundsJson.optJSONObject("center").optDouble("x"));
              samples.setSampleLap1y(boundsJson.optJSONObject("center").optDouble("y"));
              break;
            case 2: 
              samples.setSampleLap2x(boundsJson.optJSONObject("center").optDouble("x"));
              samples.setSampleLap2y(boundsJson.optJSONObject("center").optDouble("y"));
              break;
            case 3: 
              samples.setSampleLap3x(boundsJson.optJSONObject("center").optDouble("x"));
              samples.setSampleLap3y(boundsJson.optJSONObject("center").optDouble("y"));
              break;
            case 4: 
              samples.setSampleLap4x(boundsJson.optJSONObject("center").optDouble("x"));
              samples.setSampleLap4y(boundsJson.optJSONObject("center").optDouble("y"));
              break;
            default: 
              break;
            }
          }
        }
      }
      activity.activity.setSamples(samples);
      // The not-new flag is set before saving, so the saved record already carries it.
      activity.activity.setNew(false);
      RunUtils.deviceManager.saveActivity(activity.activity);
      GlobalState.userInfo.leaveActivity(activity.activity.getActivityId());
      break;
    }
    // comments, sorted newest first
    case 20003:
    {
      // For comments message.obj is a JSONArray; each entry needs a posterProfile with a nested
      // "goose" object, or the chained calls throw.
      JSONArray commentsJson = (JSONArray)message.obj;
      ArrayList<Comment> comments = new ArrayList<Comment>();
      for (int i = 0; i < commentsJson.length(); i++)
      {
        JSONObject commentJson = commentsJson.optJSONObject(i);
        Comment comment = new Comment();
        comment.setId(commentJson.optInt("id"));
        comment.setRefId(commentJson.optInt("refID"));
        GroupShowcase poster = new GroupShowcase();
        poster.setGid(commentJson.optJSONObject("posterProfile").optInt("gid"));
        String photoUrl = "";
        try
        {
          // On UnsupportedEncodingException the photo URL stays "".
          photoUrl = EnvironmentConfig.getPhotoThumbUrl(String.valueOf(commentJson.optJSONObject("posterProfile").optInt("gid")), activity.context);
        }
        catch (UnsupportedEncodingException e)
        {
          // the photo URL stays empty
        }
        poster.setShowPhotoUrl(photoUrl);
        UserInfo goose = new UserInfo();
        goose.setUsername(commentJson.optJSONObject("posterProfile").optJSONObject("goose").optString("username"));
        goose.setFullname(commentJson.optJSONObject("posterProfile").optJSONObject("goose").optString("fullname"));
        poster.setGoose(goose);
        comment.setPosterProfile(poster);
        comment.setContent(commentJson.optString("content"));
        comment.setPostTime(commentJson.optString("postTime"));
        comments.add(comment);
      }
      // The list is sorted before it replaces the stored comments.
      Collections.sort(comments, new PostTimeComparator(this));
      activity.activity.setComments(comments);
      RunUtils.deviceManager.saveActivity(activity.activity);
      // Fetches by the signed-in account's gid rather than by the poster or activity.
      GlobalState.userInfo.fetchItem(RunUtils.getAccountGid(activity));
      break;
    }
    // linked service providers
    case 20018:
    {
      // A null provider array is tolerated: the loop is skipped but the view still refreshes.
      JSONArray providersJson = (JSONArray)message.obj;
      if (providersJson != null)
      {
        for (int i = 0; i < providersJson.length(); i++)
        {
          JSONObject providerJson = providersJson.optJSONObject(i);
          // Entries without serviceProvider are skipped. Provider ids 2, 4 and 5 each set one
          // flag; these flags are only ever set to true here, so a flag already true stays true.
          if (providerJson.optJSONObject("serviceProvider") != null)
          {
            switch (providerJson.optJSONObject("serviceProvider").optInt("id"))
            {
            case 2: 
              activity.fbEnabled = true;
              break;
            case 4: 
              activity.hasExtraInfo = true;
              break;
            case 5: 
              activity.dataLoaded = true;
              break;
            default: 
              break;
            }
          }
        }
      }
      // Unlike the arg1 branches, this refresh passes true as the second flag.
      activity.refreshView(true, true);
      break;
    }
    default: 
      break;
    }
  }
}
