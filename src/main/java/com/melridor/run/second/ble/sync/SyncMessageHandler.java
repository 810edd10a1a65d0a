/*
 * Processes cloud API replies for the 820i sync service, dispatching on message.what while arg1
 * carries a status code. Replies with status 10002 or 10003 go straight to cloud error handling,
 * whatever their type. Activity lists, step records and monthly statistics are rebuilt as data
 * objects and saved through RunUtils.deviceManager. Several cases then issue the next request
 * through GlobalState.userInfo, so each reply drives the next step. The lastUpdateTime in the
 * Cloud_API preferences is shared: list replies write it, and the statistics case reads it to
 * choose the next download.
 */
package com.melridor.run.second.ble.sync;

import android.content.Context;
import android.content.SharedPreferences;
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

/**
 * As an android.os.Handler built with the no-argument constructor, it binds to the Looper of the
 * creating thread and handles every message on that thread.
 */
class SyncMessageHandler extends Handler {
	final RunSyncServiceFor820i service;

	SyncMessageHandler(RunSyncServiceFor820i runSyncService) {
		this.service = runSyncService;
	}

	@Override
	public void handleMessage(Message message) {
		// The status check runs before the switch, so an error status overrides any message type.
		if (message.arg1 == 10002) {
			this.service.handleCloudError();
		} else if (message.arg1 == 10003) {
			this.service.handleCloudError();
		} else {
			switch (message.what) {
			case 20010:
				this.service.fetchCloudData();
				break;

			case 20005:
				// Statuses 10001 and 10004 both count as a successful upload; any other status
				// here is a cloud error.
				if (message.arg1 == 10001
						|| message.arg1 == 10004) {
					if (message.arg1 == 10001) {
						JSONObject responseObject = (JSONObject) message.obj;
						// The id is read only for status 10001; optInt gives 0 when id is absent,
						// so a missing or zero id is not stored.
						if (responseObject != null
								&& responseObject.optInt("id") != 0) {
							this.service.cookies.put(responseObject
									.optInt("id"));
						}
					}
					// The count is raised before handleUploadMessage runs, so that method sees
					// this upload already counted.
					this.service.uploadedActivityCount++;
					this.service.handleUploadMessage(message);
				} else {
					this.service.handleCloudError();
				}
				break;

			case 20006:
				// Reply with a list of activity records; it must hold a list array, since
				// optJSONArray returns null for a missing key.
				JSONObject jsonResponse = (JSONObject) message.obj;
				JSONArray recordArray = jsonResponse.optJSONArray("list");
				SharedPreferences syncPrefs = this.service
						.getSharedPreferences("Cloud_API",
								Context.MODE_MULTI_PROCESS);
				// The new lastUpdateTime is committed synchronously before any record is parsed;
				// case 20020 reads it later to pick the next download.
				syncPrefs
						.edit()
						.putString("lastUpdateTime",
								jsonResponse.optString("lastUpdateTime"))
						.commit();
				ArrayList<ActivityRecord> recordList = new ArrayList<ActivityRecord>();
				for (int i = 0; i < recordArray.length(); i++) {
					JSONObject json_record = recordArray.optJSONObject(i);
					// Each record starts from whatever the local store returns for the id, and the
					// fields below are then overwritten from the JSON.
					ActivityRecord record = RunUtils.deviceManager.getActivityById(
							json_record.optInt("id"));

					record.setId(json_record.optInt("id"));
					record.setTitle(json_record.optString("title"));
					record.setTimezone(json_record.optString("timezone"));
					record.setStartTime(json_record.optString("startTime"));

					MemberProfile memberProfile = new MemberProfile();
					JSONObject jsonMemberProfile = json_record.optJSONObject("ownerProfile");
					// The ownerProfile object and its nested goose object must be present, since
					// optJSONObject returns null for a missing key.
					memberProfile.setGid(jsonMemberProfile.optInt("gid"));
					memberProfile.setShowPhotoUri(jsonMemberProfile.optString("photoUrl"));
					memberProfile.setFullname(jsonMemberProfile.optJSONObject("goose").optString("fullname"));
					memberProfile.setUsername(jsonMemberProfile.optJSONObject("goose").optString("username"));
					record.setOwner(memberProfile);

					
					WorkoutRecord workoutRecord = new WorkoutRecord();
					JSONObject jsonWorkoutRecord = json_record.optJSONObject("stats");
					workoutRecord.setRecordId(jsonWorkoutRecord.optInt("id"));
					workoutRecord.setDuration(jsonWorkoutRecord.optInt("duration"));
					// For a missing stat, optDouble yields NaN and optInt yields 0, and these
					// defaults are stored as they are.
					workoutRecord.setDistance((float) jsonWorkoutRecord.optDouble("distance"));
					workoutRecord.setAvgHeartbeats((float) jsonWorkoutRecord.optDouble("avgHeartbeats"));
					workoutRecord.setAvgPressure((float) jsonWorkoutRecord.optDouble("avgPressure"));
					workoutRecord.setAvgTemperature((float) jsonWorkoutRecord.optDouble("avgTemperature"));
					workoutRecord.setCalories(jsonWorkoutRecord.optInt("calories"));
					workoutRecord.setSteps(jsonWorkoutRecord.optInt("steps"));
					// totalClimb is read as an int before the cast, so a fractional value is
					// truncated; for example, 12.7 becomes 12.0.
					workoutRecord.setTotalClimb((float) jsonWorkoutRecord.optInt("totalClimb"));

					SwimStats swimStats = new SwimStats();
					// A SwimStats object is attached to every record; without swimStats in the
					// reply, it keeps its default values.
					if (jsonWorkoutRecord.optJSONObject("swimStats") != null) {
						swimStats.setSwimStroke(jsonWorkoutRecord.optJSONObject("swimStats").optInt("swimStroke"));
						swimStats.setStrokeCount(jsonWorkoutRecord.optJSONObject("swimStats").optInt("strokeCount"));
						swimStats.setAvgStrokeRate(jsonWorkoutRecord.optJSONObject("swimStats").optInt("avgStrokeRate"));
						swimStats.setMaxStrokeRate(jsonWorkoutRecord.optJSONObject("swimStats").optInt("maxStrokeRate"));
						swimStats.setAvgStrokeCount(jsonWorkoutRecord.optJSONObject("swimStats").optInt("avgStrokeCount"));
						swimStats.setAvgSwolf(jsonWorkoutRecord.optJSONObject("swimStats").optInt("avgSwolf"));
					}
					workoutRecord.setSwimStats(swimStats);
					record.setStats(workoutRecord);
					
					
					record.setStaticMapUrl(json_record.optString("staticMapUrl"));
					record.setVisibility(json_record.optInt("visibility"));
					record.setTypeId(json_record.optInt("typeID"));
					record.setActionUrl(json_record.optString("actionUrl"));
					record.setSourceName(json_record.optString("sourceName"));
					// Every record from this full list is marked as synced and new.
					record.setSynced(true);
					record.setNew(true);
					record.setUpdateTime(json_record.optString("updateTime"));
					
					recordList.add(record);
				}
				// The whole batch is saved in one call after the loop, so a parse error partway
				// through leaves nothing saved from this reply.
				RunUtils.deviceManager.saveActivities(recordList);

				// After saving, the next request passes the current instant as both date bounds.
				Date now = new Date();
				GlobalState.userInfo.fetchRecordsByDate(
						RunUtils.getAccountGid(this.service), now, now);
				break;

			case 20020:
				// The stored statistics are read first only so their primary key can be reused
				// below.
				OwnerRecord owner = RunUtils.deviceManager.getPersonalActivityStatistics();
				// Here the reply is a JSONArray of report items: the item named total holds the
				// summaries, and every other item is a dated report.
				JSONArray reportArray = (JSONArray) message.obj;
				ArrayList<ReportRecord> activityReports = new ArrayList<ReportRecord>();
				for (int i = 0; i < reportArray.length(); i++) {
					if (!reportArray.optJSONObject(i).optString("item")
							.equalsIgnoreCase("total")) {
						ReportRecord reportRecord = new ReportRecord();
						// getAccountGid gives a string that parseInt converts; a non-numeric gid
						// throws NumberFormatException.
						reportRecord.setGid(Integer.parseInt(RunUtils
								.getAccountGid(this.service)));
						// The item name itself is parsed as the report's date.
						reportRecord.setTimestamp(RunUtils
								.parseDate(reportArray.optJSONObject(i)
										.optString("item")));
						ActivityTotals totals = new ActivityTotals();
						JSONObject reportReport = reportArray
								.optJSONObject(i).optJSONObject("report");
						totals.setClimbing(RunUtils.parseActivityStats(reportReport,
								"climbing"));
						totals.setOthers(RunUtils.parseActivityStats(reportReport,
								"others"));
						totals.setRunning(RunUtils.parseActivityStats(reportReport,
								"running"));
						totals.setHiking(RunUtils.parseActivityStats(reportReport,
								"hiking"));
						totals.setSwimming(RunUtils.parseActivityStats(reportReport,
								"swimming"));
						totals.setCycling(RunUtils.parseActivityStats(reportReport,
								"cycling"));
						totals.setTriathlon(RunUtils.parseActivityStats(reportReport,
								"triathlon"));
						reportRecord.setReport(totals);
						activityReports.add(reportRecord);
					}
				}

				OwnerRecord ownerRecord = new OwnerRecord();
				ownerRecord.setOwnerGid(RunUtils
						.getAccountGid(this.service));
				// A non-zero key from the stored record is carried over; otherwise the new record
				// keeps its default key.
				if (owner.getPrimaryKey() != 0L) {
					ownerRecord.setPrimaryKey(owner.getPrimaryKey());
				}

				JSONObject summaries = null;
				// Only the first item named total, compared ignoring case, is used.
				for (int i = 0; i < reportArray.length(); i++) {
					if (reportArray.optJSONObject(i).optString("item")
							.equalsIgnoreCase("total")) {
						summaries = reportArray.optJSONObject(i);
						break;
					}
				}
				
				// Without a total item, thisMonth is left unset, and the record is saved without
				// summaries.
				if (summaries != null) {
					SportSummaries sportSummaries = new SportSummaries();
					JSONObject tmpReport = summaries.optJSONObject("report");
					sportSummaries.setClimbing(RunUtils.parseSummaryBasic(tmpReport,
							"climbing"));
					sportSummaries.setOthers(RunUtils.parseSummaryBasic(tmpReport,
							"others"));
					sportSummaries.setRunning(RunUtils.parseSummaryBasic(tmpReport,
							"running"));
					sportSummaries.setHiking(RunUtils.parseSummaryBasic(tmpReport,
							"hiking"));
					sportSummaries.setSwimming(RunUtils.parseSummaryBasic(tmpReport,
							"swimming"));
					sportSummaries.setCycling(RunUtils.parseSummaryBasic(tmpReport,
							"cycling"));
					sportSummaries.setTriathlon(RunUtils.parseSummaryBasic(tmpReport,
							"triathlon"));
					sportSummaries.setTraffic(RunUtils.parseSummaryBasic(tmpReport,
							"traffic"));
					ownerRecord.setThisMonth(sportSummaries);
				}
				RunUtils.deviceManager.savePersonalActivityStatistics(ownerRecord);

				SharedPreferences syncPrefs_ok = this.service
						.getSharedPreferences("Cloud_API",
								Context.MODE_MULTI_PROCESS);
				// The time written by cases 20006 and 20026 picks the request: with none stored
				// yet, fetchRecordPage is called with 0 and 100; otherwise only updates since that
				// time are fetched.
				String last_update = syncPrefs_ok.getString("lastUpdateTime", "");
				if (last_update.length() == 0) {
					GlobalState.userInfo.fetchRecordPage(RunUtils
							.getAccountGid(this.service), 0,
							100);
				} else {
					GlobalState.userInfo.fetchUpdatesSince(RunUtils
							.getAccountGid(this.service), last_update);
				}
				break;

			case 20021:
				// Step records from the start of today up to now are deleted before the reply's
				// records are saved, so today's data is replaced by the reply.
				Date tobetime = RunUtils.startOfDay(new Date());
				Date nowtime = new Date();
				RunUtils.deviceManager.deleteStepRecordsBetween(tobetime.getTime(), nowtime.getTime());
				JSONObject recordObject = (JSONObject) message.obj;
				ArrayList<ActivityRecord2> sync_records = new ArrayList<ActivityRecord2>();
				JSONArray sync_records_array = recordObject.optJSONArray("returnData");
				for (int i = 0; i < sync_records_array.length(); i++) {
					// Only entries whose memberID equals "1", ignoring case, are kept.
					if (sync_records_array.optJSONObject(i).optString("memberID")
							.equalsIgnoreCase("1")) {
						ActivityRecord2 tmp_record = new ActivityRecord2();
						// These fields are strings parsed with Integer.parseInt, so an empty or
						// non-numeric value throws NumberFormatException and stops the loop before
						// anything is saved.
						tmp_record.setSteps(Integer.parseInt(sync_records_array.optJSONObject(i).optString("steps")));
						tmp_record.setCalories(Integer.parseInt(sync_records_array.optJSONObject(i).optString("calories")));
						tmp_record.setDistance(Integer.parseInt(sync_records_array.optJSONObject(i).optString("distance")));
						tmp_record.setGroupId(Integer.parseInt(sync_records_array.optJSONObject(i).optString("gid")));
						tmp_record.setRecordTime(RunUtils.parseDateTime(sync_records_array.optJSONObject(i).optString("timestamp")));
						sync_records.add(tmp_record);
					}
				}
				RunUtils.deviceManager.saveStepRecords(sync_records);
				// finishEpo is called only after the step records are saved.
				this.service.finishEpo();
				break;
				
			case 20026:
				// Reply with records changed since the stored time; like case 20006, it commits
				// the new lastUpdateTime first and rebuilds each record from the JSON.
				JSONObject jsonUpdatesObject = (JSONObject) message.obj;
				JSONArray recordUpdatesArray = jsonUpdatesObject.optJSONArray("list");
				SharedPreferences syncPrefs_updates = this.service
						.getSharedPreferences("Cloud_API",
								Context.MODE_MULTI_PROCESS);
				syncPrefs_updates
						.edit()
						.putString("lastUpdateTime",
								jsonUpdatesObject.optString("lastUpdateTime"))
						.commit();
				// The latest stored activity date is read once, before the batch is saved, so
				// every record is compared against the store as it was before this reply.
				String dbLastUpdartTime_updates = RunUtils.deviceManager
						.getLatestActivityDate();
				ArrayList<ActivityRecord> recordList_updates = new ArrayList<ActivityRecord>();
				for (int i = 0; i < recordUpdatesArray.length(); i++) {
					JSONObject json_record_updates = recordUpdatesArray.optJSONObject(i);
					ActivityRecord record_updates = RunUtils.deviceManager
							.getActivityById(json_record_updates.optInt("id"));
					// Each updated record has any deleted flag cleared.
					record_updates.setDeleted(false);
					record_updates.setId(json_record_updates.optInt("id"));
					record_updates.setTitle(json_record_updates.optString("title"));
					record_updates.setTimezone(json_record_updates.optString("timezone"));
					record_updates.setStartTime(json_record_updates.optString("startTime"));
					
					MemberProfile memberProfile = new MemberProfile();
					JSONObject jsonMemberProfile = json_record_updates.optJSONObject("ownerProfile");
					memberProfile.setGid(jsonMemberProfile.optInt("gid"));
					memberProfile.setShowPhotoUri(jsonMemberProfile.optString("photoUrl"));
					memberProfile.setFullname(jsonMemberProfile.optJSONObject("goose").optString("fullname"));
					memberProfile.setUsername(jsonMemberProfile.optJSONObject("goose").optString("username"));
					record_updates.setOwner(memberProfile);
					
					WorkoutRecord workoutRecord = new WorkoutRecord();
					JSONObject jsonWorkoutRecord = json_record_updates.optJSONObject("stats");
					workoutRecord.setRecordId(jsonWorkoutRecord.optInt("id"));
					workoutRecord.setDuration(jsonWorkoutRecord.optInt("duration"));
					workoutRecord.setDistance((float) jsonWorkoutRecord.optDouble("distance"));
					workoutRecord.setAvgHeartbeats((float) jsonWorkoutRecord.optDouble("avgHeartbeats"));
					workoutRecord.setAvgPressure((float) jsonWorkoutRecord.optDouble("avgPressure"));
					workoutRecord.setAvgTemperature((float) jsonWorkoutRecord.optDouble("avgTemperature"));
					workoutRecord.setCalories(jsonWorkoutRecord.optInt("calories"));
					workoutRecord.setSteps(jsonWorkoutRecord.optInt("steps"));
					workoutRecord.setTotalClimb((float) jsonWorkoutRecord.optInt("totalClimb"));

					SwimStats swimStats = new SwimStats();
					if (jsonWorkoutRecord.optJSONObject("swimStats") != null) {
						swimStats.setSwimStroke(jsonWorkoutRecord.optJSONObject("swimStats").optInt("swimStroke"));
						swimStats.setStrokeCount(jsonWorkoutRecord.optJSONObject("swimStats").optInt("strokeCount"));
						swimStats.setAvgStrokeRate(jsonWorkoutRecord.optJSONObject("swimStats").optInt("avgStrokeRate"));
						swimStats.setMaxStrokeRate(jsonWorkoutRecord.optJSONObject("swimStats").optInt("maxStrokeRate"));
						swimStats.setAvgStrokeCount(jsonWorkoutRecord.optJSONObject("swimStats").optInt("avgStrokeCount"));
						swimStats.setAvgSwolf(jsonWorkoutRecord.optJSONObject("swimStats").optInt("avgSwolf"));
					}
					workoutRecord.setSwimStats(swimStats);
					record_updates.setStats(workoutRecord);
					
					
					record_updates.setStaticMapUrl(json_record_updates.optString("staticMapUrl"));
					record_updates.setVisibility(json_record_updates.optInt("visibility"));
					record_updates.setTypeId(json_record_updates.optInt("typeID"));
					record_updates.setActionUrl(json_record_updates.optString("actionUrl"));
					record_updates.setSourceName(json_record_updates.optString("sourceName"));
					record_updates.setSynced(true);
					// The comparison is on strings, so it is a time order only if both values use
					// the same sortable format; a record that starts after the stored time is
					// marked as changed.
					if (dbLastUpdartTime_updates
                            .compareTo(record_updates.getStartTime()) <= -1) {
						record_updates.setNew(true);
					} else {
						record_updates.setNew(false);
					}
					record_updates.setUpdateTime(json_record_updates.optString("updateTime"));
					recordList_updates.add(record_updates);
				}
				// The updated records are saved together, after the new-flag decision for each
				// one.
				RunUtils.deviceManager.saveActivities(recordList_updates);
				// As in case 20006, the next request passes the current instant as both date
				// bounds.
				Date now_updates = new Date();
				GlobalState.userInfo.fetchRecordsByDate(
						RunUtils.getAccountGid(this.service), now_updates, now_updates);
				break;

			default:
				// Unhandled responses are only treated as errors while the sync is not finishing.
				if (this.service.syncState != RunSyncServiceFor820i.SyncState.MarkRunActivity
						&& this.service.syncState != RunSyncServiceFor820i.SyncState.StopActivityTransmission
						&& this.service.syncState != RunSyncServiceFor820i.SyncState.End) {
					this.service.handleCloudError();
				}
				break;
			}
		}
	}
}
