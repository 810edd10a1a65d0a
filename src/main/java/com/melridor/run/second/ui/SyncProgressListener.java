/*
 * Turns progress reports from the 110iPlus sync service into UI changes, keyed by the message
 * string. Sync Failed clears the busy flag, closes the progress dialog and refreshes device info;
 * once per sync it also shows an error code and logs it to UMeng. Sync Complete either finishes
 * locally or starts a cloud login that fetches the account list. The remaining messages update the
 * text, maximum and progress of syncProgressDialog.
 */
package com.melridor.run.second.ui;

import android.app.AlertDialog;

import com.melridor.run.second.R;
import com.melridor.run.second.ble.gatt.Watch110iPlusConfig;
import com.melridor.run.second.ble.sync.RunSyncServiceFor110iPlus;
import com.melridor.run.second.util.RunUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

class SyncProgressListener implements RunSyncServiceFor110iPlus.SyncCallback {

	final Device110iPlusDetailActivity activity;

	SyncProgressListener(Device110iPlusDetailActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onUpdate(String message, int activitySum, final int activityCount, int nmeaSum, int nmeaCount) {
		if (message.equals("Sync Failed")) {
			// Cleared on both failure and completion, so the device is no longer marked busy.
			Watch110iPlusConfig.DEVICE_CONFIG.setIncomingBusy(false);
			// The dialog is nulled after dismissal, so later progress messages skip it.
			if (activity.syncProgressDialog != null && !activity.isFinishing()) {
				activity.syncProgressDialog.dismiss();
				activity.syncProgressDialog = null;
			}
			activity.refreshDeviceInfo();
			// syncing guards the alert and the event, so a repeated failure report shows them
			// once; dismissal and refresh run every time.
			if (activity.syncing) {
				activity.syncing = false;
				String errorString = activity.getString(R.string.STRING_M3_5_SYNC_MSG03) + "\n\n(Error Code:";
				String errorCode = String.format("(%d) ", nmeaCount);
				// On failure nmeaCount carries a SyncState ordinal, which must lie within
				// values(). For the state UploadToCloud with ordinal n, the message ends in (Error
				// Code:(n) UploadToCloud).
				RunSyncServiceFor110iPlus.SyncState state = RunSyncServiceFor110iPlus.SyncState.values()[nmeaCount];
				switch (state) {
					case Initial:
						errorCode += "Initial";
						break;
					case ConnectionDevice:
						errorCode += "ConnectionDevice";
						break;
					case StartActivityTransmission:
						errorCode += "StartActivityTransmission";
						break;
					case GetTotalActivityRecords:
						errorCode += "GetTotalActivityRecords";
						break;
					case GetActivitySummary:
						errorCode += "GetActivitySummary";
						break;
					case GetActivityLap:
						errorCode += "GetActivityLap";
						break;
					case GetTotalActivityNmeaRrcords:
						errorCode += "GetTotalActivityNmeaRrcords";
						break;
					case GetActivityNmeaData:
						errorCode += "GetActivityNmeaData";
						break;
					case GetTotalFitnessData:
						errorCode += "GetTotalFitnessData";
						break;
					case GetFitnessData:
						errorCode += "GetFitnessData";
						break;
					case GetDeviceFirmwareVersion:
						errorCode += "GetDeviceFirmwareVersion";
						break;
					case SetStepGoal:
						errorCode += "SetStepGoal";
						break;
					case GetCookie:
						errorCode += "GetCookie";
						break;
					case UploadToCloud:
						errorCode += "UploadToCloud";
						break;
					case BroadCast:
						errorCode += "BroadCast";
						break;
					case fetchNewDataFromCloud:
						errorCode += "fetchNewDataFromCloud";
						break;
					case MarkRunActivity:
						errorCode += "MarkRunActivity";
						break;
					case StopActivityTransmission:
						errorCode += "StopActivityTransmission";
						break;
					case DeviceSyncError:
						errorCode += "DeviceSyncError";
						break;
					case CloudSyncError:
						errorCode += "CloudSyncError";
						break;
					case End:
						errorCode += "End";
						break;
				}
				errorString += errorCode;
				errorString += ")";
				if (!activity.isFinishing()) {
					new AlertDialog.Builder(activity)
						.setMessage(errorString)
						.setPositiveButton(R.string.STRING_BUTTON_OK, null)
						.setNegativeButton(R.string.STRING_M3_5_NEED_HELP, new NeedHelpClickListener(this))
						.show();
				}

				// UMeng
				HashMap<String, String> map = new HashMap<String, String>();
				// The same code text, such as (n) UploadToCloud, is sent with the SyncFailed
				// event.
				map.put("errorCode", errorCode);
				MobclickAgent.onEvent(activity, "SyncFailed", map);
			}
		} else if (message.equals("Sync Complete")) {
			Watch110iPlusConfig.DEVICE_CONFIG.setIncomingBusy(false);
			MobclickAgent.onEvent(activity, "SyncComplete");
			// activitySum is kept as syncCount. Zero finishes through onSyncFinished(true, false)
			// without the cloud; otherwise listUserAccount makes the login result call fetchItem.
			activity.syncCount = activitySum;
			if (activity.syncCount == 0) {
				activity.onSyncFinished(true, false);
			} else {
				activity.pendingAction = RunUtils.DeviceCommand.listUserAccount;
				RunUtils.startCloudSync(activity, activity.dataListener);
			}
		} else if (message.equals("UpdateNmea")) { // UpdateNmea
			if (activity.syncProgressDialog != null) {
				// The text is rebuilt when either NMEA count is non-zero, and a zero sum or count
				// leaves the previous maximum or progress in place.
				if (nmeaCount != 0 || nmeaSum != 0) {
					String text = String.format(activity.getString(R.string.STRING_M3_5_SYNC_TOTAL_ACTIVITY), activitySum);
					text += "\n" + String.format(activity.getString(R.string.STRING_M3_5_SYNC_SYNC_ACTIVITY_DATA_ANDROID, activityCount, activitySum));
					activity.syncProgressDialog.setMessage(text);
				}
				if (nmeaSum != 0) {
					activity.syncProgressDialog.setMax(nmeaSum);
				}
				if (nmeaCount != 0) {
					activity.syncProgressDialog.setProgress(nmeaCount);
				}
			}
		} else if (message.equals("UpdateDailyData")) { // UpdateDailyData
			if (activity.syncProgressDialog != null) {
				activity.syncProgressDialog.setMessage(activity.getString(R.string.STRING_M3_5_SYNC_GET_STEPS_DATA));
				// Daily data uses the activity counts, so 3 of 10 shows progress 3 over a maximum
				// of 10.
				activity.syncProgressDialog.setMax(activitySum);
				activity.syncProgressDialog.setProgress(activityCount);
			}
		} else if (message.equals("markRunActivity") || message.equals("uploadActivitiesToCloud")) {
			if (activity.syncProgressDialog != null) {
				String text;
				// With an activitySum of 0, only the steps-upload text is shown.
				if (activitySum == 0) {
					text = activity.getString(R.string.STRING_M3_5_SYNC_UPLOAD_STEPS_DATA);
				} else {
					text = String.format(activity.getString(R.string.STRING_M3_5_SYNC_TOTAL_ACTIVITY), activitySum);
					text += "\n" + activity.getString(R.string.STRING_M3_5_SYNC_UPLOAD_ACTIVITY);
				}
				activity.syncProgressDialog.setMessage(text);
				if (nmeaSum != 0) {
					activity.syncProgressDialog.setMax(100);
				}
				if (nmeaCount != 0) {
					// Progress is a percentage on a maximum of 100, using integer division: 3 of
					// 12 gives 25 and 1 of 3 gives 33. A zero count shows 50 for markRunActivity
					// and 0 for uploads.
					activity.syncProgressDialog.setProgress((nmeaCount * 100) / nmeaSum);
				} else {
					activity.syncProgressDialog.setProgress(message.equals("markRunActivity") ? 50 : 0);
				}
			}
		}
	}
}
