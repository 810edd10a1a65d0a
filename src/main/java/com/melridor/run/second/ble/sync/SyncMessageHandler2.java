/*
 * Handles cloud API responses for the 110i sync service and drives its cloud phase. Each message's
 * what names the request it answers and arg1 carries a status: 10002 and 10003 end in a cloud
 * error before any dispatch, and 10001 marks success for upload and step goal replies. Downloaded
 * activity pages become ActivityRecord objects saved through RunUtils.deviceManager, monthly and
 * total reports become the owner's statistics, and step records and goals replace local ones. Most
 * branches then chain the next request through GlobalState.userInfo or call back into the service
 * to upload, finish or fail.
 */
package com.melridor.run.second.ble.sync;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.melridor.run.second.data.ActivityRecord;
import com.melridor.run.second.data.ActivityRecord2;
import com.melridor.run.second.data.MemberProfile;
import com.melridor.run.second.data.OwnerRecord;
import com.melridor.run.second.data.ReportRecord;
import com.melridor.run.second.data.StepGoalRecord;
import com.melridor.run.second.ui.data.ActivityTotals;
import com.melridor.run.second.ui.data.SportSummaries;
import com.melridor.run.second.ui.data.SwimStats;
import com.melridor.run.second.ui.data.WorkoutRecord;
import com.melridor.run.second.util.GlobalState;
import com.melridor.run.second.util.RunUtils;

import org.json.JSONArray;
import org.json.JSONObject;

class SyncMessageHandler2 extends Handler {
        final RunSyncServiceFor110i service;

        SyncMessageHandler2(RunSyncServiceFor110i syncService) {
            service = syncService;
        }

