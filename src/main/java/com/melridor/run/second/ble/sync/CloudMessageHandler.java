/*
 * Handles replies from the cloud API on the handler's thread, keyed by message.what, with
 * message.arg1 carrying a status. Activity lists are merged into local records and saved through
 * RunUtils.deviceManager, and the sync point lastUpdateTime is kept in the Cloud_API preferences.
 * Personal statistics and today's step records are rebuilt, and upload replies advance
 * uploadIndex. Several cases issue the next GlobalState.userInfo request after saving, so one
 * reply leads into the next fetch. Failure codes and unexpected messages end the cloud phase
 * through onCloudError.
 */
package com.melridor.run.second.ble.sync;

import android.os.Handler;
import android.os.Message;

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

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

class CloudMessageHandler extends Handler {
    final RunSyncServiceFor790 service;

    CloudMessageHandler(RunSyncServiceFor790 runSyncServiceFor790) {
        this.service = runSyncServiceFor790;
    }

    @Override
    public void handleMessage(Message message) {
        // i is used only as the item index in the 20006 case.
        int i = 0;
        // Status codes 10002 and 10003 are checked before message.what, so they fail the cloud
        // phase whatever reply they belong to.
        if (message.arg1 == 10002) {
            this.service.onCloudError();
        } else if (message.arg1 == 10003) {
            this.service.onCloudError();
        } else {
            ArrayList changedRecords;
            switch (message.what) {
                // Full activity list reply: its list items are merged into local records, and all
                // of them are marked new.
                case 20006:
                    JSONObject response = (JSONObject) message.obj;
                    JSONArray items = response.optJSONArray("list");
                    // The new lastUpdateTime is stored before the items are processed, and commit
                    // writes it synchronously; mode 4 is Context.MODE_MULTI_PROCESS.
                    this.service.getSharedPreferences("Cloud_API", 4).edit().putString("lastUpdateTime", response.optString("lastUpdateTime")).commit();
                    ArrayList records = new ArrayList();
                    while (i < items.length()) {
                        JSONObject item = items.optJSONObject(i);
                        // Each item is merged into the record that deviceManager returns for its
                        // id, and every listed field is overwritten; for a missing key, optInt
                        // gives 0, optString an empty string and optDouble NaN.
                        ActivityRecord activityRecord = RunUtils.deviceManager.getActivityById(item.optInt("id"));
                        activityRecord.setId(item.optInt("id"));
                        activityRecord.setTitle(item.optString("title"));
                        activityRecord.setTimezone(item.optString("timezone"));
                        activityRecord.setStartTime(item.optString("startTime"));
                        MemberProfile memberProfile = new MemberProfile();
                        JSONObject ownerJson = item.optJSONObject("ownerProfile");
                        memberProfile.setGid(ownerJson.optInt("gid"));
                        memberProfile.setShowPhotoUri(ownerJson.optString("photoUrl"));
                        // The owner's names come from a nested goose object inside ownerProfile.
                        memberProfile.setFullname(ownerJson.optJSONObject("goose").optString("fullname"));
                        memberProfile.setUsername(ownerJson.optJSONObject("goose").optString("username"));
                        activityRecord.setOwner(memberProfile);
                        WorkoutRecord workoutRecord = new WorkoutRecord();
                        JSONObject statsJson = item.optJSONObject("stats");
                        workoutRecord.setRecordId(statsJson.optInt("id"));
                        workoutRecord.setDuration(statsJson.optInt("duration"));
                        workoutRecord.setDistance((float) statsJson.optDouble("distance"));
                        workoutRecord.setAvgHeartbeats((float) statsJson.optDouble("avgHeartbeats"));
                        workoutRecord.setAvgPressure((float) statsJson.optDouble("avgPressure"));
                        workoutRecord.setAvgTemperature((float) statsJson.optDouble("avgTemperature"));
                        workoutRecord.setCalories(statsJson.optInt("calories"));
                        workoutRecord.setSteps(statsJson.optInt("steps"));
                        // totalClimb is read with optInt, so a fractional value loses its fraction
                        // before the float cast.
                        workoutRecord.setTotalClimb((float) statsJson.optInt("totalClimb"));
                        // Without a swimStats object, the record still gets a SwimStats left with
                        // its default values.
                        SwimStats swimStats = new SwimStats();
                        if (statsJson.optJSONObject("swimStats") != null) {
                            swimStats.setSwimStroke(statsJson.optJSONObject("swimStats").optInt("swimStroke"));
                            swimStats.setStrokeCount(statsJson.optJSONObject("swimStats").optInt("strokeCount"));
                            swimStats.setAvgStrokeRate(statsJson.optJSONObject("swimStats").optInt("avgStrokeRate"));
                            swimStats.setMaxStrokeRate(statsJson.optJSONObject("swimStats").optInt("maxStrokeRate"));
                            swimStats.setAvgStrokeCount(statsJson.optJSONObject("swimStats").optInt("avgStrokeCount"));
                            swimStats.setAvgSwolf(statsJson.optJSONObject("swimStats").optInt("avgSwolf"));
                        }
                        workoutRecord.setSwimStats(swimStats);
                        activityRecord.setStats(workoutRecord);
                        activityRecord.setStaticMapUrl(item.optString("staticMapUrl"));
                        activityRecord.setVisibility(item.optInt("visibility"));
                        activityRecord.setTypeId(item.optInt("typeID"));
                        activityRecord.setActionUrl(item.optString("actionUrl"));
                        activityRecord.setSourceName(item.optString("sourceName"));
                        // Every record from this full list is marked both synced and new.
                        activityRecord.setSynced(true);
                        activityRecord.setNew(true);
                        activityRecord.setUpdateTime(item.optString("updateTime"));
                        records.add(activityRecord);
                        i++;
                    }
                    // All merged records are saved in one call after the loop.
                    RunUtils.deviceManager.saveActivities(records);
                    Date date = new Date();
                    // After saving, requests the account's records with today's date as both
                    // bounds.
                    GlobalState.userInfo.fetchRecordsByDate(RunUtils.getAccountGid(this.service), date, date);
                    break;
                case 20010:
                    // This reply only triggers fetchRecordsFromCloud on the service.
                    this.service.fetchRecordsFromCloud();
                    break;
                // Statistics reply: message.obj is a JSON array of report entries, one of which
                // may be labelled total.
                case 20020:
                    // The stored statistics are read first only for their primary key, which the
                    // replacement record below reuses.
                    OwnerRecord ownerRecord = RunUtils.deviceManager.getPersonalActivityStatistics();
                    JSONArray reports = (JSONArray) message.obj;
                    ArrayList reportRecords = new ArrayList();
                    for (int i2 = 0; i2 < reports.length(); i2++) {
                        // Each report entry other than the one labelled total, in any letter case,
                        // becomes a ReportRecord timestamped from its item label.
                        if (!reports.optJSONObject(i2).optString("item").equalsIgnoreCase("total")) {
                            ReportRecord reportRecord = new ReportRecord();
                            // The account gid must be numeric text; otherwise Integer.parseInt
                            // throws NumberFormatException.
                            reportRecord.setGid(Integer.parseInt(RunUtils.getAccountGid(this.service)));
                            reportRecord.setTimestamp(RunUtils.parseDate(reports.optJSONObject(i2).optString("item")));
                            ActivityTotals activityTotals = new ActivityTotals();
                            JSONObject reportJson = reports.optJSONObject(i2).optJSONObject("report");
                            activityTotals.setClimbing(RunUtils.parseActivityStats(reportJson, "climbing"));
                            activityTotals.setOthers(RunUtils.parseActivityStats(reportJson, "others"));
                            activityTotals.setRunning(RunUtils.parseActivityStats(reportJson, "running"));
                            activityTotals.setHiking(RunUtils.parseActivityStats(reportJson, "hiking"));
                            activityTotals.setSwimming(RunUtils.parseActivityStats(reportJson, "swimming"));
                            activityTotals.setCycling(RunUtils.parseActivityStats(reportJson, "cycling"));
                            activityTotals.setTriathlon(RunUtils.parseActivityStats(reportJson, "triathlon"));
                            reportRecord.setReport(activityTotals);
                            reportRecords.add(reportRecord);
                        }
                    }
                    // A fresh OwnerRecord is built, so only the gid, the key and thisMonth set
                    // below are filled in.
                    OwnerRecord newOwnerRecord = new OwnerRecord();
                    newOwnerRecord.setOwnerGid(RunUtils.getAccountGid(this.service));
                    // A primary key of 0 is treated as no stored record, so the new record is left
                    // without one.
                    if (ownerRecord.getPrimaryKey() != 0) {
                        newOwnerRecord.setPrimaryKey(ownerRecord.getPrimaryKey());
                    }
                    JSONObject totalJson = null;
                    // Only the first entry labelled total is used; if none exists, thisMonth is
                    // not set.
                    for (int i3 = 0; i3 < reports.length(); i3++) {
                        if (reports.optJSONObject(i3).optString("item").equalsIgnoreCase("total")) {
                            totalJson = reports.optJSONObject(i3);
                            break;
                        }
                    }
                    if (totalJson != null) {
                        SportSummaries sportSummaries = new SportSummaries();
                        JSONObject totalReportJson = totalJson.optJSONObject("report");
                        sportSummaries.setClimbing(RunUtils.parseSummaryBasic(totalReportJson, "climbing"));
                        sportSummaries.setOthers(RunUtils.parseSummaryBasic(totalReportJson, "others"));
                        sportSummaries.setRunning(RunUtils.parseSummaryBasic(totalReportJson, "running"));
                        sportSummaries.setHiking(RunUtils.parseSummaryBasic(totalReportJson, "hiking"));
                        sportSummaries.setSwimming(RunUtils.parseSummaryBasic(totalReportJson, "swimming"));
                        sportSummaries.setCycling(RunUtils.parseSummaryBasic(totalReportJson, "cycling"));
                        sportSummaries.setTriathlon(RunUtils.parseSummaryBasic(totalReportJson, "triathlon"));
                        // The totals summary also reads a traffic category, which the per-entry
                        // reports do not.
                        sportSummaries.setTraffic(RunUtils.parseSummaryBasic(totalReportJson, "traffic"));
                        newOwnerRecord.setThisMonth(sportSummaries);
                    }
                    // The rebuilt statistics record is saved even when no total entry was found.
                    RunUtils.deviceManager.savePersonalActivityStatistics(newOwnerRecord);
                    String lastUpdateTime = this.service.getSharedPreferences("Cloud_API", 4).getString("lastUpdateTime", "");
                    // An empty value, as before any list reply has stored one, leads to
                    // fetchRecordPage with arguments 0 and 100; otherwise only the updates since
                    // the stored time are requested.
                    if (lastUpdateTime.length() == 0) {
                        GlobalState.userInfo.fetchRecordPage(RunUtils.getAccountGid(this.service), 0, 100);
                    } else {
                        GlobalState.userInfo.fetchUpdatesSince(RunUtils.getAccountGid(this.service), lastUpdateTime);
                    }
                    break;
                // Daily step reply: message.obj holds a returnData array of step entries.
                case 20021:
                    Date startOfDay = RunUtils.startOfDay(new Date());
                    Date now = new Date();
                    // Step records from RunUtils.startOfDay of now up to now are deleted before
                    // the records from this reply are saved.
                    RunUtils.deviceManager.deleteStepRecordsBetween(startOfDay.getTime(), now.getTime());
                    JSONObject dailyResponse = (JSONObject) message.obj;
                    ArrayList dailyRecords = new ArrayList();
                    JSONArray returnData = dailyResponse.optJSONArray("returnData");
                    for (int i4 = 0; i4 < returnData.length(); i4++) {
                        // Only entries whose memberID is the text 1 are kept; steps, calories,
                        // distance and gid arrive as strings and are parsed with Integer.parseInt,
                        // so a non-integer value throws.
                        if (returnData.optJSONObject(i4).optString("memberID").equalsIgnoreCase("1")) {
                            ActivityRecord2 dailyRecord = new ActivityRecord2();
                            dailyRecord.setSteps(Integer.parseInt(returnData.optJSONObject(i4).optString("steps")));
                            dailyRecord.setCalories(Integer.parseInt(returnData.optJSONObject(i4).optString("calories")));
                            dailyRecord.setDistance(Integer.parseInt(returnData.optJSONObject(i4).optString("distance")));
                            dailyRecord.setGroupId(Integer.parseInt(returnData.optJSONObject(i4).optString("gid")));
                            dailyRecord.setRecordTime(RunUtils.parseDateTime(returnData.optJSONObject(i4).optString("timestamp")));
                            dailyRecords.add(dailyRecord);
                        }
                    }
                    RunUtils.deviceManager.saveStepRecords(dailyRecords);
                    // Saving the step records is the last step of this reply; control then passes
                    // back through onCloudComplete.
                    this.service.onCloudComplete();
                    break;
                // Update list reply: like the full list, but each record is undeleted and is
                // marked new only when its update time is later than the newest local activity.
                case 20026:
                    JSONObject updatesResponse = (JSONObject) message.obj;
                    JSONArray updatedItems = updatesResponse.optJSONArray("list");
                    // As with the full list, lastUpdateTime is stored before the items, so the
                    // next statistics reply can ask for updates since that time.
                    this.service.getSharedPreferences("Cloud_API", 4).edit().putString("lastUpdateTime", updatesResponse.optString("lastUpdateTime")).commit();
                    // The latest local activity date is read once before the loop, so every item
                    // is compared against the same value.
                    String serverTime = RunUtils.deviceManager.getLatestActivityDate();
                    changedRecords = new ArrayList();
                    for (int i5 = 0; i5 < updatedItems.length(); i5++) {
                        JSONObject updatedItem = updatedItems.optJSONObject(i5);
                        ActivityRecord updatedRecord = RunUtils.deviceManager.getActivityById(updatedItem.optInt("id"));
                        // An updated item clears the deleted flag on the matching local record.
                        updatedRecord.setDeleted(false);
                        updatedRecord.setId(updatedItem.optInt("id"));
                        updatedRecord.setTitle(updatedItem.optString("title"));
                        updatedRecord.setTimezone(updatedItem.optString("timezone"));
                        updatedRecord.setStartTime(updatedItem.optString("startTime"));
                        MemberProfile updatedOwner = new MemberProfile();
                        JSONObject updatedOwnerJson = updatedItem.optJSONObject("ownerProfile");
                        updatedOwner.setGid(updatedOwnerJson.optInt("gid"));
                        updatedOwner.setShowPhotoUri(updatedOwnerJson.optString("photoUrl"));
                        updatedOwner.setFullname(updatedOwnerJson.optJSONObject("goose").optString("fullname"));
                        updatedOwner.setUsername(updatedOwnerJson.optJSONObject("goose").optString("username"));
                        updatedRecord.setOwner(updatedOwner);
                        WorkoutRecord updatedStats = new WorkoutRecord();
                        JSONObject updatedStatsJson = updatedItem.optJSONObject("stats");
                        updatedStats.setRecordId(updatedStatsJson.optInt("id"));
                        updatedStats.setDuration(updatedStatsJson.optInt("duration"));
                        updatedStats.setDistance((float) updatedStatsJson.optDouble("distance"));
                        updatedStats.setAvgHeartbeats((float) updatedStatsJson.optDouble("avgHeartbeats"));
                        updatedStats.setAvgPressure((float) updatedStatsJson.optDouble("avgPressure"));
                        updatedStats.setAvgTemperature((float) updatedStatsJson.optDouble("avgTemperature"));
                        updatedStats.setCalories(updatedStatsJson.optInt("calories"));
                        updatedStats.setSteps(updatedStatsJson.optInt("steps"));
                        updatedStats.setTotalClimb((float) updatedStatsJson.optInt("totalClimb"));
                        SwimStats updatedSwimStats = new SwimStats();
                        if (updatedStatsJson.optJSONObject("swimStats") != null) {
                            updatedSwimStats.setSwimStroke(updatedStatsJson.optJSONObject("swimStats").optInt("swimStroke"));
                            updatedSwimStats.setStrokeCount(updatedStatsJson.optJSONObject("swimStats").optInt("strokeCount"));
                            updatedSwimStats.setAvgStrokeRate(updatedStatsJson.optJSONObject("swimStats").optInt("avgStrokeRate"));
                            updatedSwimStats.setMaxStrokeRate(updatedStatsJson.optJSONObject("swimStats").optInt("maxStrokeRate"));
                            updatedSwimStats.setAvgStrokeCount(updatedStatsJson.optJSONObject("swimStats").optInt("avgStrokeCount"));
                            updatedSwimStats.setAvgSwolf(updatedStatsJson.optJSONObject("swimStats").optInt("avgSwolf"));
                        }
                        updatedStats.setSwimStats(updatedSwimStats);
                        updatedRecord.setStats(updatedStats);
                        updatedRecord.setStaticMapUrl(updatedItem.optString("staticMapUrl"));
                        updatedRecord.setVisibility(updatedItem.optInt("visibility"));
                        updatedRecord.setTypeId(updatedItem.optInt("typeID"));
                        updatedRecord.setActionUrl(updatedItem.optString("actionUrl"));
                        updatedRecord.setSourceName(updatedItem.optString("sourceName"));
                        updatedRecord.setSynced(true);
                        boolean updated;
                        // The record is marked as updated only when the latest local start time
                        // sorts before its incoming update time, by string comparison.
                        if (serverTime.compareTo(updatedItem.optString("updateTime")) <= -1) {
                            updated = true;
                        } else {
                            updated = false;
                        }
                        // Equal strings give 0, so an item whose updateTime matches the latest
                        // local date is saved as not new.
                        updatedRecord.setNew(updated);
                        updatedRecord.setUpdateTime(updatedItem.optString("updateTime"));
                        changedRecords.add(updatedRecord);
                    }
                    RunUtils.deviceManager.saveActivities(changedRecords);
                    Date syncDate = new Date();
                    GlobalState.userInfo.fetchRecordsByDate(RunUtils.getAccountGid(this.service), syncDate, syncDate);
                    break;
                // Upload reply for one item: the status in arg1 decides whether the upload moves
                // on.
                case 20035:
                    // Codes 10001 and 10004 both count as handled replies; only 10001 may carry a
                    // JSON result with an id.
                    if (message.arg1 == 10001 || message.arg1 == 10004) {
                        if (message.arg1 == 10001) {
                            JSONObject uploadResult = (JSONObject) message.obj;
                            // A missing result, or an id of 0, is not recorded in cookies.
                            if (!(uploadResult == null || uploadResult.optInt("id") == 0)) {
                                this.service.cookies.put(uploadResult.optInt("id"));
                            }
                        }
                        // uploadIndex is advanced before onCloudUpload runs, so onCloudUpload sees
                        // the next index; the return skips the error call below.
                        this.service.uploadIndex = this.service.uploadIndex + 1;
                        this.service.onCloudUpload(message);
                        return;
                    }
                    // Any other status on an upload reply ends the cloud phase.
                    this.service.onCloudError();
                    break;
                default:
                    // An unknown message is ignored while marking the activity or at the end; in
                    // any other state it ends the cloud phase.
                    if (this.service.state != RunSyncServiceFor790.SyncState.MarkRunActivity && this.service.state != RunSyncServiceFor790.SyncState.End) {
                        this.service.onCloudError();
                    }
            }
        }
    }
}
