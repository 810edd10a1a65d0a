/*
 * Dispatches cloud-sync replies for a RunSyncServiceFor110iPlus, first by msg.arg1 and then by
 * msg.what. Activity-list replies are turned into ActivityRecord objects built on the stored
 * record with the same id, saved through RunUtils.deviceManager, and followed by a
 * GlobalState.userInfo request for records at the current time. Summary replies save owner
 * statistics and then start an activity fetch whose kind depends on the lastUpdateTime kept in the
 * "Cloud_API" shared preferences, which both activity-list cases write. Step-goal and step-record
 * cases save their data and move the service on through nextUploadStep or markRunActivities, and
 * unmatched codes report a cloud sync error unless syncState is one of three states.
 */
package com.melridor.run.second.ble.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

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

/**
 * Built with Handler's no-argument constructor, so it runs on the Looper of the thread that
 * creates it, and every case reads and writes service fields on that thread.
 */
class RunSyncHandler extends Handler {
	/**
	 * Receives every callback and holds the state this handler shares with it: nmeaJsonArray and
	 * uploadedCount are written here, and syncState is only read.
	 */
	final RunSyncServiceFor110iPlus service;

	RunSyncHandler(RunSyncServiceFor110iPlus runSyncServiceFor110iPlus) {
		this.service = runSyncServiceFor110iPlus;
	}