        @Override
        public void handleMessage(Message message) {
            // Status is checked before what, so an error status ends the message whatever request
            // it answers.
            if (message.arg1 == 10002) {
                service.onCloudError();
                return;
            }
            if (message.arg1 == 10003) {
                service.onCloudError();
                return;
            }
            switch (message.what) {
                // Reply to one upload: 10001 and 10004 both count as handled, but only a 10001
                // reply has its body read and its id queued in pendingCloudData.
                case 20005: 
                    if (message.arg1 == 10001 || message.arg1 == 10004) {
                        if (message.arg1 == 10001) {
                            JSONObject obj = (JSONObject) message.obj;
                            // A null body, or an id of 0 (what optInt returns for a missing or
                            // non-numeric id), queues nothing.
                            if (!(obj == null || obj.optInt("id") == 0)) {
                                service.pendingCloudData.put(obj.optInt("id"));
                            }
                        }
                        // The count rises for both accepted statuses before the service decides
                        // the next upload.
                        service.uploadedCount = service.uploadedCount + 1;
                        service.onUploadResponse(message);
                        return;
                    }
                    service.onCloudError();
                    return;
                // A page of cloud activities plus a lastUpdateTime marker; every record parsed
                // here is flagged synced and new.
                case 20006: 
                    JSONObject obj2 = (JSONObject) message.obj;
                    JSONArray array = obj2.optJSONArray("list");
                    // The marker is stored before parsing, so the next report reply in case 20020
                    // asks only for updates since then; mode 4 is Context.MODE_MULTI_PROCESS and
                    // commit writes synchronously.
                    service.getSharedPreferences("Cloud_API", 4).edit()
                            .putString("lastUpdateTime", obj2.optString("lastUpdateTime")).commit();
                    ArrayList<ActivityRecord> activityList = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject arrayItem = array.optJSONObject(i);
                        // The record returned for this id is overwritten field by field from the
                        // JSON and is dereferenced directly.
                        ActivityRecord record = RunUtils.deviceManager.getActivityById(arrayItem.optInt("id"));
                        record.setId(arrayItem.optInt("id"));
                        record.setTitle(arrayItem.optString("title"));
                        record.setTimezone(arrayItem.optString("timezone"));
                        record.setStartTime(arrayItem.optString("startTime"));
                        MemberProfile owner = new MemberProfile();
                        JSONObject ownerProfile = arrayItem.optJSONObject("ownerProfile");
                        // Each item needs an ownerProfile with a nested goose object, as both are
                        // dereferenced without checks.
                        owner.setGid(ownerProfile.optInt("gid"));
                        owner.setShowPhotoUri(ownerProfile.optString("photoUrl"));
                        owner.setFullname(ownerProfile.optJSONObject("goose").optString("fullname"));
                        owner.setUsername(ownerProfile.optJSONObject("goose").optString("username"));
                        record.setOwner(owner);
                        WorkoutRecord workout = new WorkoutRecord();
                        JSONObject arrayItem2 = arrayItem.optJSONObject("stats");
                        workout.setRecordId(arrayItem2.optInt("id"));
                        workout.setDuration(arrayItem2.optInt("duration"));
                        // Fractional stats are read as double and narrowed to float; a missing key
                        // gives NaN from optDouble and 0 from optInt.
                        workout.setDistance((float) arrayItem2.optDouble("distance"));
                        workout.setAvgHeartbeats((float) arrayItem2.optDouble("avgHeartbeats"));
                        workout.setAvgPressure((float) arrayItem2.optDouble("avgPressure"));
                        workout.setAvgTemperature((float) arrayItem2.optDouble("avgTemperature"));
                        workout.setCalories(arrayItem2.optInt("calories"));
                        workout.setSteps(arrayItem2.optInt("steps"));
                        // totalClimb is read with optInt, so a value such as 12.7 becomes 12
                        // before the float conversion.
                        workout.setTotalClimb((float) arrayItem2.optInt("totalClimb"));
                        // Without a swimStats object the workout still gets an empty SwimStats
                        // rather than null.
                        SwimStats swimStats = new SwimStats();
                        if (arrayItem2.optJSONObject("swimStats") != null) {
                            swimStats.setSwimStroke(arrayItem2.optJSONObject("swimStats").optInt("swimStroke"));
                            swimStats.setStrokeCount(arrayItem2.optJSONObject("swimStats").optInt("strokeCount"));
                            swimStats.setAvgStrokeRate(arrayItem2.optJSONObject("swimStats").optInt("avgStrokeRate"));
                            swimStats.setMaxStrokeRate(arrayItem2.optJSONObject("swimStats").optInt("maxStrokeRate"));
                            swimStats.setAvgStrokeCount(arrayItem2.optJSONObject("swimStats").optInt("avgStrokeCount"));
                            swimStats.setAvgSwolf(arrayItem2.optJSONObject("swimStats").optInt("avgSwolf"));
                        }
                        workout.setSwimStats(swimStats);
                        record.setStats(workout);
                        record.setStaticMapUrl(arrayItem.optString("staticMapUrl"));
                        record.setVisibility(arrayItem.optInt("visibility"));
                        record.setTypeId(arrayItem.optInt("typeID"));
                        record.setActionUrl(arrayItem.optString("actionUrl"));
                        record.setSourceName(arrayItem.optString("sourceName"));
                        record.setSynced(true);
                        // Unlike case 20026, every record here is new regardless of its update
                        // time.
                        record.setNew(true);
                        record.setUpdateTime(arrayItem.optString("updateTime"));
                        activityList.add(record);
                    }
                    // All records are saved in one call after the loop, then today's records are
                    // requested with today as both start and end date.
                    RunUtils.deviceManager.saveActivities(activityList);
                    Date today = new Date();
                    GlobalState.userInfo.fetchRecordsByDate(RunUtils.getAccountGid(service), today, today);
                    return;
                // Only asks the service to fetch cloud data.
                case 20010: 
                    service.fetchCloudData();
                    return;
                // On success, sends every locally stored step goal as one inputData list; with
                // none stored the upload phase ends at once, and any other status ends in a cloud
                // error.
                case 20019: 
                    if (message.arg1 == 10001) {
                        List<StepGoalRecord> stepGoals = RunUtils.deviceManager.getStepGoals();
                        if (stepGoals.size() > 0) {
                            JSONObject payload = new JSONObject();
                            try {
                                JSONArray inputList = new JSONArray();
                                for (int i2 = 0; i2 < stepGoals.size(); i2++) {
                                    JSONObject goalEntry = new JSONObject();
                                    goalEntry.put("gid", RunUtils.getAccountGid(service));
                                    // memberID is always the string 1, the same value case 20021
                                    // filters on.
                                    goalEntry.put("memberID", "1");
                                    goalEntry.put("date", RunUtils.formatDate(stepGoals.get(i2).getRecordTime()));
                                    // Steps are sent as a string, matching how case 20022 parses
                                    // them back with Integer.parseInt.
                                    goalEntry.put("steps", String.valueOf(stepGoals.get(i2).getStepGoal()));
                                    inputList.put(goalEntry);
                                }
                                payload.put("inputData", inputList);
                            } catch (Exception e2) {
                            }
                            GlobalState.userInfo.submitInputData(RunUtils.getAccountGid(service), payload);
                            return;
                        }
                        service.finishUpload();
                        return;
                    }
                    service.onCloudError();
                    return;
                // Report list with one entry per month, whose item holds a date string, plus one
                // entry whose item is total; monthly entries become ReportRecord objects for the
                // account and the total entry fills setThisMonth.
                case 20020: 
                    OwnerRecord owner2 = RunUtils.deviceManager.getPersonalActivityStatistics();
                    JSONArray array3 = (JSONArray) message.obj;
                    ArrayList<ReportRecord> monthList = new ArrayList<>();
                    for (int i3 = 0; i3 < array3.length(); i3++) {
                        // equalsIgnoreCase means Total or TOTAL are also skipped here and picked
                        // up by the search below.
                        if (!array3.optJSONObject(i3).optString("item").equalsIgnoreCase("total")) {
                            ReportRecord monthReport = new ReportRecord();
                            // The account gid string is parsed as an int, so a non-numeric gid
                            // throws NumberFormatException.
                            monthReport.setGid(Integer.parseInt(RunUtils.getAccountGid(service)));
                            monthReport.setTimestamp(RunUtils.parseDate(array3.optJSONObject(i3).optString("item")));
                            ActivityTotals totals = new ActivityTotals();
                            JSONObject reportObj = array3.optJSONObject(i3).optJSONObject("report");
                            totals.setClimbing(RunUtils.parseActivityStats(reportObj, "climbing"));
                            totals.setOthers(RunUtils.parseActivityStats(reportObj, "others"));
                            totals.setRunning(RunUtils.parseActivityStats(reportObj, "running"));
                            totals.setHiking(RunUtils.parseActivityStats(reportObj, "hiking"));
                            totals.setSwimming(RunUtils.parseActivityStats(reportObj, "swimming"));
                            totals.setCycling(RunUtils.parseActivityStats(reportObj, "cycling"));
                            totals.setTriathlon(RunUtils.parseActivityStats(reportObj, "triathlon"));
                            monthReport.setReport(totals);
                            monthList.add(monthReport);
                        }
                    }
                    // A fresh OwnerRecord is saved; the stored primary key is copied only when it
                    // is non-zero, otherwise the new object's default stays.
                    OwnerRecord updatedOwner = new OwnerRecord();
                    updatedOwner.setOwnerGid(RunUtils.getAccountGid(service));
                    if (owner2.getPrimaryKey() != 0) {
                        updatedOwner.setPrimaryKey(owner2.getPrimaryKey());
                    }
                    // the entry with item "total" holds the overall report
                    JSONObject totalEntry = null;
                    int ti = 0;
                    // Linear search that keeps the first total entry only; when none exists the
                    // summary stays unset.
                    while (true) {
                        if (ti < array3.length()) {
                            if (array3.optJSONObject(ti).optString("item").equalsIgnoreCase("total")) {
                                totalEntry = array3.optJSONObject(ti);
                                break;
                            }
                            ti++;
                        } else {
                            break;
                        }
                    }
                    if (totalEntry != null) {
                        SportSummaries summary = new SportSummaries();
                        JSONObject totalReport = totalEntry.optJSONObject("report");
                        summary.setClimbing(RunUtils.parseSummaryBasic(totalReport, "climbing"));
                        summary.setOthers(RunUtils.parseSummaryBasic(totalReport, "others"));
                        summary.setRunning(RunUtils.parseSummaryBasic(totalReport, "running"));
                        summary.setHiking(RunUtils.parseSummaryBasic(totalReport, "hiking"));
                        summary.setSwimming(RunUtils.parseSummaryBasic(totalReport, "swimming"));
                        summary.setCycling(RunUtils.parseSummaryBasic(totalReport, "cycling"));
                        summary.setTriathlon(RunUtils.parseSummaryBasic(totalReport, "triathlon"));
                        // traffic is parsed for the total summary only, not for the monthly
                        // totals.
                        summary.setTraffic(RunUtils.parseSummaryBasic(totalReport, "traffic"));
                        updatedOwner.setThisMonth(summary);
                    }
                    RunUtils.deviceManager.savePersonalActivityStatistics(updatedOwner);
                    // lastUpdateTime is written by cases 20006 and 20026; an empty value means
                    // neither has stored one yet.
                    String lastUpdateSumary = service.getSharedPreferences("Cloud_API", 4)
                            .getString("lastUpdateTime", "");
                    // without a previous update time, fetch everything from the start
                    if (lastUpdateSumary.length() == 0) {
                        // Called with 0 and 100 instead of an update time.
                        GlobalState.userInfo.fetchRecordPage(RunUtils.getAccountGid(service), 0, 100);
                        return;
                    } else {
                        GlobalState.userInfo.fetchUpdatesSince(RunUtils.getAccountGid(service), lastUpdateSumary);
                        return;
                    }
                // Today's step records: local ones from the start of the day to now are deleted
                // first, then the server's entries for member 1 are saved and the sync finishes.
                case 20021: 
                    Date todayStart = RunUtils.startOfDay(new Date());
                    Date now = new Date();
                    // Deletion comes before parsing, so a parse exception below leaves today's
                    // local step records empty.
                    RunUtils.deviceManager.deleteStepRecordsBetween(todayStart.getTime(), now.getTime());
                    JSONObject stepResult = (JSONObject) message.obj;
                    ArrayList<ActivityRecord2> stepRecords = new ArrayList<>();
                    JSONArray returnData = stepResult.optJSONArray("returnData");
                    for (int i6 = 0; i6 < returnData.length(); i6++) {
                        // Only entries with memberID 1 are kept, the value the goal upload sends.
                        if (returnData.optJSONObject(i6).optString("memberID").equalsIgnoreCase("1")) {
                            ActivityRecord2 record2 = new ActivityRecord2();
                            // Numeric fields arrive as strings; Integer.parseInt throws on empty
                            // or fractional text such as a distance of 1.5.
                            record2.setSteps(Integer.parseInt(returnData.optJSONObject(i6).optString("steps")));
                            record2.setCalories(Integer.parseInt(returnData.optJSONObject(i6).optString("calories")));
                            record2.setDistance(Integer.parseInt(returnData.optJSONObject(i6).optString("distance")));
                            record2.setGroupId(Integer.parseInt(returnData.optJSONObject(i6).optString("gid")));
                            record2.setRecordTime(RunUtils.parseDateTime(returnData.optJSONObject(i6).optString("timestamp")));
                            stepRecords.add(record2);
                        }
                    }
                    RunUtils.deviceManager.saveStepRecords(stepRecords);
                    service.finishSync();
                    return;
                // Reply to the goal upload: on success each returned goal is saved with
                // setCommit(true) and the upload phase finishes; any other status ends in a cloud
                // error.
                case 20022: 
                    if (message.arg1 == 10001) {
                        JSONArray goalResults = ((JSONObject) message.obj).optJSONArray("returnData");
                        for (int i7 = 0; i7 < goalResults.length(); i7++) {
                            StepGoalRecord goalRecord = new StepGoalRecord();
                            goalRecord.setGroupId(Integer.parseInt(goalResults.optJSONObject(i7).optString("gid")));
                            goalRecord.setStepGoal(Integer.parseInt(goalResults.optJSONObject(i7).optString("steps")));
                            goalRecord.setRecordTime(RunUtils.parseDate(goalResults.optJSONObject(i7).optString("date")));
                            goalRecord.setCommit(true);
                            RunUtils.deviceManager.saveStepGoal(goalRecord);
                        }
                        service.finishUpload();
                        return;
                    }
                    service.onCloudError();
                    return;
                // Same parsing as case 20006, but it also clears the deleted flag and marks a
                // record new only when its update time sorts after the newest local activity date.
                case 20026: 
                    JSONObject obj4 = (JSONObject) message.obj;
                    JSONArray list0 = obj4.optJSONArray("list");
                    service.getSharedPreferences("Cloud_API", 4).edit()
                            .putString("lastUpdateTime", obj4.optString("lastUpdateTime")).commit();
                    // Read before the batch is saved, so it reflects local data prior to this
                    // page.
                    String currentTime = RunUtils.deviceManager.getLatestActivityDate();
                    ArrayList<ActivityRecord> recordList = new ArrayList<>();
                    for (int i8 = 0; i8 < list0.length(); i8++) {
                        JSONObject list0Item = list0.optJSONObject(i8);
                        ActivityRecord record3 = RunUtils.deviceManager.getActivityById(list0Item.optInt("id"));
                        record3.setDeleted(false);
                        record3.setId(list0Item.optInt("id"));
                        record3.setTitle(list0Item.optString("title"));
                        record3.setTimezone(list0Item.optString("timezone"));
                        record3.setStartTime(list0Item.optString("startTime"));
                        MemberProfile memberProfile = new MemberProfile();
                        JSONObject profileObj = list0Item.optJSONObject("ownerProfile");
                        memberProfile.setGid(profileObj.optInt("gid"));
                        memberProfile.setShowPhotoUri(profileObj.optString("photoUrl"));
                        memberProfile.setFullname(profileObj.optJSONObject("goose").optString("fullname"));
                        memberProfile.setUsername(profileObj.optJSONObject("goose").optString("username"));
                        record3.setOwner(memberProfile);
                        WorkoutRecord workout2 = new WorkoutRecord();
                        JSONObject statsObj = list0Item.optJSONObject("stats");
                        workout2.setRecordId(statsObj.optInt("id"));
                        workout2.setDuration(statsObj.optInt("duration"));
                        workout2.setDistance((float) statsObj.optDouble("distance"));
                        workout2.setAvgHeartbeats((float) statsObj.optDouble("avgHeartbeats"));
                        workout2.setAvgPressure((float) statsObj.optDouble("avgPressure"));
                        workout2.setAvgTemperature((float) statsObj.optDouble("avgTemperature"));
                        workout2.setCalories(statsObj.optInt("calories"));
                        workout2.setSteps(statsObj.optInt("steps"));
                        workout2.setTotalClimb((float) statsObj.optInt("totalClimb"));
                        SwimStats swimStats2 = new SwimStats();
                        if (statsObj.optJSONObject("swimStats") != null) {
                            swimStats2.setSwimStroke(statsObj.optJSONObject("swimStats").optInt("swimStroke"));
                            swimStats2.setStrokeCount(statsObj.optJSONObject("swimStats").optInt("strokeCount"));
                            swimStats2.setAvgStrokeRate(statsObj.optJSONObject("swimStats").optInt("avgStrokeRate"));
                            swimStats2.setMaxStrokeRate(statsObj.optJSONObject("swimStats").optInt("maxStrokeRate"));
                            swimStats2.setAvgStrokeCount(statsObj.optJSONObject("swimStats").optInt("avgStrokeCount"));
                            swimStats2.setAvgSwolf(statsObj.optJSONObject("swimStats").optInt("avgSwolf"));
                        }
                        workout2.setSwimStats(swimStats2);
                        record3.setStats(workout2);
                        record3.setStaticMapUrl(list0Item.optString("staticMapUrl"));
                        record3.setVisibility(list0Item.optInt("visibility"));
                        record3.setTypeId(list0Item.optInt("typeID"));
                        record3.setActionUrl(list0Item.optString("actionUrl"));
                        record3.setSourceName(list0Item.optString("sourceName"));
                        record3.setSynced(true);
                        // compared against the update time the server sent for this record
                        record3.setNew(currentTime.compareTo(list0Item.optString("updateTime")) <= -1);
                        record3.setUpdateTime(list0Item.optString("updateTime"));
                        recordList.add(record3);
                    }
                    // The batch is saved in one call, then today's records are requested with
                    // today as both start and end date.
                    RunUtils.deviceManager.saveActivities(recordList);
                    Date today2 = new Date();
                    GlobalState.userInfo.fetchRecordsByDate(RunUtils.getAccountGid(service), today2, today2);
                    return;
                default: 
                    // Unknown messages are ignored in MarkRunActivity, StopActivityTransmission
                    // and End; in any other state they end in a cloud error.
                    if (service.syncState != RunSyncServiceFor110i.SyncState.MarkRunActivity &&
                            service.syncState != RunSyncServiceFor110i.SyncState.StopActivityTransmission && 
                            service.syncState != RunSyncServiceFor110i.SyncState.End) {
                        service.onCloudError();
                        return;
                    }
                    return;
            }
        }
    }
