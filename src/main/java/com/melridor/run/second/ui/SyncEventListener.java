/*
 * Turns events from the watch sync service into updates of the activity's progress dialog and
 * result dialogs, chosen by the status string. A failure clears the profile's incoming-busy flag,
 * closes the progress dialog and refreshes the device info. Only when activity.syncing was set
 * does a failure also show an error dialog and log the failed step as an analytics event. A
 * completion clears the busy flag and either shows the result at once or sets syncState to
 * listUserAccount and starts the cloud sync, whose login callback reads that state.
 */
package com.melridor.run.second.ui;

import android.app.AlertDialog;

import com.melridor.run.second.R;
import com.melridor.run.second.ble.gatt.XProConfig;
import com.melridor.run.second.ble.sync.RunSyncServiceForXPRO;
import com.melridor.run.second.notification.NotificationListenerForRUN;
import com.melridor.run.second.util.RunUtils;

import java.util.HashMap;

class SyncEventListener implements RunSyncServiceForXPRO.SyncEventListener {

	final DeviceXPRODetailActivity activity;

	SyncEventListener(DeviceXPRODetailActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onEvent(String syncStatus, int totalDays, int daysProcessed, int totalActivities, int activitiesProcessed) {
		// Matching is by exact string, and the four counters mean different things for each
		// status, as the branches below show; unmatched statuses are ignored.
		if (syncStatus.equals("Sync Failed")) {
			XProConfig.profile.setIncomingBusy(false);
			if (this.activity.syncDialog != null && !this.activity.isFinishing()) {
				this.activity.syncDialog.dismiss();
				this.activity.syncDialog = null;
			}
			this.activity.refreshDeviceInfo();
			String title;
			// Clearing syncing first means a repeated failure event shows no second dialog.
			if (this.activity.syncing) {
				this.activity.syncing = false;
				title = this.activity.getString(R.string.STRING_M3_5_SYNC_MSG03);
				title = title + "\n\n(Error Code:";
				// on failure the last argument holds the index of the failed sync step
				String errorCode = String.format("(%d) ", new Object[]{ Integer.valueOf(activitiesProcessed) });
				// Each listed constant appends its own name, so activitiesProcessed 3 yields "(3)
				// " plus the name of SyncCommand.values()[3]; a constant not listed leaves only
				// "(3) ".
				switch (RunSyncServiceForXPRO.SyncCommand.values()[activitiesProcessed]) {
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
					default:
						break;
				}
				// The final message is the failure text, a blank line, then "(Error Code:(3)
				// Name)".
				title = title + errorCode + ")";
				if (!this.activity.isFinishing()) {
					new AlertDialog.Builder(this.activity).setMessage(title).setPositiveButton(R.string.STRING_BUTTON_OK, null).setNegativeButton(R.string.STRING_M3_5_NEED_HELP, new SyncFailedHelpClickListener(this)).show();
				}
				// The same code string, without the surrounding text, is sent as the errorCode
				// parameter of the SyncFailed event.
				final HashMap<String, String> param = new HashMap<>();
				param.put("errorCode", errorCode);
				com.umeng.analytics.MobclickAgent.onEvent(this.activity, "SyncFailed", param);
			}
		} else if (syncStatus.equals("Sync Complete")) {
			XProConfig.profile.setIncomingBusy(false);
			if (this.activity.needsFirmwareUpdate()) {
				NotificationListenerForRUN.connectXpro(false);
			}
			com.umeng.analytics.MobclickAgent.onEvent(this.activity, "SyncComplete");
			// On completion totalDays carries the synced count; zero skips the cloud step and
			// shows a success result directly.
			this.activity.syncCount = totalDays;
			if (this.activity.syncCount == 0) {
				this.activity.showSyncResult(true, false);
			} else {
				// syncState must be set before startCloudSync so the login callback picks the
				// account listing.
				this.activity.syncState = RunUtils.DeviceCommand.listUserAccount;
				RunUtils.startCloudSync(this.activity, this.activity.syncListener);
			}
		} else if (syncStatus.equals("UpdateNmea")) {
			// Events with both activity counters at zero leave the dialog untouched.
			if (this.activity.syncDialog != null && (totalActivities != 0 || activitiesProcessed != 0)) {
				this.activity.syncDialog.setMessage(String.format(this.activity.getString(R.string.STRING_M3_5_SYNC_TOTAL_ACTIVITY), new Object[]{ Integer.valueOf(totalDays) }) + "\n" + String.format(this.activity.getString(R.string.STRING_M3_5_SYNC_SYNC_ACTIVITY_DATA_ANDROID, new Object[]{ Integer.valueOf(daysProcessed), Integer.valueOf(totalDays) })));
				// The text uses the day counters while the bar uses the activity counters; a zero
				// counter leaves the bar's max or progress unchanged.
				if (totalActivities != 0) {
					this.activity.syncDialog.setMax(totalActivities);
				}
				if (activitiesProcessed != 0) {
					this.activity.syncDialog.setProgress(activitiesProcessed);
				}
			}
		} else if (syncStatus.equals("UpdateDailyData")) {
			if (this.activity.syncDialog != null) {
				this.activity.syncDialog.setMessage(this.activity.getString(R.string.STRING_M3_5_SYNC_GET_STEPS_DATA));
				this.activity.syncDialog.setMax(totalDays);
				this.activity.syncDialog.setProgress(daysProcessed);
			}
		} else if (syncStatus.equals("markRunActivity") || syncStatus.equals("uploadActivitiesToCloud")) {
			if (this.activity.syncDialog != null) {
				String uploadMessage;
				// totalDays zero means only step data is being uploaded; otherwise the activity
				// count is shown above the upload text.
				if (totalDays == 0) {
					uploadMessage = this.activity.getString(R.string.STRING_M3_5_SYNC_UPLOAD_STEPS_DATA);
				} else {
					uploadMessage = String.format(this.activity.getString(R.string.STRING_M3_5_SYNC_TOTAL_ACTIVITY), new Object[]{ Integer.valueOf(totalDays) }) + "\n" + this.activity.getString(R.string.STRING_M3_5_SYNC_UPLOAD_ACTIVITY);
				}
				this.activity.syncDialog.setMessage(uploadMessage);
				// With totalActivities nonzero the bar becomes a percentage: 3 of 12 processed
				// gives 3 * 100 / 12 = 25.
				if (totalActivities != 0) {
					this.activity.syncDialog.setMax(100);
				}
				if (activitiesProcessed != 0) {
					this.activity.syncDialog.setProgress(activitiesProcessed * 100 / totalActivities);
				} else {
					// Before any activity is counted, markRunActivity shows the bar half full and
					// an upload starts it empty.
					this.activity.syncDialog.setProgress(syncStatus.equals("markRunActivity") ? 50 : 0);
				}
			}
		}
	}
}
