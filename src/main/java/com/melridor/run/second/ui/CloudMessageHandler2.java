/*
 * Splits incoming messages on activity.isDeviceErrorCode: false sends them to download, true
 * treats them as the reply to a firmware check. The download steps form a chain in which each
 * handled reply makes the next request through GlobalState.userInfo, whose reply comes back here.
 * The steps reply then hands over to activity.checkFirmwareXPro. A firmware reply always ends in
 * the matching activity.afterFirmware…Checked call, with or without an offer, so the checks keep
 * moving. The download steps share the lastUpdateTime value in the "Cloud_API" preferences.
 */
package com.melridor.run.second.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.melridor.run.second.R;
import com.melridor.run.second.data.ActivityRecord;
import com.melridor.run.second.data.ActivityRecord2;
import com.melridor.run.second.data.MemberProfile;
import com.melridor.run.second.data.OwnerRecord;
import com.melridor.run.second.ui.data.WorkoutRecord;
import com.melridor.run.second.util.GlobalState;
import com.melridor.run.second.util.RunUtils;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Replies on the activities home. The download stores the month's totals (20020), the activities
 * changed since the last download (20006 or 20026) and today's steps (20021), then the firmware
 * checks run (20027-20032): a reply with an update address stores the check time and offers the
 * update, then the chain of checks moves on to the next model. A failed download reply shows the
 * page offline.
 */
class CloudMessageHandler2 extends Handler {

	final MyActivitiesActivity activity;
	/** Display name of the watch whose update is offered. */
	String firmwareDevice = "";

	CloudMessageHandler2(MyActivitiesActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		if (!activity.isDeviceErrorCode(msg.what)) {
			download(msg);
			return;
		}
		String prefsName;
		int nameId;
		// Maps the check code to its preferences file and watch name; any code outside
		// 20027-20031, such as 20032, takes the 790 entry.
		switch (msg.what) {
		case 20027:
			prefsName = "check820ifirmware";
			nameId = R.string.STRING_M3_1_820i;
			break;
		case 20028:
			prefsName = "checkX_PROfirmware";
			nameId = R.string.STRING_M3_1_XPRO;
			break;
		case 20029:
			prefsName = "check110ifirmware";
			nameId = R.string.STRING_M3_1_110i;
			break;
		case 20030:
			prefsName = "check110iPlusfirmware";
			nameId = R.string.STRING_M3_1_110iPlus;
			break;
		case 20031:
			prefsName = "checkCareWatchfirmware";
			nameId = R.string.STRING_M3_1_CareWatch;
			break;
		default:
			prefsName = "check790firmware";
			nameId = R.string.STRING_M3_1_790;
			break;
		}
		// The 790 answers with a change-log page, the other watches with an update address.
		JSONObject reply = (msg.arg1 == 10001) ? (JSONObject) msg.obj : null;
		// arg1 10001 marks success. Otherwise reply is null and url is "", so nothing is offered
		// but the chain still goes on. For example, 20032 reads changeLog and 20028 reads url.
		String url = (reply == null) ? "" : reply.optString(msg.what == 20032 ? "changeLog" : "url");
		if (url.length() != 0) {
			// The check time is stored only when an update is found, and it is stored even if the
			// dialog below is skipped.
			activity.getSharedPreferences(prefsName, Context.MODE_MULTI_PROCESS).edit()
					.putLong("checkTime", new Date().getTime()).commit();
			firmwareDevice = activity.getString(nameId);
			if (!activity.isFinishing()) {
				// Only 20032 gives the url to OpenFullMapClickListener; the other models get
				// RemindFirmwareUpdateClickListener.
				new AlertDialog.Builder(activity)
						.setMessage(String.format(activity.getString(R.string.STRING_M1_1_NEW_FIRMWARE_ANDROID),
								firmwareDevice, reply.optString("number")))
						.setNegativeButton(R.string.STRING_M1_1_NEW_REMIND_LATER, null)
						.setPositiveButton(R.string.STRING_M1_1_NEW_UPDATE_NOW, msg.what == 20032
								? new OpenFullMapClickListener(this, url) : new RemindFirmwareUpdateClickListener(this))
						.show();
			}
		}
		// Runs whatever the reply held, which moves the chain of checks on.
		switch (msg.what) {
		case 20027:
			activity.afterFirmware820iChecked();
			break;
		case 20028:
			activity.afterFirmwareXProChecked();
			break;
		case 20029:
			activity.afterFirmware110iChecked();
			break;
		case 20030:
			activity.afterFirmware110iPlusChecked();
			break;
		case 20031:
			activity.afterFirmwareCareWatchChecked();
			break;
		default:
			activity.afterFirmware790Checked();
			break;
		}
	}

