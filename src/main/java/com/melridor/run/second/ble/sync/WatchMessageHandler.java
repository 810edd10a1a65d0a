/*
 * Dispatches cloud API results for the CareWatch sync service, using message.what as the result
 * type and arg1 as the status. A status of 10002 or 10003 ends handling with a cloud error before
 * any dispatch. The report result (20020) saves statistics and then requests activity records: the
 * first page when no lastUpdateTime is stored, otherwise the updates since that time. The activity
 * list results (20006, 20026) save the records and the new lastUpdateTime, then request today's
 * records. 20021 replaces today's local step records, while the goal results (20019, 20022) and
 * the upload result (20005) tell the service to move on.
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
import com.melridor.run.second.data.StepGoalRecord;
import com.melridor.run.second.ui.data.ActivityTotals;
import com.melridor.run.second.ui.data.SportSummaries;
import com.melridor.run.second.ui.data.SwimStats;
import com.melridor.run.second.ui.data.WorkoutRecord;
import com.melridor.run.second.util.GlobalState;
import com.melridor.run.second.util.RunUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class WatchMessageHandler extends Handler {
	/**
	 * The sync service whose state, counters, preferences and next-step methods every branch uses.
	 */
	final RunSyncServiceForCareWatch service;

	/**
	 * Built with the no-argument Handler constructor, so messages are handled on the looper of the
	 * thread that creates it.
	 */
	WatchMessageHandler(RunSyncServiceForCareWatch runSyncServiceForCareWatch) {
		service = runSyncServiceForCareWatch;
	}

	@Override
	public void handleMessage(Message message) {
		// These two statuses end handling with a cloud error whatever the message type, so no case
		// below ever sees them.
		if (message.arg1 == 10002) {
			service.onCloudError();
			return;
		} else if (message.arg1 == 10003) {
			service.onCloudError();
			return;
		}

		switch (message.what) {
		// Upload result. Only status 10001 or 10004 counts as handled; any other status is a cloud
		// error.
		case 20005:
			if (message.arg1 != 10001 && message.arg1 != 10004) {
				service.onCloudError();
				return;
			}
			if (message.arg1 == 10001) {
				JSONObject rawObject = (JSONObject) message.obj;
				// optInt gives 0 when id is missing, so a record is added to broadcastItems only
				// when it has a real nonzero id.
				if (rawObject != null && rawObject.optInt("id") != 0) service.broadcastItems.put(rawObject.optInt("id"));
			}
			// The upload count rises for both accepted statuses, before the service inspects the
			// result.
			++service.uploadedCount;
			service.onUploadResult(message);
			break;
		// First page of cloud activities, merged into the local records.
		case 20006: {
			JSONObject list = (JSONObject) message.obj;
			// This code expects obj to be a JSONObject that holds a list array, because the loop
			// reads its length directly.
			JSONArray list2 = list.optJSONArray("list");

			SharedPreferences ref = service.getSharedPreferences("Cloud_API", Context.MODE_MULTI_PROCESS);
			String lastUpdateTime = list.optString("lastUpdateTime");
			// The new lastUpdateTime is committed synchronously. If the response lacks the field,
			// optString stores an empty string, and the report handler then asks for the first
			// page again.
			ref.edit().putString("lastUpdateTime", lastUpdateTime).commit();

			ArrayList<ActivityRecord> bulk = new ArrayList<ActivityRecord>();
			for (int i = 0; i < list2.length(); ++i) {
				JSONObject activityData = list2.optJSONObject(i);
				// Reuses whatever the device manager returns for this id and overwrites its fields
				// from the server copy.
				ActivityRecord activityRecord = RunUtils.deviceManager.getActivityById(activityData.optInt("id"));
				activityRecord.setId(activityData.optInt("id"));
				activityRecord.setTitle(activityData.optString("title"));
				activityRecord.setTimezone(activityData.optString("timezone"));
				activityRecord.setStartTime(activityData.optString("startTime"));
				MemberProfile owner = new MemberProfile();
				// This code expects ownerProfile and its nested goose object; optJSONObject
				// returns null for either one if it is absent.
				JSONObject profileTable = activityData.optJSONObject("ownerProfile");
				owner.setGid(profileTable.optInt("gid"));
				owner.setShowPhotoUri(profileTable.optString("photoUrl"));
				owner.setFullname(profileTable.optJSONObject("goose").optString("fullname"));
				owner.setUsername(profileTable.optJSONObject("goose").optString("username"));
				activityRecord.setOwner(owner);
				WorkoutRecord workoutData = new WorkoutRecord();
				JSONObject exerciseTable = activityData.optJSONObject("stats");
				workoutData.setRecordId(exerciseTable.optInt("id"));
				workoutData.setDuration(exerciseTable.optInt("duration"));
				// Missing numbers come out as 0 from optInt and as NaN from optDouble, and NaN
				// survives the float cast.
				workoutData.setDistance((float) exerciseTable.optDouble("distance"));
				workoutData.setAvgHeartbeats((float) exerciseTable.optDouble("avgHeartbeats"));
				workoutData.setAvgPressure((float) exerciseTable.optDouble("avgPressure"));
				workoutData.setAvgTemperature((float) exerciseTable.optDouble("avgTemperature"));
				workoutData.setCalories(exerciseTable.optInt("calories"));
				workoutData.setSteps(exerciseTable.optInt("steps"));
				// totalClimb is read with optInt, so a value such as 12.7 becomes 12 before the
				// float conversion.
				workoutData.setTotalClimb((float) exerciseTable.optInt("totalClimb"));
				SwimStats swimData = new SwimStats();
				// Without swimStats the record still gets an empty SwimStats object, never null.
				if (exerciseTable.optJSONObject("swimStats") != null) {
					swimData.setSwimStroke(exerciseTable.optJSONObject("swimStats").optInt("swimStroke"));
					swimData.setStrokeCount(exerciseTable.optJSONObject("swimStats").optInt("strokeCount"));
					swimData.setAvgStrokeRate(exerciseTable.optJSONObject("swimStats").optInt("avgStrokeRate"));
					swimData.setMaxStrokeRate(exerciseTable.optJSONObject("swimStats").optInt("maxStrokeRate"));
					swimData.setAvgStrokeCount(exerciseTable.optJSONObject("swimStats").optInt("avgStrokeCount"));
					swimData.setAvgSwolf(exerciseTable.optJSONObject("swimStats").optInt("avgSwolf"));
				}
				workoutData.setSwimStats(swimData);
				activityRecord.setStats(workoutData);
				activityRecord.setStaticMapUrl(activityData.optString("staticMapUrl"));
				activityRecord.setVisibility(activityData.optInt("visibility"));
				activityRecord.setTypeId(activityData.optInt("typeID"));
				activityRecord.setActionUrl(activityData.optString("actionUrl"));
				activityRecord.setSourceName(activityData.optString("sourceName"));
				// Every record from this first-page fetch is marked both synced and new.
				activityRecord.setSynced(true);
				activityRecord.setNew(true);
				activityRecord.setUpdateTime(activityData.optString("updateTime"));

				bulk.add(activityRecord);
			}
			// The whole batch is saved at once after the loop.
			RunUtils.deviceManager.saveActivities(bulk);
			Date now = new Date();

			// The same Date is passed as start and end, which limits the request to today.
			GlobalState.userInfo.fetchRecordsByDate(RunUtils.getAccountGid(service), now, now);
			break;
		}
		case 20010:
			service.fetchNewDataFromCloud();
			break;
		// Step goal sync. After status 10001, stored goals are uploaded as inputData; with no
		// goals, the service moves straight to its next upload step.
		case 20019:
			if (message.arg1 != 10001) service.onCloudError();
			else {
				List<StepGoalRecord> stepGoals = RunUtils.deviceManager.getStepGoals();
				if (stepGoals.size() > 0) {
					JSONObject inputData = new JSONObject();

					try {
						JSONArray array = new JSONArray();
						for (int i = 0; i < stepGoals.size(); ++i) {
							JSONObject key = new JSONObject();
							key.put("gid", RunUtils.getAccountGid(service));
							// memberID is always sent as "1", which is the same member the
							// step-record handler keeps.
							key.put("memberID", "1");
							key.put("date", RunUtils.formatDate(stepGoals.get(i)
									.getRecordTime()));
							// The step goal is sent as a string, not a number.
							key.put("steps",
									String.valueOf(stepGoals.get(i).getStepGoal()));
							array.put(key);
						}
						inputData.put("inputData", array);
					} catch (Exception error) {}
					GlobalState.userInfo.submitInputData(RunUtils.getAccountGid(service), inputData);
				} else {
					service.uploadNextOrFinish();
				}
			}
			break;
		// Personal statistics report. It is an array of items, each holding a date item with a
		// per-sport report, plus one "total" item.
		case 20020: {
			OwnerRecord existRecord = RunUtils.deviceManager.getPersonalActivityStatistics();

			JSONArray returnData = (JSONArray) message.obj;
			ArrayList<ReportRecord> bulk = new ArrayList<ReportRecord>();

			// per-item reports; the "total" item is handled separately below
			for (int i = 0; i < returnData.length(); ++i) {
				if (returnData.optJSONObject(i).optString("item").equalsIgnoreCase("total")) continue;
				ReportRecord record = new ReportRecord();
				// The account gid must parse as an integer here, while the OwnerRecord below keeps
				// it as a string.
				record.setGid(Integer.parseInt(RunUtils.getAccountGid(service)));
				// For per-item entries, the item field is a date string.
				record.setTimestamp(RunUtils.parseDate(returnData.optJSONObject(i).optString("item")));
				ActivityTotals totals = new ActivityTotals();
				JSONObject jsonReport = returnData.optJSONObject(i).optJSONObject("report");
				totals.setClimbing(RunUtils.parseActivityStats(jsonReport, "climbing"));
				totals.setOthers(RunUtils.parseActivityStats(jsonReport, "others"));
				totals.setRunning(RunUtils.parseActivityStats(jsonReport, "running"));
				totals.setHiking(RunUtils.parseActivityStats(jsonReport, "hiking"));
				totals.setSwimming(RunUtils.parseActivityStats(jsonReport, "swimming"));
				totals.setCycling(RunUtils.parseActivityStats(jsonReport, "cycling"));
				totals.setTriathlon(RunUtils.parseActivityStats(jsonReport, "triathlon"));
				record.setReport(totals);

				bulk.add(record);
			}

			SportSummaries sumReportData = null;
			// A fresh OwnerRecord is saved. It carries over the stored primary key when that key
			// is nonzero, so the saved record keeps the same key.
			OwnerRecord ownerRecord = new OwnerRecord();
			ownerRecord.setOwnerGid(RunUtils.getAccountGid(service));
			if (existRecord.getPrimaryKey() != 0) {
				ownerRecord.setPrimaryKey(existRecord.getPrimaryKey());
			}

			// Only the first total item is used, because break ends the search; if there is no
			// total item, thisMonth stays unset.
			for (int i = 0; i < returnData.length(); ++i) {
				if (returnData.optJSONObject(i).optString("item").equalsIgnoreCase("total")) {
					sumReportData = new SportSummaries();
					JSONObject report = returnData.optJSONObject(i).optJSONObject("report");
					sumReportData.setClimbing(RunUtils.parseSummaryBasic(report, "climbing"));
					sumReportData.setOthers(RunUtils.parseSummaryBasic(report, "others"));
					sumReportData.setRunning(RunUtils.parseSummaryBasic(report, "running"));
					sumReportData.setHiking(RunUtils.parseSummaryBasic(report, "hiking"));
					sumReportData.setSwimming(RunUtils.parseSummaryBasic(report, "swimming"));
					sumReportData.setCycling(RunUtils.parseSummaryBasic(report, "cycling"));
					sumReportData.setTriathlon(RunUtils.parseSummaryBasic(report, "triathlon"));
					// The total summary also reads a traffic entry, which the per-item reports do
					// not read.
					sumReportData.setTraffic(RunUtils.parseSummaryBasic(report, "traffic"));

					ownerRecord.setThisMonth(sumReportData);

					break;
				}
			}

			RunUtils.deviceManager.savePersonalActivityStatistics(ownerRecord);

			// without a stored update time, start from the first page of 100 records
			SharedPreferences ref = service.getSharedPreferences("Cloud_API", Context.MODE_MULTI_PROCESS);
			String lastUpdateTime = ref.getString("lastUpdateTime", "");
			if (lastUpdateTime.length() == 0) {
				GlobalState.userInfo.fetchRecordPage(RunUtils.getAccountGid(service), 0, 100);
			} else GlobalState.userInfo.fetchUpdatesSince(RunUtils.getAccountGid(service), lastUpdateTime);
			break;
		}
		case 20021: {
			// clear today's local records, then store the retrieved step records
			Date fromDate = RunUtils.startOfDay(new Date());
			Date toDate = new Date();

			// Deletes today's local step records from midnight up to now before the server copy is
			// stored.
			RunUtils.deviceManager.deleteStepRecordsBetween(fromDate.getTime(), toDate.getTime());

			// obj is a JSONObject whose returnData array holds step records with every value given
			// as a string.
			JSONObject returnData = (JSONObject) message.obj;
			ArrayList<ActivityRecord2> bulk2 = new ArrayList<ActivityRecord2>();
			JSONArray data = returnData.optJSONArray("returnData");
			for (int i = 0; i < data.length(); ++i) {
				// Only entries whose memberID is "1" are kept, matching the memberID that the goal
				// upload sends.
				if (!data.optJSONObject(i).optString("memberID").equalsIgnoreCase("1"))
					continue;
				ActivityRecord2 tmp = new ActivityRecord2();
				// parseInt throws on an empty or fractional string; for example, a distance of
				// "12.5" aborts the whole batch before anything is saved.
				tmp.setSteps(Integer.parseInt(data.optJSONObject(i).optString("steps")));
				tmp.setCalories(Integer.parseInt(data.optJSONObject(i).optString("calories")));
				tmp.setDistance(Integer.parseInt(data.optJSONObject(i).optString("distance")));
				tmp.setGroupId(Integer.parseInt(data.optJSONObject(i).optString("gid")));
				tmp.setRecordTime(RunUtils.parseDateTime(data.optJSONObject(i).optString("timestamp")));
				bulk2.add(tmp);
			}
			RunUtils.deviceManager.saveStepRecords(bulk2);
			// Once today's steps are stored, the service decides whether syncing stops or
			// continues.
			service.stopOrContinue();
			break;
		}
		case 20022:
			if (message.arg1 == 10001) {
				// store the returned step goals as synced
				JSONObject context = (JSONObject) message.obj;
				JSONArray uploadData = context.optJSONArray("returnData");
				for (int i = 0; i < uploadData.length(); ++i) {
					StepGoalRecord temp = new StepGoalRecord();
					// The gid and steps arrive as strings and are parsed to integers.
					temp.setGroupId(Integer.parseInt(uploadData.optJSONObject(i).optString("gid")));
					temp.setStepGoal(Integer.parseInt(uploadData.optJSONObject(i).optString("steps")));
					temp.setRecordTime(RunUtils.parseDate(uploadData.optJSONObject(i).optString("date")));
					// Goals are saved one at a time, each flagged as committed.
					temp.setCommit(true);
					RunUtils.deviceManager.saveStepGoal(temp);
				}
				// The handler moves on to the next upload step only after every returned goal has
				// been saved.
				service.uploadNextOrFinish();
			} else service.onCloudError();
			break;
		// Incremental activity updates. The mapping matches 20006, except that records are
		// undeleted and marked new according to their update time.
		case 20026: {
			JSONObject list = (JSONObject) message.obj;
			JSONArray list2 = list.optJSONArray("list");

			SharedPreferences ref = service.getSharedPreferences("Cloud_API", Context.MODE_MULTI_PROCESS);
			ref.edit().putString("lastUpdateTime", list.optString("lastUpdateTime")).commit();

			// fence is read before this batch is saved, so every record is compared with the same
			// latest local date. The comparison is between strings and only orders the times
			// correctly when both use the same fixed-width format.
			final String fence = RunUtils.deviceManager.getLatestActivityDate();

			ArrayList<ActivityRecord> bulk = new ArrayList<ActivityRecord>();
			for (int i = 0; i < list2.length(); ++i) {
				JSONObject activityData = list2.optJSONObject(i);
				ActivityRecord activityRecord = RunUtils.deviceManager.getActivityById(activityData.optInt("id"));
				// A record that the server lists again is no longer treated as deleted locally.
				activityRecord.setDeleted(false);
				activityRecord.setId(activityData.optInt("id"));
				activityRecord.setTitle(activityData.optString("title"));
				activityRecord.setTimezone(activityData.optString("timezone"));
				activityRecord.setStartTime(activityData.optString("startTime"));
				MemberProfile owner = new MemberProfile();
				JSONObject profileTable = activityData.optJSONObject("ownerProfile");
				owner.setGid(profileTable.optInt("gid"));
				owner.setShowPhotoUri(profileTable.optString("photoUrl"));
				owner.setFullname(profileTable.optJSONObject("goose").optString("fullname"));
				owner.setUsername(profileTable.optJSONObject("goose").optString("username"));
				activityRecord.setOwner(owner);
				WorkoutRecord workoutData = new WorkoutRecord();
				JSONObject exerciseTable = activityData.optJSONObject("stats");
				workoutData.setRecordId(exerciseTable.optInt("id"));
				workoutData.setDuration(exerciseTable.optInt("duration"));
				workoutData.setDistance((float) exerciseTable.optDouble("distance"));
				workoutData.setAvgHeartbeats((float) exerciseTable.optDouble("avgHeartbeats"));
				workoutData.setAvgPressure((float) exerciseTable.optDouble("avgPressure"));
				workoutData.setAvgTemperature((float) exerciseTable.optDouble("avgTemperature"));
				workoutData.setCalories(exerciseTable.optInt("calories"));
				workoutData.setSteps(exerciseTable.optInt("steps"));
				workoutData.setTotalClimb((float) exerciseTable.optInt("totalClimb"));
				SwimStats swimData = new SwimStats();
				if (exerciseTable.optJSONObject("swimStats") != null) {
					swimData.setSwimStroke(exerciseTable.optJSONObject("swimStats").optInt("swimStroke"));
					swimData.setStrokeCount(exerciseTable.optJSONObject("swimStats").optInt("strokeCount"));
					swimData.setAvgStrokeRate(exerciseTable.optJSONObject("swimStats").optInt("avgStrokeRate"));
					swimData.setMaxStrokeRate(exerciseTable.optJSONObject("swimStats").optInt("maxStrokeRate"));
					swimData.setAvgStrokeCount(exerciseTable.optJSONObject("swimStats").optInt("avgStrokeCount"));
					swimData.setAvgSwolf(exerciseTable.optJSONObject("swimStats").optInt("avgSwolf"));
				}
				workoutData.setSwimStats(swimData);
				activityRecord.setStats(workoutData);
				activityRecord.setStaticMapUrl(activityData.optString("staticMapUrl"));
				activityRecord.setVisibility(activityData.optInt("visibility"));
				activityRecord.setTypeId(activityData.optInt("typeID"));
				activityRecord.setActionUrl(activityData.optString("actionUrl"));
				activityRecord.setSourceName(activityData.optString("sourceName"));
				activityRecord.setSynced(true);
				// new when the server's update time is later than the last known one
				activityRecord.setNew(fence.compareTo(activityData.optString("updateTime")) <= -1);
				activityRecord.setUpdateTime(activityData.optString("updateTime"));

				bulk.add(activityRecord);
			}
			RunUtils.deviceManager.saveActivities(bulk);
			Date now = new Date();
			GlobalState.userInfo.fetchRecordsByDate(RunUtils.getAccountGid(service), now, now);
			break;
		}
		default:
			// in these states an unhandled result is ignored, otherwise it counts as a cloud error
			if (service.state == RunSyncServiceForCareWatch.SyncState.MarkRunActivity || service.state == RunSyncServiceForCareWatch.SyncState.StopActivityTransmission || service.state == RunSyncServiceForCareWatch.SyncState.End) {
				return;
			}
			service.onCloudError();
			return;
		}
	}
}
