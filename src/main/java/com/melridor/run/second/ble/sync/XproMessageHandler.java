/*
 * Handles cloud API replies for the XPRO sync service on the handler's thread. message.arg1 acts
 * as a status and message.what picks how the reply is parsed. Most cases save parsed records
 * through RunUtils.deviceManager and then call the next GlobalState.userInfo request or a service
 * method, so each reply drives the next step of the cloud sync. The lastUpdateTime string in the
 * Cloud_API preferences links the cases: the list replies (20006, 20026) store it, and the
 * statistics reply (20020) reads it to choose a paged fetch or an update-since fetch.
 */
package com.melridor.run.second.ble.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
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

class XproMessageHandler extends Handler {
	/**
	 * The cases read and change this service's uploadedCount, pendingData and state, and call its
	 * methods to continue or abort the sync.
	 */
	final RunSyncServiceForXPRO service;
	
	XproMessageHandler(RunSyncServiceForXPRO service) {
		this.service = service;
	}
	
	@Override
	public void handleMessage(Message message) {
		// 10002 and 10003 are error results
		if(message.arg1 == 10002) {
			service.onCloudError();
		} else if(message.arg1 == 10003) {
			service.onCloudError();
		} else {
			// The status in arg1 is checked before the type, so 10002 or 10003 aborts for every
			// message type. Each case casts message.obj to the JSON object or array that its reply
			// is expected to carry.
			switch(message.what) {
			case 20005:
				// For an upload reply only 10001 and 10004 continue; any other status reports a
				// cloud error and returns before uploadedCount changes.
				if(message.arg1 != 10001 && message.arg1 != 10004) {
					service.onCloudError();
					return;
				}
				// Only a 10001 reply is checked for an id. A null object, or an id of 0 (also what
				// optInt returns for a missing key), queues nothing, yet the reply still counts
				// below.
				if(message.arg1 == 10001) {
					JSONObject object = (JSONObject) message.obj;
					if(object != null){
						if(object.optInt("id") != 0){
							service.pendingData.put(object.optInt("id"));
						}
					}
				}
				// The count is raised before onUploadResult, so that call sees this reply already
				// counted.
				++service.uploadedCount;
				service.onUploadResult(message);
				break;
			case 20006:
				JSONObject returnData1 = (JSONObject) message.obj;
				JSONArray list = returnData1.optJSONArray("list");
				Context context = service;
		    	// lastUpdateTime is saved before parsing begins. If the reply has none, optString
		    	// stores "", and case 20020 then keeps choosing the paged fetch.
		    	SharedPreferences prefs = context.getSharedPreferences("Cloud_API",Context.MODE_MULTI_PROCESS);
				Editor editor = prefs.edit();
				editor.putString("lastUpdateTime", returnData1.optString("lastUpdateTime"));
				// commit writes synchronously, so the new time is stored before the list is
				// processed.
				editor.commit();
				List<ActivityRecord> activityrecordstemp = new ArrayList<ActivityRecord>();
				for(int i=0; i<list.length();++i){
					// Each entry is expected to carry ownerProfile, with a nested goose object,
					// and stats, because their fields are read without null checks.
					JSONObject ss = (JSONObject)list.optJSONObject(i);
					// The record returned for this id is overwritten field by field with the
					// server values, and the whole batch is saved together after the loop.
					ActivityRecord ar = RunUtils.deviceManager.getActivityById(ss.optInt("id"));
					ar.setId(ss.optInt("id"));
					ar.setTitle(ss.optString("title"));
					ar.setTimezone(ss.optString("timezone"));
					ar.setStartTime(ss.optString("startTime"));
					MemberProfile mp = new MemberProfile();
					JSONObject ts = ss.optJSONObject("ownerProfile");
					mp.setGid(ts.optInt("gid"));
					mp.setShowPhotoUri(ts.optString("photoUrl"));
					mp.setFullname(ts.optJSONObject("goose").optString("fullname"));
					mp.setUsername(ts.optJSONObject("goose").optString("username"));
					ar.setOwner(mp);
					WorkoutRecord workoutRecord = new WorkoutRecord();
					JSONObject  ws= ss.optJSONObject("stats");
					workoutRecord.setRecordId(ws.optInt("id"));
					workoutRecord.setDuration(ws.optInt("duration"));
					workoutRecord.setDistance((float)ws.optDouble("distance"));
					workoutRecord.setAvgHeartbeats((float)ws.optDouble("avgHeartbeats"));
					workoutRecord.setAvgPressure((float)ws.optDouble("avgPressure"));
					workoutRecord.setAvgTemperature((float)ws.optDouble("avgTemperature"));
					workoutRecord.setCalories(ws.optInt("calories"));
					workoutRecord.setSteps(ws.optInt("steps"));
					// totalClimb is read with optInt, so a value of 12.7 becomes 12 and then
					// 12.0f.
					workoutRecord.setTotalClimb((float)ws.optInt("totalClimb"));
					// A SwimStats is attached in every case; when the reply has no swimStats
					// object, its fields keep their defaults.
					SwimStats swimStats = new SwimStats();
					if(ws.optJSONObject("swimStats")!=null){
						swimStats.setSwimStroke(ws.optJSONObject("swimStats").optInt("swimStroke"));
						swimStats.setStrokeCount(ws.optJSONObject("swimStats").optInt("strokeCount"));
						swimStats.setAvgStrokeRate(ws.optJSONObject("swimStats").optInt("avgStrokeRate"));
						swimStats.setMaxStrokeRate(ws.optJSONObject("swimStats").optInt("maxStrokeRate"));
						swimStats.setAvgStrokeCount(ws.optJSONObject("swimStats").optInt("avgStrokeCount"));
						swimStats.setAvgSwolf(ws.optJSONObject("swimStats").optInt("avgSwolf"));
					}
					workoutRecord.setSwimStats(swimStats);
					ar.setStats(workoutRecord);
					ar.setStaticMapUrl(ss.optString("staticMapUrl"));
					ar.setVisibility(ss.optInt("visibility"));
					ar.setTypeId(ss.optInt("typeID"));
					ar.setActionUrl(ss.optString("actionUrl"));
					ar.setSourceName(ss.optString("sourceName"));
					ar.setSynced(true);
					// Every record from this reply is marked both synced and new, while case 20026
					// marks as new only those newer than the latest local activity.
					ar.setNew(true);
					ar.setUpdateTime(ss.optString("updateTime"));
					activityrecordstemp.add(ar);
				}
				RunUtils.deviceManager.saveActivities(activityrecordstemp);
				// Both date arguments are the same current instant.
				Date updateSince = new Date();
				GlobalState.userInfo.fetchRecordsByDate(RunUtils.getAccountGid(service), updateSince,updateSince );		
				break;
			case 20019:
				// Any status other than 10001 ends with a cloud error. If local step goals exist,
				// they are all submitted in one inputData array; if there are none, the upload
				// starts directly.
				if(message.arg1 != 10001) {
					service.onCloudError();
					return;
				}
				List<StepGoalRecord> stepGoalRecords = RunUtils.deviceManager.getStepGoals();
				if(stepGoalRecords.size()>0){
					JSONObject object = new JSONObject();
					try{
						JSONArray arrayRecord  = new JSONArray();
						for(int i=0; i<stepGoalRecords.size();++i){
							JSONObject objectRecord = new JSONObject();
							objectRecord.put("gid", RunUtils.getAccountGid(service));
							// memberID is sent as "1", the same value case 20021 filters on when
							// it reads step records back.
							objectRecord.put("memberID", "1");
							objectRecord.put("date", RunUtils.formatDate(stepGoalRecords.get(i).getRecordTime()));
							// steps and the date go out as strings; case 20022 reads gid and steps
							// back with Integer.parseInt.
							objectRecord.put("steps", String.valueOf(stepGoalRecords.get(i).getStepGoal()));
							arrayRecord.put(objectRecord);
						}
						object.put("inputData", arrayRecord);
					}catch(Exception e){}
					GlobalState.userInfo.submitInputData(RunUtils.getAccountGid(service), object);
				}else{	
					service.startCloudUpload();
				}							
				break;
			case 20022:
				// Returned step goals are saved one by one, each marked as committed, and only
				// after all of them does the cloud upload start.
				if(message.arg1 != 10001) {
					service.onCloudError();
					return;
				}
				JSONObject returnData3 = (JSONObject) message.obj;
				JSONArray list3 = returnData3.optJSONArray("returnData");	
				for(int i=0; i<list3.length();++i){
					StepGoalRecord  sgr = new StepGoalRecord();
					// gid and steps arrive as strings. A missing key gives "" from optString, and
					// parseInt("") throws NumberFormatException, which ends the loop.
					sgr.setGroupId(Integer.parseInt(list3.optJSONObject(i).optString("gid")));
					sgr.setStepGoal(Integer.parseInt(list3.optJSONObject(i).optString("steps")));
					sgr.setRecordTime(RunUtils.parseDate(list3.optJSONObject(i).optString("date")));
					sgr.setCommit(true);
					RunUtils.deviceManager.saveStepGoal(sgr);
				}
				service.startCloudUpload();
				break;
			case 20020:
				// The previous owner record is read first so that its primary key can be carried
				// over below.
				OwnerRecord oldOwnerRecord = RunUtils.deviceManager.getPersonalActivityStatistics();
				// In this case obj is a JSONArray, not an object. Items dated by name become
				// ReportRecords; the item named total, in any letter case, becomes this month's
				// summary.
				JSONArray returnData = (JSONArray) message.obj;
				List<ReportRecord> reportRecords = new ArrayList<ReportRecord>();
				for(int i=0; i<returnData.length();++i){
					if(!returnData.optJSONObject(i).optString("item").equalsIgnoreCase("total")){
						ReportRecord reportRecord = new ReportRecord();
						// The account gid string is parsed once for each record, so a non-numeric
						// gid throws before anything is saved.
						reportRecord.setGid(Integer.parseInt(RunUtils.getAccountGid(service)));
						reportRecord.setTimestamp(RunUtils.parseDate(returnData.optJSONObject(i).optString("item")));
						ActivityTotals ar = new ActivityTotals();
						JSONObject reportObj = returnData.optJSONObject(i).optJSONObject("report");
						ar.setClimbing(RunUtils.parseActivityStats(reportObj, "climbing"));
						ar.setOthers(RunUtils.parseActivityStats(reportObj, "others"));
						ar.setRunning(RunUtils.parseActivityStats(reportObj, "running"));
						ar.setHiking(RunUtils.parseActivityStats(reportObj, "hiking"));
						ar.setSwimming(RunUtils.parseActivityStats(reportObj, "swimming"));
						ar.setCycling(RunUtils.parseActivityStats(reportObj, "cycling"));
						ar.setTriathlon(RunUtils.parseActivityStats(reportObj, "triathlon"));
						reportRecord.setReport(ar);
						reportRecords.add(reportRecord);
					}					
				}
				JSONObject sportobject = null;
				// Only the first total item is used, even if the reply has more than one.
				for(int i=0; i<returnData.length();++i){
					if(returnData.optJSONObject(i).optString("item").equalsIgnoreCase("total")){
						sportobject = returnData.optJSONObject(i);
						break;
					}
				}
				OwnerRecord ownerrecord = new OwnerRecord();
				ownerrecord.setOwnerGid(RunUtils.getAccountGid(service));
				// A non-zero stored key is copied onto the new record, so it keeps the old
				// record's key; with zero the key is left unset.
				if(oldOwnerRecord.getPrimaryKey()!=0){
					ownerrecord.setPrimaryKey(oldOwnerRecord.getPrimaryKey());
				}		
				// With no total item, thisMonth stays unset on the saved record.
				if(sportobject!=null){
					SportSummaries sporTotal = new SportSummaries();
					JSONObject reportObj = sportobject.optJSONObject("report");
					sporTotal.setClimbing(RunUtils.parseSummaryBasic(reportObj, "climbing"));
					sporTotal.setOthers(RunUtils.parseSummaryBasic(reportObj, "others"));
					sporTotal.setRunning(RunUtils.parseSummaryBasic(reportObj, "running"));
					sporTotal.setHiking(RunUtils.parseSummaryBasic(reportObj, "hiking"));
					sporTotal.setSwimming(RunUtils.parseSummaryBasic(reportObj, "swimming"));
					sporTotal.setCycling(RunUtils.parseSummaryBasic(reportObj, "cycling"));
					sporTotal.setTriathlon(RunUtils.parseSummaryBasic(reportObj, "triathlon"));
					sporTotal.setTraffic(RunUtils.parseSummaryBasic(reportObj, "traffic"));
					ownerrecord.setThisMonth(sporTotal);
				}
				RunUtils.deviceManager.savePersonalActivityStatistics(ownerrecord);
				SharedPreferences prefs3 = service.getSharedPreferences("Cloud_API",Context.MODE_MULTI_PROCESS);
				String lastUpdateTime = prefs3.getString("lastUpdateTime", "");
				// An empty time means no list reply has stored one yet, so fetchRecordPage is
				// called with 0 and 100; otherwise only updates since the stored time are
				// requested.
				if(lastUpdateTime.length()==0){
					GlobalState.userInfo.fetchRecordPage(RunUtils.getAccountGid(service), 0, 100);
				}else{
					GlobalState.userInfo.fetchUpdatesSince(RunUtils.getAccountGid(service), lastUpdateTime);
				}
				
				break;
			case 20021:
				// Local step records from the start of today until now are deleted before the
				// reply's records are saved.
				Date startOfDay  = RunUtils.startOfDay(new Date());
				Date end  = new Date();
				RunUtils.deviceManager.deleteStepRecordsBetween(startOfDay.getTime(), end.getTime());
				JSONObject returnDataW = (JSONObject) message.obj;
				List<ActivityRecord2> acr = new ArrayList<ActivityRecord2>();
				JSONArray listW = returnDataW.optJSONArray("returnData");
				for(int i=0; i<listW.length();++i){
					// Only entries whose memberID equals "1", ignoring case, are kept.
					if(listW.optJSONObject(i).optString("memberID").equalsIgnoreCase("1")){
						ActivityRecord2  a = new ActivityRecord2();
						// Each numeric field is parsed from a string with parseInt, so a decimal
						// such as "1.5" or an empty value throws NumberFormatException.
						a.setSteps(Integer.parseInt(listW.optJSONObject(i).optString("steps")));
						a.setCalories(Integer.parseInt(listW.optJSONObject(i).optString("calories")));
						a.setDistance(Integer.parseInt(listW.optJSONObject(i).optString("distance")));
						a.setGroupId(Integer.parseInt(listW.optJSONObject(i).optString("gid")));
						a.setRecordTime(RunUtils.parseDateTime(listW.optJSONObject(i).optString("timestamp")));
						acr.add(a);
					}
				}			
				RunUtils.deviceManager.saveStepRecords(acr);
				// After the step records are saved, the service checks its pending uploads.
				service.checkPendingUploads();
				break;
			case 20026: {
				// Update-since reply, parsed like case 20006 except that the deleted flag is
				// cleared and the new flag depends on the update time.
				JSONObject returnData5 = (JSONObject) message.obj;
				JSONArray arys = returnData5.optJSONArray("list");
		    	SharedPreferences prefs5 = service.getSharedPreferences("Cloud_API",Context.MODE_MULTI_PROCESS);
				Editor editor5 = prefs5.edit();
				editor5.putString("lastUpdateTime", returnData5.optString("lastUpdateTime"));
				editor5.commit();
				// The latest local activity date is read before this batch is saved, so records in
				// this reply do not shift the comparison.
				String lpTime = RunUtils.deviceManager.getLatestActivityDate();				
				List<ActivityRecord> activityrecordstemp2 = new ArrayList<ActivityRecord>();
				for(int i=0; i<arys.length();++i){
					JSONObject ss = (JSONObject)arys.optJSONObject(i);
					ActivityRecord ar = RunUtils.deviceManager.getActivityById(ss.optInt("id"));
					ar.setDeleted(false);
					ar.setId(ss.optInt("id"));
					ar.setTitle(ss.optString("title"));
					ar.setTimezone(ss.optString("timezone"));
					ar.setStartTime(ss.optString("startTime"));
					MemberProfile mp = new MemberProfile();
					JSONObject ts = ss.optJSONObject("ownerProfile");
					mp.setGid(ts.optInt("gid"));
					mp.setShowPhotoUri(ts.optString("photoUrl"));
					mp.setFullname(ts.optJSONObject("goose").optString("fullname"));
					mp.setUsername(ts.optJSONObject("goose").optString("username"));
					ar.setOwner(mp);
					WorkoutRecord workoutRecord = new WorkoutRecord();
					JSONObject  ws= ss.optJSONObject("stats");
					workoutRecord.setRecordId(ws.optInt("id"));
					workoutRecord.setDuration(ws.optInt("duration"));
					workoutRecord.setDistance((float)ws.optDouble("distance"));
					workoutRecord.setAvgHeartbeats((float)ws.optDouble("avgHeartbeats"));
					workoutRecord.setAvgPressure((float)ws.optDouble("avgPressure"));
					workoutRecord.setAvgTemperature((float)ws.optDouble("avgTemperature"));
					workoutRecord.setCalories(ws.optInt("calories"));
					workoutRecord.setSteps(ws.optInt("steps"));
					workoutRecord.setTotalClimb((float)ws.optInt("totalClimb"));
					SwimStats swimStats = new SwimStats();
					if(ws.optJSONObject("swimStats")!=null){
						swimStats.setSwimStroke(ws.optJSONObject("swimStats").optInt("swimStroke"));
						swimStats.setStrokeCount(ws.optJSONObject("swimStats").optInt("strokeCount"));
						swimStats.setAvgStrokeRate(ws.optJSONObject("swimStats").optInt("avgStrokeRate"));
						swimStats.setMaxStrokeRate(ws.optJSONObject("swimStats").optInt("maxStrokeRate"));
						swimStats.setAvgStrokeCount(ws.optJSONObject("swimStats").optInt("avgStrokeCount"));
						swimStats.setAvgSwolf(ws.optJSONObject("swimStats").optInt("avgSwolf"));
					}
					workoutRecord.setSwimStats(swimStats);
					ar.setStats(workoutRecord);
					ar.setStaticMapUrl(ss.optString("staticMapUrl"));
					ar.setVisibility(ss.optInt("visibility"));
					ar.setTypeId(ss.optInt("typeID"));
					ar.setActionUrl(ss.optString("actionUrl"));
					ar.setSourceName(ss.optString("sourceName"));
					// In the check below, compareTo <= -1 means lpTime sorts strictly before
					// updateTime. Equal strings give 0, so an activity whose update time matches
					// the newest local time is not marked new.
					ar.setSynced(true);
					// compares the server's update time against the newest local time
					ar.setNew(lpTime.compareTo(ss.optString("updateTime"))<=-1);
					ar.setUpdateTime(ss.optString("updateTime"));
					activityrecordstemp2.add(ar);
				}
				RunUtils.deviceManager.saveActivities(activityrecordstemp2);
				Date updateSince5 = new Date();
				// Both date arguments are again the same current instant.
				GlobalState.userInfo.fetchRecordsByDate(RunUtils.getAccountGid(service), updateSince5,updateSince5 );				
				break;
			}
			case 20010:
				service.fetchCloudData();
				break;
				
			default:
				// Any other message type is a cloud error, unless the service state is
				// MarkRunActivity, StopActivityTransmission or End, in which case the message is
				// ignored.
				if(!(service.state == RunSyncServiceForXPRO.SyncCommand.MarkRunActivity
						|| service.state == RunSyncServiceForXPRO.SyncCommand.StopActivityTransmission
						|| service.state == RunSyncServiceForXPRO.SyncCommand.End)) {
					service.onCloudError();
				}
				break;
			}
		}
	}
}