	@Override
	public void handleMessage(Message msg) {
		// An arg1 of 10002 or 10003 reports an error before msg.what is looked at; the switch
		// below is the body of the final else, so it runs only for other arg1 values.
		if (msg.arg1 == 10002) {
			service.onCloudSyncError();
		}else if (msg.arg1 == 10003) {
			service.onCloudSyncError();
		}else
		
		switch (msg.what) {
			case 20005:
				// Only arg1 10001 and 10004 count as results; any other value reports an error and
				// leaves uploadedCount unchanged.
				if (msg.arg1 != 10001 && msg.arg1 != 10004) {
					service.onCloudSyncError();
					break;
				}

				// remember the id of the uploaded activity
				if (msg.arg1 == 10001) {
					JSONObject result = (JSONObject) msg.obj;

					// optInt returns 0 when id is missing or not a number, so 0 is treated as no
					// id and nothing is added.
					if (result != null && result.optInt("id") != 0) {
						service.nmeaJsonArray.put(result.optInt("id"));
					}
				}

				// The count is raised for both accepted arg1 values and before onUploadResult
				// runs, so that callback sees the new value.
				service.uploadedCount = service.uploadedCount + 1;
				service.onUploadResult(msg);

				break;
			case 20006:

				JSONObject jobj = (JSONObject) msg.obj;
				// The reply must hold a list array, because its length is read without a null
				// check.
				JSONArray list = jobj.optJSONArray("list");
				// save lastUpdateTime
				SharedPreferences sp = service.getSharedPreferences("Cloud_API", Context.MODE_MULTI_PROCESS);
				// commit writes synchronously; optString stores an empty string when the reply has
				// no lastUpdateTime, and case 20020 then requests a first page instead of updates.
				sp.edit().putString("lastUpdateTime", jobj.optString("lastUpdateTime")).commit();
				
				ArrayList<ActivityRecord> data = new ArrayList<ActivityRecord>();

				ActivityRecord activityRecord;
				WorkoutRecord workoutRecord;
				SwimStats swimStats;

				for (int i = 0; i < list.length(); i++) {
					JSONObject object = list.optJSONObject(i);

					// The stored record for this id is reused, so fields not set below keep their
					// saved values; getActivityById must return a record even for an id not yet
					// stored.
					activityRecord = RunUtils.deviceManager.getActivityById(object.optInt("id"));
					activityRecord.setId(object.optInt("id"));
					activityRecord.setTitle(object.optString("title"));
					activityRecord.setTimezone(object.optString("timezone"));
					activityRecord.setStartTime(object.optString("startTime"));

					MemberProfile memeberProfile = new MemberProfile();

					JSONObject ownerProfile = object.optJSONObject("ownerProfile");

					// ownerProfile and its nested goose object must both be present, since their
					// fields are read without null checks.
					memeberProfile.setGid(ownerProfile.optInt("gid"));
					memeberProfile.setShowPhotoUri(ownerProfile.optString("photoUrl"));
					memeberProfile.setFullname(ownerProfile.optJSONObject("goose").optString("fullname"));
					memeberProfile.setUsername(ownerProfile.optJSONObject("goose").optString("username"));

					activityRecord.setOwner(memeberProfile);

					workoutRecord = new WorkoutRecord();

					JSONObject stats = object.optJSONObject("stats");

					workoutRecord.setRecordId(stats.optInt("id"));
					workoutRecord.setDuration(stats.optInt("duration"));
					// optDouble gives NaN for a missing key and the float cast keeps NaN, while
					// optInt gives 0.
					workoutRecord.setDistance((float) stats.optDouble("distance"));
					workoutRecord.setAvgHeartbeats((float) stats.optDouble("avgHeartbeats"));
					workoutRecord.setAvgPressure((float) stats.optDouble("avgPressure"));
					workoutRecord.setAvgTemperature((float) stats.optDouble("avgTemperature"));
					workoutRecord.setCalories(stats.optInt("calories"));
					workoutRecord.setSteps(stats.optInt("steps"));
					// totalClimb is read with optInt, so a fraction is dropped before the float
					// cast; a value of 12.7 is stored as 12.0.
					workoutRecord.setTotalClimb((float) stats.optInt("totalClimb"));

					// A SwimStats object is attached even when the reply has no swimStats, leaving
					// its fields at their defaults.
					swimStats = new SwimStats();

					if (stats.optJSONObject("swimStats") != null) {
						swimStats.setSwimStroke(stats.optJSONObject("swimStats").optInt("swimStroke"));
						swimStats.setStrokeCount(stats.optJSONObject("swimStats").optInt("strokeCount"));
						swimStats.setAvgStrokeRate(stats.optJSONObject("swimStats").optInt("avgStrokeRate"));
						swimStats.setMaxStrokeRate(stats.optJSONObject("swimStats").optInt("maxStrokeRate"));
						swimStats.setAvgStrokeCount(stats.optJSONObject("swimStats").optInt("avgStrokeCount"));
						swimStats.setAvgSwolf(stats.optJSONObject("swimStats").optInt("avgSwolf"));
					}

					workoutRecord.setSwimStats(swimStats);

					activityRecord.setStats(workoutRecord);
					activityRecord.setStaticMapUrl(object.optString("staticMapUrl"));
					activityRecord.setVisibility(object.optInt("visibility"));
					activityRecord.setTypeId(object.optInt("typeID"));
					activityRecord.setActionUrl(object.optString("actionUrl"));
					activityRecord.setSourceName(object.optString("sourceName"));
					activityRecord.setSynced(true);
					// Every record from this reply is marked both synced and new, unlike case
					// 20026, which decides the new flag per record.
					activityRecord.setNew(true);
					activityRecord.setUpdateTime(object.optString("updateTime"));

					data.add(activityRecord);
				}

				// All records of the reply are saved together after the loop.
				RunUtils.deviceManager.saveActivities(data);

				Date date = new Date();

				// The current time is passed as both bounds of the request.
				GlobalState.userInfo.fetchRecordsByDate(RunUtils.getAccountGid(service),
						date, date);

				break;
			// Maps each entry the same way as 20006, but clears the deleted flag and sets the new
			// flag by comparing update times.
			case 20026:
				jobj = (JSONObject) msg.obj;
				list = jobj.optJSONArray("list");
				// save lastUpdateTime
				sp = service.getSharedPreferences("Cloud_API", Context.MODE_MULTI_PROCESS);
				sp.edit().putString("lastUpdateTime", jobj.optString("lastUpdateTime")).commit();

				// Read once before the loop, so every record is compared with the newest date
				// stored before this reply is saved.
				String lastUpdateTime = RunUtils.deviceManager.getLatestActivityDate();

				data = new ArrayList<ActivityRecord>();

				for (int i = 0; i < list.length(); i++) {
					JSONObject object = list.optJSONObject(i);

					activityRecord = RunUtils.deviceManager.getActivityById(object.optInt("id"));

					activityRecord.setDeleted(false);
					
					activityRecord.setId(object.optInt("id"));
					activityRecord.setTitle(object.optString("title"));
					activityRecord.setTimezone(object.optString("timezone"));
					activityRecord.setStartTime(object.optString("startTime"));

					MemberProfile memeberProfile = new MemberProfile();

					JSONObject ownerProfile = object.optJSONObject("ownerProfile");

					memeberProfile.setGid(ownerProfile.optInt("gid"));
					memeberProfile.setShowPhotoUri(ownerProfile.optString("photoUrl"));
					memeberProfile.setFullname(ownerProfile.optJSONObject("goose").optString("fullname"));
					memeberProfile.setUsername(ownerProfile.optJSONObject("goose").optString("username"));

					activityRecord.setOwner(memeberProfile);

					workoutRecord = new WorkoutRecord();

					JSONObject stats = object.optJSONObject("stats");

					workoutRecord.setRecordId(stats.optInt("id"));
					workoutRecord.setDuration(stats.optInt("duration"));
					workoutRecord.setDistance((float) stats.optDouble("distance"));
					workoutRecord.setAvgHeartbeats((float) stats.optDouble("avgHeartbeats"));
					workoutRecord.setAvgPressure((float) stats.optDouble("avgPressure"));
					workoutRecord.setAvgTemperature((float) stats.optDouble("avgTemperature"));
					workoutRecord.setCalories(stats.optInt("calories"));
					workoutRecord.setSteps(stats.optInt("steps"));
					workoutRecord.setTotalClimb((float) stats.optInt("totalClimb"));

					swimStats = new SwimStats();

					if (stats.optJSONObject("swimStats") != null) {
						swimStats.setSwimStroke(stats.optJSONObject("swimStats").optInt("swimStroke"));
						swimStats.setStrokeCount(stats.optJSONObject("swimStats").optInt("strokeCount"));
						swimStats.setAvgStrokeRate(stats.optJSONObject("swimStats").optInt("avgStrokeRate"));
						swimStats.setMaxStrokeRate(stats.optJSONObject("swimStats").optInt("maxStrokeRate"));
						swimStats.setAvgStrokeCount(stats.optJSONObject("swimStats").optInt("avgStrokeCount"));
						swimStats.setAvgSwolf(stats.optJSONObject("swimStats").optInt("avgSwolf"));
					}

					workoutRecord.setSwimStats(swimStats);

					activityRecord.setStats(workoutRecord);
					activityRecord.setStaticMapUrl(object.optString("staticMapUrl"));
					activityRecord.setVisibility(object.optInt("visibility"));
					activityRecord.setTypeId(object.optInt("typeID"));
					activityRecord.setActionUrl(object.optString("actionUrl"));
					activityRecord.setSourceName(object.optString("sourceName"));
					activityRecord.setSynced(true);

					// Compares strings, so the order holds only if both values share one format; a
					// result of 0 or more, such as for equal strings, marks the record not new.
					// The record still holds its stored updateTime here.
					if (lastUpdateTime.compareTo(activityRecord.getUpdateTime()) > -1) {
						activityRecord.setNew(false);
					} else {
						activityRecord.setNew(true);
					}

					// Set only after the comparison above, which must see the previous value.
					activityRecord.setUpdateTime(object.optString("updateTime"));

					data.add(activityRecord);
				}

				RunUtils.deviceManager.saveActivities(data);

				date = new Date();

				GlobalState.userInfo.fetchRecordsByDate(RunUtils.getAccountGid(service),
						date, date);

				break;
			case 20020:
				// Read before saving so the stored primary key can be copied into the replacement
				// record.
				OwnerRecord storedOwnerRecord = RunUtils.deviceManager.getPersonalActivityStatistics();
				// Here obj is a JSONArray of summaries, each with an item string and a report
				// object.
				JSONArray summaries = (JSONArray) msg.obj;
				JSONObject summary;
				JSONObject report;

				ArrayList<ReportRecord> monthlyReport = new ArrayList<ReportRecord>();
				ReportRecord reportRecord;
				ActivityTotals activityTotal;

				for (int i = 0; i < summaries.length(); i++) {
					summary = summaries.optJSONObject(i);

					// Every item other than "total", compared ignoring case, is parsed as a date
					// for a ReportRecord timestamp.
					if (!summary.optString("item").equalsIgnoreCase("total")) {
						reportRecord = new ReportRecord();
						// Integer.parseInt throws NumberFormatException if the account gid is not
						// a decimal int.
						reportRecord.setGid(Integer.parseInt(RunUtils.getAccountGid(service)));
						reportRecord.setTimestamp(RunUtils.parseDate(summary.optString("item")));

						activityTotal = new ActivityTotals();

						report = summary.optJSONObject("report");

						activityTotal.setClimbing(RunUtils.parseActivityStats(report, "climbing"));
						activityTotal.setOthers(RunUtils.parseActivityStats(report, "others"));
						activityTotal.setRunning(RunUtils.parseActivityStats(report, "running"));
						activityTotal.setHiking(RunUtils.parseActivityStats(report, "hiking"));
						activityTotal.setSwimming(RunUtils.parseActivityStats(report, "swimming"));
						activityTotal.setCycling(RunUtils.parseActivityStats(report, "cycling"));
						activityTotal.setTriathlon(RunUtils.parseActivityStats(report, "triathlon"));

						reportRecord.setReport(activityTotal);
						monthlyReport.add(reportRecord);
					}
				}

				OwnerRecord ownerRecord = new OwnerRecord();
				ownerRecord.setOwnerGid(RunUtils.getAccountGid(service));

				// keep the primary key of the stored record
				if(storedOwnerRecord.getPrimaryKey() != 0){
					ownerRecord.setPrimaryKey(storedOwnerRecord.getPrimaryKey());
				}
				
				// find the "total" summary
				JSONObject totalSummary = null;

				// Only the first item named "total", ignoring case, is used; without one,
				// thisMonth is never set.
				for (int i = 0; i < summaries.length(); i++) {
					if (summaries.optJSONObject(i).optString("item")
							.equalsIgnoreCase("total")) {
						totalSummary = summaries.optJSONObject(i);
						break;
					}
				}

				if (totalSummary != null) {
					SportSummaries totalThisMonth = new SportSummaries();

					report = totalSummary.optJSONObject("report");

					totalThisMonth.setClimbing(RunUtils.parseSummaryBasic(report, "climbing"));
					totalThisMonth.setOthers(RunUtils.parseSummaryBasic(report, "others"));
					totalThisMonth.setRunning(RunUtils.parseSummaryBasic(report, "running"));
					totalThisMonth.setHiking(RunUtils.parseSummaryBasic(report, "hiking"));
					totalThisMonth.setSwimming(RunUtils.parseSummaryBasic(report, "swimming"));
					totalThisMonth.setCycling(RunUtils.parseSummaryBasic(report, "cycling"));
					totalThisMonth.setTriathlon(RunUtils.parseSummaryBasic(report, "triathlon"));
					// traffic is parsed only for the total, not for the per-item reports.
					totalThisMonth.setTraffic(RunUtils.parseSummaryBasic(report, "traffic"));

					ownerRecord.setThisMonth(totalThisMonth);
				}

				RunUtils.deviceManager.savePersonalActivityStatistics(ownerRecord);
				
				// fetch activities
				sp = service.getSharedPreferences("Cloud_API", Context.MODE_MULTI_PROCESS);
				// Reads the value written by an earlier 20006 or 20026 reply; when it is empty or
				// was never stored, fetchRecordPage is called with 0 and 100, otherwise only
				// updates since that time are requested.
				lastUpdateTime = sp.getString("lastUpdateTime", "");
				
				if(lastUpdateTime.length() == 0){
					GlobalState.userInfo.fetchRecordPage(RunUtils.getAccountGid(service), 0, 100);
				}else{
					GlobalState.userInfo.fetchUpdatesSince(RunUtils.getAccountGid(service), lastUpdateTime);
				}

				break;
			case 20019:
				// Commit step data
				if (msg.arg1 == 10001) {
					// With no uncommitted step goals, no request is sent and the service goes
					// straight to its next upload step.
					List<StepGoalRecord> stepGoalRecords = RunUtils.deviceManager.getUncommittedStepGoals();
										
					if(stepGoalRecords.size() > 0){
						JSONObject inputData = new JSONObject();
						
						try {
							JSONArray array = new JSONArray();
							
							for(int i = 0; i < stepGoalRecords.size(); i++){
								JSONObject object = new JSONObject();
								object.put("gid", RunUtils.getAccountGid(service));
								// memberID is always "1", the same value case 20021 filters reply
								// entries on.
								object.put("memberID", "1");
								object.put("date", RunUtils.formatDate(stepGoalRecords.get(i).getRecordTime()));
								// steps is sent as a string, and case 20022 parses it back with
								// Integer.parseInt.
								object.put("steps", String.valueOf(stepGoalRecords.get(i).getStepGoal()));
								
								array.put(object);
							}
							
							inputData.put("inputData", array);
						} catch (Exception e) {
						}
						
						GlobalState.userInfo.submitInputData(RunUtils.getAccountGid(service), inputData);
					}else{
						service.nextUploadStep();
					}
				} else {
					service.onCloudSyncError();
				}
				break;
			case 20022:
				// Any arg1 other than 10001 reports an error and saves nothing.
				if (msg.arg1 == 10001) {
					JSONObject object = (JSONObject) msg.obj;
					JSONArray returnData = object.optJSONArray("returnData");
					
					for(int i = 0; i < returnData.length(); i++){
						StepGoalRecord stepGoalRecord = new StepGoalRecord();
						
						// gid and steps arrive as strings; Integer.parseInt throws on text that is
						// not a decimal int.
						stepGoalRecord.setGroupId(Integer.parseInt(returnData.optJSONObject(i).optString("gid")));
						stepGoalRecord.setStepGoal(Integer.parseInt(returnData.optJSONObject(i).optString("steps")));
						stepGoalRecord.setRecordTime(RunUtils.parseDate(returnData.optJSONObject(i).optString("date")));
						// Each returned entry is saved as a committed step goal.
						stepGoalRecord.setCommit(true);
						
						RunUtils.deviceManager.saveStepGoal(stepGoalRecord);
					}
					
					// The service moves on only after every returned entry has been saved.
					service.nextUploadStep();
				} else {
					service.onCloudSyncError();
				}
				break;
			case 20021:
				// Stored step records from the start of today up to now are deleted before the
				// reply's records are saved, so none of the earlier ones in that span remain.
				Date today = RunUtils.startOfDay(new Date());
				Date now = new Date();
				RunUtils.deviceManager.deleteStepRecordsBetween(today.getTime(), now.getTime());

				JSONObject object = (JSONObject) msg.obj;
				ArrayList<ActivityRecord2> activityRecords = new ArrayList<ActivityRecord2>();
				JSONArray returnData = object.optJSONArray("returnData");
				
				for(int i = 0; i < returnData.length(); i++){
					// Only entries whose memberID is "1", ignoring case, are kept; others are
					// skipped.
					if(returnData.optJSONObject(i).optString("memberID").equalsIgnoreCase("1")){
						ActivityRecord2 activityRecord2 = new ActivityRecord2();
						activityRecord2.setSteps(Integer.parseInt(returnData.optJSONObject(i).optString("steps")));
						activityRecord2.setCalories(Integer.parseInt(returnData.optJSONObject(i).optString("calories")));
						activityRecord2.setDistance(Integer.parseInt(returnData.optJSONObject(i).optString("distance")));
						activityRecord2.setGroupId(Integer.parseInt(returnData.optJSONObject(i).optString("gid")));
						// timestamp goes through parseDateTime, while step-goal dates use
						// parseDate.
						activityRecord2.setRecordTime(RunUtils.parseDateTime(returnData.optJSONObject(i).optString("timestamp")));
						
						activityRecords.add(activityRecord2);
					}
				}
									
				RunUtils.deviceManager.saveStepRecords(activityRecords);
				
				// Runs after the save even when no entry matched, since nothing here checks the
				// list size.
				service.markRunActivities();
				break;
			case 20010:
				service.fetchNewDataFromCloud();
				
				break;
			default:
				// Any other what reports an error unless syncState is MarkRunActivity,
				// StopActivityTransmission or End; in those three states the message is ignored.
				if(service.syncState != RunSyncServiceFor110iPlus.SyncState.MarkRunActivity){
					if(service.syncState != RunSyncServiceFor110iPlus.SyncState.StopActivityTransmission){
						if(service.syncState != RunSyncServiceFor110iPlus.SyncState.End){
							service.onCloudSyncError();
						}
					}
				}
				break;
		}
	}
}
