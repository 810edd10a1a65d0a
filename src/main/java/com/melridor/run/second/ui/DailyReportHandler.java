/*
 * Runs a four-step refresh chain for MyDailyActivity over a 15-day window. Each reply replaces the
 * locally stored rows of one kind and then starts the next request on GlobalState.userInfo. A
 * 20020 reply saves daily reports and calls fetchRecordsByDateRange. A 20021 reply saves step
 * records and calls fetchMergedRecords. A 20023 reply saves weight entries and calls
 * fetchSummaryByDate. A 20024 reply saves step goals and redraws the activity. Replies with arg1
 * 10002 or 10003 are dropped, which ends the chain at that point.
 */
package com.melridor.run.second.ui;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

import com.melridor.run.second.util.GlobalState;
import com.melridor.run.second.util.RunUtils;
import com.melridor.run.second.data.ActivityRecord2;
import com.melridor.run.second.data.ReportRecord;
import com.melridor.run.second.data.StepGoalRecord;
import com.melridor.run.second.data.WeightEntry;
import com.melridor.run.second.ui.data.ActivityTotals;

class DailyReportHandler extends Handler {

	final MyDailyActivity parent;

	DailyReportHandler(MyDailyActivity dailyReportActivity) {
		parent = dailyReportActivity;
	}
	
