/*
 * Turns progress reports from the 110i sync service into updates on the detail screen, chosen by
 * the syncCode string. A failure clears the device's incoming-busy flag, closes the progress
 * dialog and refreshes device info. While the syncing flag is set, it also shows an alert naming
 * the failed SyncState and logs a SyncFailed analytics event. On completion it clears the busy
 * flag too, and either finishes at once when the count is zero or starts a cloud sync for the
 * account list. The other codes rewrite the progress dialog's message, max and progress.
 */
package com.melridor.run.second.ui;

import android.app.AlertDialog;

import com.melridor.run.second.R;
import com.melridor.run.second.ble.gatt.Watch110iConfig;
import com.melridor.run.second.ble.sync.RunSyncServiceFor110i;
import com.melridor.run.second.notification.NotificationListenerForRUN;
import com.melridor.run.second.util.RunUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

class SyncStatusListener implements RunSyncServiceFor110i.SyncCallback {
    final Device110iDetailActivity activity;

    SyncStatusListener(Device110iDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSyncStatus(String syncCode, int data1, int data2, int tail1, int tail2) {
        if(syncCode.equals("Sync Failed")) {
            // Cleared whether or not the activity is finishing, because it is shared device state
            // rather than UI.
            Watch110iConfig.DEVICE_CONFIG.setIncomingBusy(false);
            if(this.activity.syncProgressDialog != null && !this.activity.isFinishing()) {
                this.activity.syncProgressDialog.dismiss();
                // Nulling the field after dismiss makes every later progress branch, each of which
                // checks for null, leave the closed dialog alone.
                this.activity.syncProgressDialog = null;
            }

            this.activity.refreshDeviceInfo();
            // The alert and the event appear only while syncing is set. Resetting it here means a
            // repeated failure report does not show them twice.
            if(this.activity.syncing) {
                this.activity.syncing = false;
                // The final text is the localized message, a blank line, then "(Error Code:", the
                // code and ")". For example, tail2 = 3 ends it with "(Error Code:(3) " followed by
                // the name of the state at ordinal 3 and ")".
                String message = String.valueOf(this.activity.getString(R.string.STRING_M3_5_SYNC_MSG03)) + "\n\n(Error Code:";
                String errorCode = String.format("(%d) ", tail2);
                // tail2 must be a valid SyncState ordinal, or values()[tail2] throws. Each case
                // appends its constant's own name; a state with no case keeps only the numeric
                // prefix.
                switch(RunSyncServiceFor110i.SyncState.values()[tail2]) {
                    case Initial:
                        errorCode = String.valueOf(errorCode) + "Initial";
                        break;
                    case ConnectionDevice:
                        errorCode = String.valueOf(errorCode) + "ConnectionDevice";
                        break;
                    case StartActivityTransmission:
                        errorCode = String.valueOf(errorCode) + "StartActivityTransmission";
                        break;
                    case GetTotalActivityRecords:
                        errorCode = String.valueOf(errorCode) + "GetTotalActivityRecords";
                        break;
                    case GetActivitySummary:
                        errorCode = String.valueOf(errorCode) + "GetActivitySummary";
                        break;
                    case GetActivityLap:
                        errorCode = String.valueOf(errorCode) + "GetActivityLap";
                        break;
                    case GetTotalActivityNmeaRrcords:
                        errorCode = String.valueOf(errorCode) + "GetTotalActivityNmeaRrcords";
                        break;
                    case GetActivityNmeaData:
                        errorCode = String.valueOf(errorCode) + "GetActivityNmeaData";
                        break;
                    case GetTotalFitnessData:
                        errorCode = String.valueOf(errorCode) + "GetTotalFitnessData";
                        break;
                    case GetFitnessData:
                        errorCode = String.valueOf(errorCode) + "GetFitnessData";
                        break;
                    case GetDeviceFirmwareVersion:
                        errorCode = String.valueOf(errorCode) + "GetDeviceFirmwareVersion";
                        break;
                    case SetStepGoal:
                        errorCode = String.valueOf(errorCode) + "SetStepGoal";
                        break;
                    case GetCookie:
                        errorCode = String.valueOf(errorCode) + "GetCookie";
                        break;
                    case UploadToCloud:
                        errorCode = String.valueOf(errorCode) + "UploadToCloud";
                        break;
                    case BroadCast:
                        errorCode = String.valueOf(errorCode) + "BroadCast";
                        break;
                    case fetchNewDataFromCloud:
                        errorCode = String.valueOf(errorCode) + "fetchNewDataFromCloud";
                        break;
                    case MarkRunActivity:
                        errorCode = String.valueOf(errorCode) + "MarkRunActivity";
                        break;
                    case StopActivityTransmission:
                        errorCode = String.valueOf(errorCode) + "StopActivityTransmission";
                        break;
                    case DeviceSyncError:
                        errorCode = String.valueOf(errorCode) + "DeviceSyncError";
                        break;
                    case CloudSyncError:
                        errorCode = String.valueOf(errorCode) + "CloudSyncError";
                        break;
                    case End:
                        errorCode = String.valueOf(errorCode) + "End";
                        break;
                }

                message = String.valueOf(message) + errorCode + ")";
                if(!this.activity.isFinishing()) {
                    new AlertDialog.Builder(this.activity).setMessage(message).setPositiveButton(
                            R.string.STRING_BUTTON_OK, null).setNegativeButton(
                            R.string.STRING_M3_5_NEED_HELP, new HelpClickListener(this)).show();
                }

                HashMap<String, String> map = new HashMap<String, String>();
                // The analytics event carries the same "(n) Name" text the user sees.
                map.put("errorCode", errorCode);
                MobclickAgent.onEvent(this.activity, "SyncFailed", map);
            }
        }
        else if(syncCode.equals("Sync Complete")) {
            Watch110iConfig.DEVICE_CONFIG.setIncomingBusy(false);
            if(this.activity.shouldSwitchToSyncMode()) {
                // Runs only when shouldSwitchToSyncMode returns true; the Sync Complete path
                // continues either way.
                NotificationListenerForRUN.connect110i(false);
            }

            MobclickAgent.onEvent(this.activity, "SyncComplete");
            // data1 is the count reported with Sync Complete. Zero skips the cloud step and
            // reports a finished sync with no partner.
            this.activity.syncCount = data1;
            if(this.activity.syncCount == 0) {
                this.activity.onSyncFinished(true, false);
            }
            else {
                // CloudSyncCallback switches on pendingAction to pick its request, so the value is
                // set before the cloud sync starts.
                this.activity.pendingAction = RunUtils.DeviceCommand.listUserAccount;
                RunUtils.startCloudSync(this.activity, this.activity.dataListener);
            }
        }
        else if(syncCode.equals("UpdateNmea")) {
            // Runs only when a tail value is non-zero. The text shows data1 as the activity total
            // and data2 of data1 as the current item, for example data2 = 2, data1 = 4. tail1 sets
            // the max and tail2 the progress, and a zero leaves the old value, so a partial report
            // does not reset the bar.
            if(this.activity.syncProgressDialog != null && (tail1 != 0 || tail2 != 0)) {
                this.activity.syncProgressDialog.setMessage(String.valueOf(String.format(
                        this.activity.getString(R.string.STRING_M3_5_SYNC_TOTAL_ACTIVITY), data1)) + "\n" + String.format(
                        this.activity.getString(R.string.STRING_M3_5_SYNC_SYNC_ACTIVITY_DATA_ANDROID, data2, data1)));
                if(tail1 != 0) {
                    this.activity.syncProgressDialog.setMax(tail1);
                }

                if(tail2 != 0) {
                    this.activity.syncProgressDialog.setProgress(tail2);
                }
            }
        }
        else if(syncCode.equals("UpdateDailyData")) {
            if(this.activity.syncProgressDialog != null) {
                this.activity.syncProgressDialog.setMessage(this.activity.getString(
                        R.string.STRING_M3_5_SYNC_GET_STEPS_DATA));
                // data1 and data2 are used directly as max and progress.
                this.activity.syncProgressDialog.setMax(data1);
                this.activity.syncProgressDialog.setProgress(data2);
            }
        }
        else if(syncCode.equals("markRunActivity") || syncCode.equals("uploadActivitiesToCloud")) {
            if(this.activity.syncProgressDialog != null) {
                // With data1 = 0 only the step upload text is shown. Otherwise the activity total
                // is shown, followed by the upload line.
                String status = data1 == 0 ? this.activity.getString(R.string.STRING_M3_5_SYNC_UPLOAD_STEPS_DATA) : String.valueOf(
                        String.format(this.activity.getString(R.string.STRING_M3_5_SYNC_TOTAL_ACTIVITY), data1)) + "\n" + this.activity.getString(
                        R.string.STRING_M3_5_SYNC_UPLOAD_ACTIVITY);
                this.activity.syncProgressDialog.setMessage(status);
                // With tail1 non-zero the bar becomes a percentage. For example, tail2 = 3 of
                // tail1 = 12 gives 3*100/12 = 25.
                if(tail1 != 0) {
                    this.activity.syncProgressDialog.setMax(100);
                }

                if(tail2 != 0) {
                    this.activity.syncProgressDialog.setProgress(tail2 * 100 / tail1);
                }
                else {
                    // With no item progress yet, markRunActivity shows 50 and
                    // uploadActivitiesToCloud shows 0.
                    this.activity.syncProgressDialog.setProgress(syncCode.equals("markRunActivity") ? 50 : 0);
                }
            }
        }
    }
}