	private void download(Message msg) {
		// Any step that fails stops the chain and shows the page offline.
		if (msg.arg1 != 10001) {
			activity.refreshActivities(true, false);
			return;
		}
		String gid = RunUtils.getAccountGid(activity);
		switch (msg.what) {
		case 20020:
			// For 20020 the reply object is a JSONArray. Only rows whose item is "total", ignoring
			// case, fill this month, and the new record keeps the stored statistics' primary key.
			JSONArray rows = (JSONArray) msg.obj;
			OwnerRecord statistics = new OwnerRecord();
			statistics.setOwnerGid(gid);
			statistics.setPrimaryKey(RunUtils.deviceManager.getPersonalActivityStatistics().getPrimaryKey());
			for (int i = 0; i < rows.length(); i++) {
				if (rows.optJSONObject(i).optString("item").equalsIgnoreCase("total"))
					statistics.getThisMonth().fromJson(rows.optJSONObject(i).optJSONObject("report"));
			}
			RunUtils.deviceManager.savePersonalActivityStatistics(statistics);
			String lastUpdateTime = activity.getSharedPreferences("Cloud_API", Context.MODE_MULTI_PROCESS)
					.getString("lastUpdateTime", "");
			// An empty lastUpdateTime means no earlier download, so the first page is asked for
			// with 0 and 100; otherwise only the changes since that time are fetched.
			if (lastUpdateTime.length() == 0)
				GlobalState.userInfo.fetchRecordPage(gid, 0, 100);
			else
				GlobalState.userInfo.fetchUpdatesSince(gid, lastUpdateTime);
			break;
		case 20006:
		case 20026:
			// 20026 is the since-last-time reply, which turns on the update rule in
			// saveActivities.
			saveActivities((JSONObject) msg.obj, msg.what == 20026);
			Date today = new Date();
			// Today as both the start and the end asks for today's records, whose reply is 20021.
			GlobalState.userInfo.fetchRecordsByDate(gid, today, today);
			break;
		case 20021:
			// Today's stored step records, from midnight to now, are deleted before the reply's
			// rows are saved, so a repeated download does not store them twice.
			RunUtils.deviceManager.deleteStepRecordsBetween(RunUtils.startOfDay(new Date()).getTime(), new Date().getTime());
			JSONArray data = ((JSONObject) msg.obj).optJSONArray("returnData");
			ArrayList<ActivityRecord2> steps = new ArrayList<ActivityRecord2>();
			for (int i = 0; i < data.length(); i++) {
				JSONObject row = data.optJSONObject(i);
				// Only rows whose memberID is "1" are kept.
				if (row.optString("memberID").equalsIgnoreCase("1")) {
					ActivityRecord2 record = new ActivityRecord2();
					record.setSteps(Integer.parseInt(row.optString("steps")));
					record.setCalories(Integer.parseInt(row.optString("calories")));
					record.setDistance(Integer.parseInt(row.optString("distance")));
					record.setGroupId(Integer.parseInt(row.optString("gid")));
					record.setRecordTime(RunUtils.parseDateTime(row.optString("timestamp")));
					steps.add(record);
				}
			}
			RunUtils.deviceManager.saveStepRecords(steps);
			// The download ends here and the firmware checks begin with the X-PRO.
			activity.checkFirmwareXPro();
			break;
		}
	}

	/** The listed activities over the stored ones; after an update (20026) only those that started after the stored ones are new. */
	private void saveActivities(JSONObject reply, boolean update) {
		// Saved before the records, so the next download asks only for changes since this reply.
		activity.getSharedPreferences("Cloud_API", Context.MODE_MULTI_PROCESS).edit()
				.putString("lastUpdateTime", reply.optString("lastUpdateTime")).commit();
		String latest = RunUtils.deviceManager.getLatestActivityDate();
		JSONArray list = reply.optJSONArray("list");
		ArrayList<ActivityRecord> records = new ArrayList<ActivityRecord>();
		for (int i = 0; i < list.length(); i++) {
			JSONObject item = list.optJSONObject(i);
			// Fields not set below keep whatever the record returned by getActivityById already
			// holds.
			ActivityRecord record = RunUtils.deviceManager.getActivityById(item.optInt("id"));
			record.setId(item.optInt("id"));
			record.setTitle(item.optString("title"));
			record.setTimezone(item.optString("timezone"));
			record.setStartTime(item.optString("startTime"));
			JSONObject ownerJson = item.optJSONObject("ownerProfile");
			MemberProfile owner = new MemberProfile();
			owner.setGid(ownerJson.optInt("gid"));
			owner.setShowPhotoUri(ownerJson.optString("photoUrl"));
			owner.setFullname(ownerJson.optJSONObject("goose").optString("fullname"));
			owner.setUsername(ownerJson.optJSONObject("goose").optString("username"));
			record.setOwner(owner);
			record.setStats(WorkoutRecord.fromJson(item.optJSONObject("stats")));
			record.setStaticMapUrl(item.optString("staticMapUrl"));
			record.setVisibility(item.optInt("visibility"));
			record.setTypeId(item.optInt("typeID"));
			record.setActionUrl(item.optString("actionUrl"));
			record.setSourceName(item.optString("sourceName"));
			record.setSynced(true);
			// Start times are compared as strings. Without update every listed activity is
			// flagged; with update only those whose startTime sorts after latest are flagged.
			record.setNew(!update || latest.compareTo(record.getStartTime()) < 0);
			record.setUpdateTime(item.optString("updateTime"));
			records.add(record);
		}
		RunUtils.deviceManager.saveActivities(records);
	}
}