	@Override
	public void handleMessage(Message msg) {
		// Because this return comes first, no local rows are deleted and no further fetch starts
		// for these replies.
		if (msg.arg1 == 10002 || msg.arg1 == 10003) {
			return;
		}
		
		Date baseDate;
		Date laterDate;
		switch (msg.what) {
		case 20020:
			// lastLoadTimestamp is in seconds: subtracting 14*86400 steps back 14 days, and *1000
			// converts to milliseconds. With startOfDay and endOfDay the window spans 15 calendar
			// days, from the start of day D-14 to the end of day D. Every case rebuilds the same
			// window.
			baseDate = RunUtils.startOfDay(new Date((parent.lastLoadTimestamp - 14*86400)*1000));
			laterDate = RunUtils.endOfDay(new Date(parent.lastLoadTimestamp*1000));
			// Deleting the window's rows before saving keeps rows from an earlier load of the same
			// window from staying alongside the new ones.
			RunUtils.deviceManager.deleteDailyReportsBetween(baseDate.getTime(), laterDate.getTime());
			
			JSONArray reportRecords = (JSONArray) msg.obj;
			ArrayList<ReportRecord> reports = new ArrayList<ReportRecord>();
			for (int i=0; i < reportRecords.length(); i++) {
				// The row whose item is "total" is skipped; the match ignores case. Every other
				// row's item is parsed as a date and becomes that record's timestamp.
				if (!reportRecords.optJSONObject(i).optString("item").equalsIgnoreCase("total")) {
					ReportRecord record = new ReportRecord();
					// getAccountGid returns a String, and Integer.parseInt throws
					// NumberFormatException if it is not numeric.
					record.setGid(Integer.parseInt(RunUtils.getAccountGid(parent)));
					record.setTimestamp(RunUtils.parseDate(reportRecords.optJSONObject(i).optString("item")));
					
					ActivityTotals totals = new ActivityTotals();
					JSONObject data = reportRecords.optJSONObject(i).optJSONObject("report");
					// All seven activity kinds are read from the same report object through
					// parseActivitySummary.
					totals.setClimbing(parent.parseActivitySummary(data, "climbing"));
					totals.setOthers(parent.parseActivitySummary(data, "others"));
					totals.setRunning(parent.parseActivitySummary(data, "running"));
					totals.setHiking(parent.parseActivitySummary(data, "hiking"));
					totals.setSwimming(parent.parseActivitySummary(data, "swimming"));
					totals.setCycling(parent.parseActivitySummary(data, "cycling"));
					totals.setTriathlon(parent.parseActivitySummary(data, "triathlon"));
					record.setReport(totals);
					
					reports.add(record);
				}
			}
			RunUtils.deviceManager.saveDailyReports(reports);

			// Starts the next step of the chain with the same window.
			GlobalState.userInfo.fetchRecordsByDateRange(RunUtils.getAccountGid(parent), baseDate, laterDate);
			break;
			
		case 20021:
			baseDate = RunUtils.startOfDay(new Date((parent.lastLoadTimestamp - 14*86400)*1000));
    		laterDate = RunUtils.endOfDay(new Date(parent.lastLoadTimestamp*1000));
			RunUtils.deviceManager.deleteStepRecordsBetween(baseDate.getTime(), laterDate.getTime());
			
			JSONObject fullRecords = (JSONObject) msg.obj;
			ArrayList<ActivityRecord2> records2 = new ArrayList<ActivityRecord2>();
			// A missing "returnData" makes this null, and then no step rows are saved, as in the
			// weight and step goal steps.
			JSONArray returnArray = fullRecords.optJSONArray("returnData");
			for (int i = 0; returnArray != null && i < returnArray.length(); i++) {
				// Only entries whose memberID is "1" are stored. The weight and step goal cases
				// use the same filter.
				if (returnArray.optJSONObject(i).optString("memberID").equalsIgnoreCase("1")) {
					ActivityRecord2 record2 = new ActivityRecord2();
					// The numeric fields arrive as strings. A missing or non-numeric value makes
					// parseInt throw, and this case has no catch, unlike the weight case.
					record2.setSteps(Integer.parseInt(returnArray.optJSONObject(i).optString("steps")));
					record2.setCalories(Integer.parseInt(returnArray.optJSONObject(i).optString("calories")));
					record2.setDistance(Integer.parseInt(returnArray.optJSONObject(i).optString("distance")));
					record2.setGroupId(Integer.parseInt(returnArray.optJSONObject(i).optString("gid")));
					record2.setRecordTime(RunUtils.parseDateTime(returnArray.optJSONObject(i).optString("timestamp")));
					records2.add(record2);
				}
			}
			RunUtils.deviceManager.saveStepRecords(records2);
			
			GlobalState.userInfo.fetchMergedRecords(RunUtils.getAccountGid(parent), baseDate, laterDate, false);
			break;
			
		case 20023:
			baseDate = RunUtils.startOfDay(new Date((parent.lastLoadTimestamp - 14*86400)*1000));
    		laterDate = RunUtils.endOfDay(new Date(parent.lastLoadTimestamp*1000));
			RunUtils.deviceManager.deleteWeightRecordsBetween(baseDate.getTime(), laterDate.getTime());
			
			JSONObject weightRecords = (JSONObject) msg.obj;
			JSONArray returnArray2 = weightRecords.optJSONArray("returnData");
			if (returnArray2 != null) {
				ArrayList<WeightEntry> entries = new ArrayList<WeightEntry>();
				for (int i = 0; i < returnArray2.length(); i++) {
					if (returnArray2.optJSONObject(i).optString("memberID").equalsIgnoreCase("1")) {
						// A weight entry with a bad number is skipped on its own. For example,
						// weight "n/a" drops that entry while the others are still saved.
						try {
							WeightEntry entry = new WeightEntry();
							// Weight entries and step goals take the account gid, while step
							// records take the gid from each entry.
							entry.setGroupId(Integer.parseInt(RunUtils.getAccountGid(parent)));
							entry.setRecordTime(RunUtils.parseDateTime(returnArray2.optJSONObject(i).optString("timestamp")));
							entry.setWeight(Float.parseFloat(returnArray2.optJSONObject(i).optString("weight")));
							entry.setComment(returnArray2.optJSONObject(i).optString("comment"));
							entry.setInputSource(returnArray2.optJSONObject(i).optString("inputsource"));
							entry.setMood(returnArray2.optJSONObject(i).optString("mood"));
							entries.add(entry);
						} catch (NumberFormatException e) {}
					}
				}
				RunUtils.deviceManager.saveWeightRecords(entries);
			}
			
			// The chain moves on to the summary fetch even when returnData is missing, after this
			// window's weight rows have already been deleted.
			GlobalState.userInfo.fetchSummaryByDate(RunUtils.getAccountGid(parent), baseDate, laterDate);
			break;
			
		case 20024:
			baseDate = RunUtils.startOfDay(new Date((parent.lastLoadTimestamp - 14*86400)*1000));
    		laterDate = RunUtils.endOfDay(new Date(parent.lastLoadTimestamp*1000));
			RunUtils.deviceManager.deleteStepGoalsBetween(baseDate.getTime(), laterDate.getTime());
			
			JSONObject srcRecords = (JSONObject) msg.obj;
			
			JSONArray stepGoalRecords = srcRecords.optJSONArray("returnData");
			if (stepGoalRecords != null) {
				ArrayList<StepGoalRecord> stepGoals = new ArrayList<StepGoalRecord>();
				for (int i=0; i < stepGoalRecords.length(); i++) {
					if (stepGoalRecords.optJSONObject(i).optString("memberID").equalsIgnoreCase("1")) {
						StepGoalRecord record = new StepGoalRecord();
						record.setGroupId(Integer.parseInt(RunUtils.getAccountGid(parent)));
						record.setStepGoal(Integer.parseInt(stepGoalRecords.optJSONObject(i).optString("steps")));
						// Step goals are dated from the "date" field through parseDate. Step and
						// weight rows use parseDateTime on "timestamp".
						record.setRecordTime(RunUtils.parseDate(stepGoalRecords.optJSONObject(i).optString("date")));
						stepGoals.add(record);
					}
				}
				RunUtils.deviceManager.saveStepGoals(stepGoals);
			}
			
			// This is the last step of the chain, and the only place where the activity redraws
			// with the saved data.
			parent.refreshView();
			break;
		}
	}
}
