/*
 * Receives progress from the CareWatch sync service, keyed by a tag string, and updates fields of
 * the activity: progressDialog, syncing, syncedCount and pendingAction. The meaning of errorCode
 * depends on the tag. On failure it is a SyncState ordinal, and during progress it is the current
 * position. Failure and completion both clear the profile's incoming-busy flag. Completion either
 * shows the result directly or continues into a cloud sync.
 */
package com.melridor.run.second.ui;

import android.app.AlertDialog;

import com.melridor.run.second.R;
import com.melridor.run.second.ble.gatt.CareWatchConfig;
import com.melridor.run.second.ble.sync.RunSyncServiceForCareWatch;
import com.melridor.run.second.util.RunUtils;

import java.util.HashMap;

/**
 * The {@code SyncStatusListener2} receives progress from the CareWatch sync
 * service to monitor sync operation.
 */
class SyncStatusListener2 implements RunSyncServiceForCareWatch.SyncListener {

	final DeviceCareWatchDetailActivity activity;

	SyncStatusListener2(DeviceCareWatchDetailActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onSyncProgress(final String tag, final int dataLength,
			final int progress, final int max, int errorCode) {

		// Unknown tags are ignored.
		if (tag.equals("Sync Failed")) {
			CareWatchConfig.profile.setIncomingBusy(false);
			// The progress dialog is cleared to null, so later progress tags skip their updates.
			if (activity.progressDialog != null && !activity.isFinishing()) {
				activity.progressDialog.dismiss();
				activity.progressDialog = null;
			}
			activity.refreshDeviceInfo();
			// The error dialog and analytics event appear only while syncing is true, and the flag
			// is cleared at once so a repeated failure is not reported twice.
			if (activity.syncing) {
				activity.syncing = false;
				String errorMessage = new StringBuilder(
						activity.getString(R.string.STRING_M3_5_SYNC_MSG03))
						.append("\n\n(Error Code:").toString();
				String errorCodeString = String.format("(%d) ", errorCode);
				// errorCode is taken as a SyncState ordinal. For example, 0 gives Initial, and the
				// final message reads the failure text plus "\n\n(Error Code:(0) Initial)".
				RunSyncServiceForCareWatch.SyncState codeState = RunSyncServiceForCareWatch.SyncState.values()[errorCode];
				switch (codeState) {
				case Initial:
					errorCodeString += "Initial";
					break;
				case ConnectionDevice:
					errorCodeString += "ConnectionDevice";
					break;
				case StartActivityTransmission:
					errorCodeString += "StartActivityTransmission";
					break;
				case GetTotalActivityRecords:
					errorCodeString += "GetTotalActivityRecords";
					break;
				case GetActivitySummary:
					errorCodeString += "GetActivitySummary";
					break;
				case GetActivityLap:
					errorCodeString += "GetActivityLap";
					break;
				case GetTotalActivityNmeaRrcords:
					errorCodeString += "GetTotalActivityNmeaRrcords";
					break;
				case GetActivityNmeaData:
					errorCodeString += "GetActivityNmeaData";
					break;
				case GetTotalFitnessData:
					errorCodeString += "GetTotalFitnessData";
					break;
				case GetFitnessData:
					errorCodeString += "GetFitnessData";
					break;
				case GetDeviceFirmwareVersion:
					errorCodeString += "GetDeviceFirmwareVersion";
					break;
				case SetStepGoal:
					errorCodeString += "SetStepGoal";
					break;
				case GetCookie:
					errorCodeString += "GetCookie";
					break;
				case UploadToCloud:
					errorCodeString += "UploadToCloud";
					break;
				case BroadCast:
					errorCodeString += "BroadCast";
					break;
				case fetchNewDataFromCloud:
					errorCodeString += "fetchNewDataFromCloud";
					break;
				case MarkRunActivity:
					errorCodeString += "MarkRunActivity";
					break;
				case StopActivityTransmission:
					errorCodeString += "StopActivityTransmission";
					break;
				case DeviceSyncError:
					errorCodeString += "DeviceSyncError";
					break;
				case CloudSyncError:
					errorCodeString += "CloudSyncError";
					break;
				case End:
					errorCodeString += "End";
					break;
				}
				errorMessage += errorCodeString + ")";
				if (!activity.isFinishing()) {
					new AlertDialog.Builder(activity)
							.setMessage(errorMessage)
							.setPositiveButton(R.string.STRING_BUTTON_OK, null)
							.setNegativeButton(
									R.string.STRING_M3_5_NEED_HELP,
									new SyncHelpClickListener(this) ).show();
				}
				// The analytics event gets the same code string the user sees, such as "(0)
				// Initial".
				HashMap<String, String> syncErrorMap = new HashMap<String, String>();
				syncErrorMap.put("errorCode", errorCodeString);
				com.umeng.analytics.MobclickAgent.onEvent(activity, "SyncFailed", syncErrorMap);
			}
		} else if (tag.equals("Sync Complete")) {
			CareWatchConfig.profile.setIncomingBusy(false);
			com.umeng.analytics.MobclickAgent.onEvent(activity, "SyncComplete");
			// dataLength here is the number of items synced.
			activity.syncedCount = dataLength;
			// With nothing synced there is nothing to upload, so the result is shown without a
			// cloud call.
			if (activity.syncedCount == 0) {
				activity.showSyncResult(true, false);
			} else {
				// pendingAction is set before the cloud sync starts, because the login callback in
				// CareWatchDetailCloudListener dispatches on it.
				activity.pendingAction = RunUtils.DeviceCommand.listUserAccount;
				RunUtils.startCloudSync(activity,
						activity.syncCallback);
			}
		} else if (tag.equals("UpdateNmea")) {
			if (activity.progressDialog != null) {
				// Only a non-zero max or position changes the bar. For example, max 10 and
				// errorCode 4 show 4 of 10.
				if (errorCode != 0 || max != 0) {
					String message = String.format(
							activity.getString(R.string.STRING_M3_5_SYNC_TOTAL_ACTIVITY),
							dataLength)
							+ "\n";
					message += String.format(
							activity.getString(R.string.STRING_M3_5_SYNC_SYNC_ACTIVITY_DATA_ANDROID,
									progress, dataLength));
					activity.progressDialog.setMessage(message);
					if (max != 0) {
						activity.progressDialog.setMax(max);
					}
					if (errorCode != 0) {
						activity.progressDialog.setProgress(errorCode);
					}
				}
			}
		} else if (tag.equals("UpdateDailyData")) {
			// The bar range is the total day count and its position is the current count.
			if (activity.progressDialog != null) {
				activity.progressDialog
						.setMessage(activity
								.getString(R.string.STRING_M3_5_SYNC_GET_STEPS_DATA));
				activity.progressDialog.setMax(dataLength);
				activity.progressDialog.setProgress(progress);
			}
		} else if (tag.equals("markRunActivity")
				|| tag.equals("uploadActivitiesToCloud")) {
			if (activity.progressDialog != null) {
				String message;
				// A zero dataLength means no activities, so only the steps upload text is shown.
				if (dataLength == 0) {
					message = activity
							.getString(R.string.STRING_M3_5_SYNC_UPLOAD_STEPS_DATA);
				} else {
					message = String
							.format(activity
									.getString(R.string.STRING_M3_5_SYNC_TOTAL_ACTIVITY),
									dataLength)
							+ "\n"
							+ activity
									.getString(R.string.STRING_M3_5_SYNC_UPLOAD_ACTIVITY);
				}
				activity.progressDialog.setMessage(message);
				// The range becomes 100, so the bar reads as a percentage.
				if (max != 0) {
					activity.progressDialog.setMax(100);
				}
				if (errorCode != 0) {
					// Integer percent of max, so 3 of 4 gives 75. With no count, markRunActivity
					// shows 50 and upload shows 0.
					activity.progressDialog.setProgress(errorCode * 100 / max);
				} else {
					activity.progressDialog
							.setProgress(tag.equals("markRunActivity") ? 50 : 0);
				}
			}
		}
	}

}
