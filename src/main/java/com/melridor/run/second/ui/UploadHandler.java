/*
 * Handles cloud API replies for the upload screen. If arg1 is 10002 or 10003, it shows the
 * upload-failed dialog. Otherwise msg.what selects a branch that reads msg.obj and stores the
 * parsed data through RunUtils.deviceManager or the Cloud_API preferences. The branch then issues
 * a follow-up request through GlobalState.userInfo, continues the upload sequence, or shows the
 * success or failure dialog. The follow-up calls need GlobalState.userInfo to hold the CloudApi
 * that UploadCallback assigns before the first upload.
 */
package com.melridor.run.second.ui;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

import com.melridor.run.second.data.ActivityRecord;
import com.melridor.run.second.data.ActivityRecord2;
import com.melridor.run.second.data.MemberProfile;
import com.melridor.run.second.data.OwnerRecord;
import com.melridor.run.second.data.ReportRecord;
import com.melridor.run.second.ui.data.ActivityTotals;
import com.melridor.run.second.ui.data.SportSummaries;
import com.melridor.run.second.ui.data.SwimStats;
import com.melridor.run.second.ui.data.WorkoutRecord;
import com.melridor.run.second.util.GlobalState;
import com.melridor.run.second.util.RunUtils;

class UploadHandler
  extends Handler
{
  /**
   * The upload screen, whose dialogs, preferences and upload sequence every branch works through.
   */
  final ActivityTrackerUploadGPX gpx;
  
  /**
   * The no-argument Handler constructor binds to the constructing thread's Looper, so every branch
   * runs on that thread.
   */
  UploadHandler(ActivityTrackerUploadGPX parent)
  {
    this.gpx = parent;
  }
  
  @Override
  public void handleMessage(Message msg)
  {
    // arg1 is checked before what, so either error code takes precedence over any what value.
    if (msg.arg1 == 10002) {
      gpx.showUploadFailedDialog();
    } else if (msg.arg1 == 10003) {
      gpx.showUploadFailedDialog();
    } else {
      switch (msg.what)
      {
        // Advances the upload sequence; UploadCallback resets uploadIndex to 0 before the first
        // call.
        case 20034: 
    	  gpx.uploadNextFile();
          break;
        // Activity list reply: each entry is written onto the record that getActivityById returns
        // for its id and marked synced and new. The batch is saved before today's records are
        // requested.
        case 20006: 
          JSONObject returnJson = (JSONObject) msg.obj;
          JSONArray list = returnJson.optJSONArray("list");
          // lastUpdateTime is stored first; the 20020 branch later reads it to choose between
          // fetching a first page and fetching updates since then. commit writes synchronously.
          gpx.getSharedPreferences("Cloud_API", 4).edit().putString("lastUpdateTime", returnJson.optString("lastUpdateTime")).commit();
          ArrayList<ActivityRecord> logs = new ArrayList<ActivityRecord>();
          for (int i = 0; i < list.length(); i++)
          {
            JSONObject activityObject = list.optJSONObject(i);
            // Reply fields overwrite the returned record's values one by one; a field the reply
            // lacks is set to the opt default rather than left as it was.
            ActivityRecord temp = RunUtils.deviceManager.getActivityById(activityObject.optInt("id"));
            temp.setId(activityObject.optInt("id"));
            temp.setTitle(activityObject.optString("title"));
            temp.setTimezone(activityObject.optString("timezone"));
            temp.setStartTime(activityObject.optString("startTime"));
            MemberProfile memberProfile = new MemberProfile();
            JSONObject ownerObject = activityObject.optJSONObject("ownerProfile");
            memberProfile.setGid(ownerObject.optInt("gid"));
            memberProfile.setShowPhotoUri(ownerObject.optString("photoUrl"));
            // Both names come from the owner's nested goose object.
            memberProfile.setFullname(ownerObject.optJSONObject("goose").optString("fullname"));
            memberProfile.setUsername(ownerObject.optJSONObject("goose").optString("username"));
            temp.setOwner(memberProfile);
            WorkoutRecord stats = new WorkoutRecord();
            JSONObject statsObject = activityObject.optJSONObject("stats");
            stats.setRecordId(statsObject.optInt("id"));
            stats.setDuration(statsObject.optInt("duration"));
            // optDouble gives NaN for a missing key and optInt gives 0, so absent stats arrive as
            // NaN or 0.
            stats.setDistance((float)statsObject.optDouble("distance"));
            stats.setAvgHeartbeats((float)statsObject.optDouble("avgHeartbeats"));
            stats.setAvgPressure((float)statsObject.optDouble("avgPressure"));
            stats.setAvgTemperature((float)statsObject.optDouble("avgTemperature"));
            stats.setCalories(statsObject.optInt("calories"));
            stats.setSteps(statsObject.optInt("steps"));
            // totalClimb is read with optInt, so a reply value of 12.7 is stored as 12.0.
            stats.setTotalClimb((float)statsObject.optInt("totalClimb"));
            SwimStats swimStats = new SwimStats();
            // Without a swimStats object, the record still gets a fresh SwimStats with its default
            // fields.
            if (statsObject.optJSONObject("swimStats") != null)
            {
              swimStats.setSwimStroke(statsObject.optJSONObject("swimStats").optInt("swimStroke"));
              swimStats.setStrokeCount(statsObject.optJSONObject("swimStats").optInt("strokeCount"));
              swimStats.setAvgStrokeRate(statsObject.optJSONObject("swimStats").optInt("avgStrokeRate"));
              swimStats.setMaxStrokeRate(statsObject.optJSONObject("swimStats").optInt("maxStrokeRate"));
              swimStats.setAvgStrokeCount(statsObject.optJSONObject("swimStats").optInt("avgStrokeCount"));
              swimStats.setAvgSwolf(statsObject.optJSONObject("swimStats").optInt("avgSwolf"));
            }
            stats.setSwimStats(swimStats);
            temp.setStats(stats);
            temp.setStaticMapUrl(activityObject.optString("staticMapUrl"));
            temp.setVisibility(activityObject.optInt("visibility"));
            temp.setTypeId(activityObject.optInt("typeID"));
            temp.setActionUrl(activityObject.optString("actionUrl"));
            temp.setSourceName(activityObject.optString("sourceName"));
            temp.setSynced(true);
            // Every record from this reply is marked new, unlike in the 20026 branch, which
            // compares start times.
            temp.setNew(true);
            temp.setUpdateTime(activityObject.optString("updateTime"));
            logs.add(temp);
          }
          RunUtils.deviceManager.saveActivities(logs);
          Date date = new Date();
          // The same Date is passed as both bounds of the records request.
          GlobalState.userInfo.fetchRecordsByDate(RunUtils.getAccountGid(gpx), date, date);
          break;
        // Recent activities reply: the same mapping as the 20006 branch, except that each record's
        // deleted flag is cleared and only activities starting after the latest stored one are
        // marked new.
        case 20026: 
          JSONObject recentResult = (JSONObject)msg.obj;
          JSONArray recentActivities = recentResult.optJSONArray("list");
          gpx.getSharedPreferences("Cloud_API", 4).edit().putString("lastUpdateTime", recentResult.optString("lastUpdateTime")).commit();
          ArrayList<ActivityRecord> recentLogs = new ArrayList<ActivityRecord>();
          // Read once before the loop, and nothing is saved until after it, so every entry is
          // compared with the same cutoff.
          String updateCheckTime = RunUtils.deviceManager.getLatestActivityDate();
          for (int i = 0; i < recentActivities.length(); i++)
          {
            JSONObject activityObject = recentActivities.optJSONObject(i);
            ActivityRecord temp = RunUtils.deviceManager.getActivityById(activityObject.optInt("id"));
            temp.setDeleted(false);
            temp.setId(activityObject.optInt("id"));
            temp.setTitle(activityObject.optString("title"));
            temp.setTimezone(activityObject.optString("timezone"));
            temp.setStartTime(activityObject.optString("startTime"));
            MemberProfile ownerProfile = new MemberProfile();
            JSONObject ownerObject = activityObject.optJSONObject("ownerProfile");
            ownerProfile.setGid(ownerObject.optInt("gid"));
            ownerProfile.setShowPhotoUri(ownerObject.optString("photoUrl"));
            ownerProfile.setFullname(ownerObject.optJSONObject("goose").optString("fullname"));
            ownerProfile.setUsername(ownerObject.optJSONObject("goose").optString("username"));
            temp.setOwner(ownerProfile);
            WorkoutRecord stats = new WorkoutRecord();
            JSONObject statsObject = activityObject.optJSONObject("stats");
            stats.setRecordId(statsObject.optInt("id"));
            stats.setDuration(statsObject.optInt("duration"));
            stats.setDistance((float)statsObject.optDouble("distance"));
            stats.setAvgHeartbeats((float)statsObject.optDouble("avgHeartbeats"));
            stats.setAvgPressure((float)statsObject.optDouble("avgPressure"));
            stats.setAvgTemperature((float)statsObject.optDouble("avgTemperature"));
            stats.setCalories(statsObject.optInt("calories"));
            stats.setSteps(statsObject.optInt("steps"));
            stats.setTotalClimb((float)statsObject.optInt("totalClimb"));
            SwimStats swimStats = new SwimStats();
            if (statsObject.optJSONObject("swimStats") != null)
            {
              swimStats.setSwimStroke(statsObject.optJSONObject("swimStats").optInt("swimStroke"));
              swimStats.setStrokeCount(statsObject.optJSONObject("swimStats").optInt("strokeCount"));
              swimStats.setAvgStrokeRate(statsObject.optJSONObject("swimStats").optInt("avgStrokeRate"));
              swimStats.setMaxStrokeRate(statsObject.optJSONObject("swimStats").optInt("maxStrokeRate"));
              swimStats.setAvgStrokeCount(statsObject.optJSONObject("swimStats").optInt("avgStrokeCount"));
              swimStats.setAvgSwolf(statsObject.optJSONObject("swimStats").optInt("avgSwolf"));
            }
            stats.setSwimStats(swimStats);
            temp.setStats(stats);
            temp.setStaticMapUrl(activityObject.optString("staticMapUrl"));
            temp.setVisibility(activityObject.optInt("visibility"));
            temp.setTypeId(activityObject.optInt("typeID"));
            temp.setActionUrl(activityObject.optString("actionUrl"));
            temp.setSourceName(activityObject.optString("sourceName"));
            temp.setSynced(true);
            // Flag activities that are later than the last check
            temp.setNew(updateCheckTime.compareTo(temp.getStartTime()) <= -1);
            temp.setUpdateTime(activityObject.optString("updateTime"));
            recentLogs.add(temp);
          }
          // Saves the batch, then requests today's records, just as the 20006 branch does.
          RunUtils.deviceManager.saveActivities(recentLogs);
          Date d = new Date();
          GlobalState.userInfo.fetchRecordsByDate(RunUtils.getAccountGid(gpx), d, d);
          break;
        // Permission list reply: scans for an entry whose serviceProvider id is 2 and shows the
        // success dialog with that result; a null list shows the dialog with false.
        case 20018: 
          boolean hasHealthShare = false;
          JSONArray permissions = (JSONArray)msg.obj;
          if (permissions != null) {
            for (int i = 0; i < permissions.length(); i++)
            {
              JSONObject permission = permissions.optJSONObject(i);
              // Entries without a serviceProvider object are skipped.
              if ((permission.optJSONObject("serviceProvider") != null) && (permission.optJSONObject("serviceProvider").optInt("id") == 2))
              {
                hasHealthShare = true;
                break;
              }
            }
          }
          gpx.showUploadSuccessDialog(hasHealthShare);
          break;
        // Monthly statistics reply: items other than total become ReportRecords for the account
        // gid. The total item becomes this month's SportSummaries on a new OwnerRecord, which is
        // passed to savePersonalActivityStatistics before the activity sync starts.
        case 20020: 
          OwnerRecord ownerInfo = RunUtils.deviceManager.getPersonalActivityStatistics();
          JSONArray monthlyList = (JSONArray)msg.obj;
          ArrayList<ReportRecord> monthlyReports = new ArrayList<ReportRecord>();
          for (int i = 0; i < monthlyList.length(); i++) {
            // Matched with equalsIgnoreCase, so any casing of total counts as the summary row.
            if (!monthlyList.optJSONObject(i).optString("item").equalsIgnoreCase("total"))
            {
              ReportRecord record = new ReportRecord();
              // parseInt throws NumberFormatException if the account gid is not a plain integer.
              record.setGid(Integer.parseInt(RunUtils.getAccountGid(gpx)));
              Date reportDate = RunUtils.parseDate(monthlyList.optJSONObject(i).optString("item"));
              record.setTimestamp(reportDate);
              ActivityTotals totals = new ActivityTotals();
              JSONObject totalsObject = monthlyList.optJSONObject(i).optJSONObject("report");
              totals.setClimbing(RunUtils.parseActivityStats(totalsObject, "climbing"));
              totals.setOthers(RunUtils.parseActivityStats(totalsObject, "others"));
              totals.setRunning(RunUtils.parseActivityStats(totalsObject, "running"));
              totals.setHiking(RunUtils.parseActivityStats(totalsObject, "hiking"));
              totals.setSwimming(RunUtils.parseActivityStats(totalsObject, "swimming"));
              totals.setCycling(RunUtils.parseActivityStats(totalsObject, "cycling"));
              totals.setTriathlon(RunUtils.parseActivityStats(totalsObject, "triathlon"));
              record.setReport(totals);
              monthlyReports.add(record);
            }
          }
          OwnerRecord userInfos = new OwnerRecord();
          userInfos.setOwnerGid(RunUtils.getAccountGid(gpx));
          // Carries over the stored primary key only when it is non-zero; otherwise the new record
          // keeps its own default.
          if (ownerInfo.getPrimaryKey() != 0L) {
            userInfos.setPrimaryKey(ownerInfo.getPrimaryKey());
          }
          JSONObject totalInfo = null;
          // Takes the first total item; if there is none, thisMonth is never set and the record is
          // saved without it.
          for (int i = 0; i < monthlyList.length(); i++) {
            if (monthlyList.optJSONObject(i).optString("item").equalsIgnoreCase("total"))
            {
              totalInfo = monthlyList.optJSONObject(i);
              break;
            }
          }
          if (totalInfo != null)
          {
            SportSummaries totalSummary = new SportSummaries();
            JSONObject totalReportObject = totalInfo.optJSONObject("report");
            totalSummary.setClimbing(RunUtils.parseSummaryBasic(totalReportObject, "climbing"));
            totalSummary.setOthers(RunUtils.parseSummaryBasic(totalReportObject, "others"));
            totalSummary.setRunning(RunUtils.parseSummaryBasic(totalReportObject, "running"));
            totalSummary.setHiking(RunUtils.parseSummaryBasic(totalReportObject, "hiking"));
            totalSummary.setSwimming(RunUtils.parseSummaryBasic(totalReportObject, "swimming"));
            totalSummary.setCycling(RunUtils.parseSummaryBasic(totalReportObject, "cycling"));
            totalSummary.setTriathlon(RunUtils.parseSummaryBasic(totalReportObject, "triathlon"));
            // The summary also reads a traffic category, which the monthly totals above do not.
            totalSummary.setTraffic(RunUtils.parseSummaryBasic(totalReportObject, "traffic"));
            userInfos.setThisMonth(totalSummary);
          }
          RunUtils.deviceManager.savePersonalActivityStatistics(userInfos);
          // The missing key defaults to an empty string. When the length is 0, this calls
          // fetchRecordPage with 0 and 100; otherwise it calls fetchUpdatesSince with the time
          // stored by the 20006 or 20026 branch.
          String lastTime = gpx.getSharedPreferences("Cloud_API", 4).getString("lastUpdateTime", "");
          if (lastTime.length() == 0) {
            GlobalState.userInfo.fetchRecordPage(RunUtils.getAccountGid(gpx), 0, 100);
          } else {
            GlobalState.userInfo.fetchUpdatesSince(RunUtils.getAccountGid(gpx), lastTime);
          }
          break;
        // Step records reply: stored step records from RunUtils.startOfDay(now) up to now are
        // deleted and the reply's entries with memberID 1 are saved. Then fetchItem is requested.
        case 20021: 
          Date queryStart = RunUtils.startOfDay(new Date());
          Date queryEnd = new Date();
          RunUtils.deviceManager.deleteStepRecordsBetween(queryStart.getTime(), queryEnd.getTime());
          JSONObject result = (JSONObject) msg.obj;
          ArrayList<ActivityRecord2> records = new ArrayList<ActivityRecord2>();
          JSONArray jsonArray = result.optJSONArray("returnData");
          for (int i = 0; i < jsonArray.length(); i++) {
            // Only entries whose memberID equals "1", ignoring case, are kept; the rest are
            // skipped.
            if (jsonArray.optJSONObject(i).optString("memberID").equalsIgnoreCase("1"))
            {
              ActivityRecord2 record = new ActivityRecord2();
              // Counts arrive as strings; Integer.parseInt throws NumberFormatException on a
              // non-integer such as "3.5".
              record.setSteps(Integer.parseInt(jsonArray.optJSONObject(i).optString("steps")));
              record.setCalories(Integer.parseInt(jsonArray.optJSONObject(i).optString("calories")));
              record.setDistance(Integer.parseInt(jsonArray.optJSONObject(i).optString("distance")));
              record.setGroupId(Integer.parseInt(jsonArray.optJSONObject(i).optString("gid")));
              record.setRecordTime(RunUtils.parseDateTime(jsonArray.optJSONObject(i).optString("timestamp")));
              records.add(record);
            }
          }
          RunUtils.deviceManager.saveStepRecords(records);
          GlobalState.userInfo.fetchItem(RunUtils.getAccountGid(gpx));
          break;
        // Unlisted what values end in the failure dialog, like the two arg1 error codes above.
        default: 
          gpx.showUploadFailedDialog();
      }
    }
  }
}
