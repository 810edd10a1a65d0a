package com.melridor.run.second.ui;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melridor.run.second.R;
import com.melridor.run.second.ble.gatt.BleManager;
import com.melridor.run.second.ble.sync.RunSyncServiceFor820i;
import com.melridor.run.second.util.RunUtils;

import java.util.HashMap;

/**
 * Progress listener for the 820i sync service that drives the detail screen's dialogs from string
 * events. Both failure and completion disconnect through BleManager. On failure it tears down the
 * dialogs and refreshes device info; if a sync was running, it also shows an error alert and logs
 * an analytics event. On completion it stores the synced count and starts a cloud sync for the
 * account list. NMEA and upload events update the progress dialog, EPO events lazily build and
 * update a separate ephemeris dialog cached on the activity, and any other event string is
 * ignored.
 */
class SyncStatusHandler implements RunSyncServiceFor820i.ProgressListener {
    /**
     * Screen whose dialog and view fields this handler reads and replaces; the EPO dialog
     * listeners reach the activity through this field.
     */
    final Device820iDetailActivity activity;

    SyncStatusHandler(Device820iDetailActivity device820idetailactivity) {
        super();
        this.activity = device820idetailactivity;
        return;
    }

    // On "Sync Failed" the last argument carries the ordinal of the state in which the sync failed.
    @Override
    public void onProgress(String event, int total, int current, int max, int progress) {
        // The meaning of the numeric arguments depends on the event: Sync Complete reads only
        // total, UpdateEPO reads total and current, and the NMEA and upload events read all four.
        if (event.equals("Sync Failed")) {
            BleManager.disconnect3();
            // Dismissal is skipped while the screen is finishing, and in that case the fields keep
            // their old references.
            if (this.activity.progressDialog != null && !this.activity.isFinishing()) {
                this.activity.progressDialog.dismiss();
                this.activity.progressDialog = null;
            }
            if (this.activity.alertDialog != null && !this.activity.isFinishing()) {
                this.activity.alertDialog.dismiss();
                // Nulling progressBar and the two text views makes the UpdateEPO branch inflate a
                // fresh dialog next time. checkBox and actionButton stay set, but one null field
                // is enough to trigger the rebuild.
                this.activity.alertDialog = null;
                this.activity.progressBar = null;
                this.activity.statusText = null;
                this.activity.subtitleText = null;
            }
            // This runs even when no sync was flagged, so the screen reflects the device state
            // after any failure.
            this.activity.refreshDeviceInfo();
            if (this.activity.syncing) {
                // Clearing syncing before the alert means that a repeated failure report for the
                // same sync shows nothing more.
                this.activity.syncing = false;
                String message = (new StringBuilder(String.valueOf(this.activity.getString(R.string.STRING_M3_5_SYNC_MSG03)))).append("\n\n(Error Code:").toString();
                String errorCode = String.format("(%d) ", new Object[]{Integer.valueOf(progress)});
                // values()[progress] throws ArrayIndexOutOfBoundsException when progress is
                // negative or not below the number of constants. Each case appends the constant's
                // own spelling, and the default case leaves only the number.
                switch (RunSyncServiceFor820i.SyncState.values()[progress]) {
                    case Initial:
                        errorCode = new StringBuilder(String.valueOf(errorCode)).append("Initial").toString();
                        break;
                    case ConnectionDevice:
                        errorCode = new StringBuilder(String.valueOf(errorCode)).append("ConnectionDevice").toString();
                        break;
                    case StartActivityTransmission:
                        errorCode = new StringBuilder(String.valueOf(errorCode)).append("StartActivityTransmission").toString();
                        break;
                    case GetTotalActivityRecords:
                        errorCode = new StringBuilder(String.valueOf(errorCode)).append("GetTotalActivityRecords").toString();
                        break;
                    case GetActivitySummary:
                        errorCode = new StringBuilder(String.valueOf(errorCode)).append("GetActivitySummary").toString();
                        break;
                    case GetActivityLap:
                        errorCode = new StringBuilder(String.valueOf(errorCode)).append("GetActivityLap").toString();
                        break;
                    case GetTotalActivityNmeaRrcords:
                        errorCode = new StringBuilder(String.valueOf(errorCode)).append("GetTotalActivityNmeaRrcords").toString();
                        break;
                    case GetActivityNmeaData:
                        errorCode = new StringBuilder(String.valueOf(errorCode)).append("GetActivityNmeaData").toString();
                        break;
                    case GetDeviceFirmwareVersion:
                        errorCode = new StringBuilder(String.valueOf(errorCode)).append("GetDeviceFirmwareVersion").toString();
                        break;
                    case GetCookie:
                        errorCode = new StringBuilder(String.valueOf(errorCode)).append("GetCookie").toString();
                        break;
                    case UploadToCloud:
                        errorCode = new StringBuilder(String.valueOf(errorCode)).append("UploadToCloud").toString();
                        break;
                    case BroadCast:
                        errorCode = new StringBuilder(String.valueOf(errorCode)).append("BroadCast").toString();
                        break;
                    case fetchNewDataFromCloud:
                        errorCode = new StringBuilder(String.valueOf(errorCode)).append("fetchNewDataFromCloud").toString();
                        break;
                    case fetchEPOFileFromCloud:
                        errorCode = new StringBuilder(String.valueOf(errorCode)).append("fetchEPOFileFromCloud").toString();
                        break;
                    case startSendingEPOData:
                        errorCode = new StringBuilder(String.valueOf(errorCode)).append("startSendingEPOData").toString();
                        break;
                    case sendEPOData:
                        errorCode = new StringBuilder(String.valueOf(errorCode)).append("sendEPOData").toString();
                        break;
                    case stopSendingEPOData:
                        errorCode = new StringBuilder(String.valueOf(errorCode)).append("stopSendingEPOData").toString();
                        break;
                    case MarkRunActivity:
                        errorCode = new StringBuilder(String.valueOf(errorCode)).append("MarkRunActivity").toString();
                        break;
                    case StopActivityTransmission:
                        errorCode = new StringBuilder(String.valueOf(errorCode)).append("StopActivityTransmission").toString();
                        break;
                    case DeviceSyncError:
                        errorCode = new StringBuilder(String.valueOf(errorCode)).append("DeviceSyncError").toString();
                        break;
                    case CloudSyncError:
                        errorCode = new StringBuilder(String.valueOf(errorCode)).append("CloudSyncError").toString();
                        break;
                    case End:
                        errorCode = new StringBuilder(String.valueOf(errorCode)).append("End").toString();
                        break;
                    default:
                        break;
                }
                // For example, when progress is 5, the message ends with "(Error Code:(5) X)",
                // where X is the name of the constant at index 5.
                String fullMessage = new StringBuilder(String.valueOf(message)).append(errorCode).append(")").toString();
                // The alert is skipped while the screen is finishing, but the analytics event
                // below is still sent. Its negative button opens the help screen through
                // HelpClickListener2.
                if (!this.activity.isFinishing()) {
                    (new AlertDialog.Builder(this.activity)).setMessage(fullMessage).setPositiveButton(R.string.STRING_BUTTON_OK, null).setNegativeButton(R.string.STRING_M3_5_NEED_HELP, new HelpClickListener2(this)).show();
                }
                HashMap hashmap = new HashMap();
                // Analytics receives only the error code part, for example "(5) X", without the
                // localized text.
                hashmap.put("errorCode", errorCode);
                com.umeng.analytics.MobclickAgent.onEvent(this.activity, "SyncFailed", hashmap);
            }
        } else if (event.equals("Sync Complete")) {
            BleManager.disconnect3();
            com.umeng.analytics.MobclickAgent.onEvent(this.activity, "SyncComplete");
            // This dismisses without an isFinishing check and leaves statusText and subtitleText
            // set. Clearing progressBar alone still makes the next UpdateEPO rebuild the dialog.
            if (this.activity.alertDialog != null) {
                this.activity.alertDialog.dismiss();
                this.activity.alertDialog = null;
                this.activity.progressBar = null;
            }
            this.activity.syncedCount = total;
            // pendingAction is set before startCloudSync, the same order the delete handlers use
            // with this callback.
            this.activity.pendingAction = RunUtils.DeviceCommand.listUserAccount;
            RunUtils.startCloudSync(this.activity, this.activity.syncCallback);
        } else if (event.equals("UpdateNmea")) {
            if (this.activity.progressDialog != null) {
                String totalText = String.format(this.activity.getString(R.string.STRING_M3_5_SYNC_TOTAL_ACTIVITY), new Object[]{Integer.valueOf(total)});
                // For example, current 3 and total 10 produce the total line followed by the
                // per-activity line formatted with 3 and 10.
                String detailText = String.format(this.activity.getString(R.string.STRING_M3_5_SYNC_SYNC_ACTIVITY_DATA_ANDROID, new Object[]{Integer.valueOf(current), Integer.valueOf(total)}));
                this.activity.progressDialog.setMessage(new StringBuilder(String.valueOf(totalText)).append("\n").append(detailText).toString());
                // A zero max or progress leaves the previous value in place. max is set before
                // progress because ProgressBar clamps progress to its current max.
                if (max != 0) {
                    this.activity.progressDialog.setMax(max);
                }
                if (progress != 0) {
                    this.activity.progressDialog.setProgress(progress);
                }
            }
        } else if (event.equals("UpdateEPO")) {
            // Any null cached field triggers a full rebuild. For example, after Sync Complete
            // nulls progressBar, the next UpdateEPO inflates a new view even though checkBox is
            // still set.
            if (this.activity.alertDialog == null || this.activity.progressBar == null || this.activity.checkBox == null || this.activity.actionButton == null || this.activity.statusText == null || this.activity.subtitleText == null) {
                View view = this.activity.getLayoutInflater().inflate(R.layout.dailog_uploadephemeris, null);
                // While the screen is finishing, no dialog is shown, but the view fields below
                // still point into the inflated layout that is not on screen.
                if (!this.activity.isFinishing()) {
                    this.activity.alertDialog = (new AlertDialog.Builder(this.activity)).setView(view).setCancelable(false).show();
                }
                this.activity.progressBar = (ProgressBar) view.findViewById(R.id.pb_dialog_uploadephemeris_message);
                this.activity.statusText = (TextView) view.findViewById(R.id.tv_dialog_uploadephemeris_progress);
                this.activity.subtitleText = (TextView) view.findViewById(R.id.tv_dialog_uploadephemeris_count);
                this.activity.checkBox = (CheckBox) view.findViewById(R.id.cb_dialog_uploadephemeris);
                this.activity.actionButton = (Button) view.findViewById(R.id.btn_dialog_uploadephemeris);
                // findViewById returns null when the layout lacks the id, so each listener is
                // attached only if its view exists.
                if (this.activity.checkBox != null) {
                    this.activity.checkBox.setOnCheckedChangeListener(new EpoCheckListener(this));
                }
                if (this.activity.actionButton != null) {
                    this.activity.actionButton.setOnClickListener(new EpoRetryClickListener(this));
                }
            }
            if (this.activity.progressBar != null) {
                // Zero values are not applied; for example, an event with current 0 keeps the
                // earlier progress.
                if (total != 0) {
                    this.activity.progressBar.setMax(total);
                }
                if (current != 0) {
                    this.activity.progressBar.setProgress(current);
                }
            }
            if (this.activity.statusText != null && total != 0) {
                // For example, current 37 of total 120 gives 30.83, which "%.0f" shows as "31%".
                // The total != 0 guard keeps a NaN or infinite value off the label.
                float percent = (float) current * 100f / (float) total;
                this.activity.statusText.setText((new StringBuilder(String.valueOf(String.format("%.0f", new Object[]{Float.valueOf(percent)})))).append("%").toString());
            }
            if (this.activity.subtitleText != null) {
                // This count is written even when total is 0, giving "0/0".
                this.activity.subtitleText.setText(String.format("%d/%d", new Object[]{Integer.valueOf(current), Integer.valueOf(total)}));
            }
        } else if (event.equals("markRunActivity") || event.equals("uploadActivitiesToCloud")) {
            // Both upload-phase events close the EPO dialog and null alertDialog and progressBar,
            // so a later UpdateEPO rebuilds it.
            if (this.activity.alertDialog != null) {
                this.activity.alertDialog.dismiss();
                this.activity.alertDialog = null;
                this.activity.progressBar = null;
            }
            if (this.activity.progressDialog != null) {
                String totalText = String.format(this.activity.getString(R.string.STRING_M3_5_SYNC_TOTAL_ACTIVITY), new Object[]{Integer.valueOf(total)});
                String uploadText = this.activity.getString(R.string.STRING_M3_5_SYNC_UPLOAD_ACTIVITY);
                this.activity.progressDialog.setMessage(new StringBuilder(String.valueOf(totalText)).append("\n").append(uploadText).toString());
                // The dialog max is fixed at 100, and progress is sent as a percentage of max
                // using integer division. For example, progress 45 of max 180 gives 4500 / 180 =
                // 25.
                if (max != 0) {
                    this.activity.progressDialog.setMax(100);
                }
                if (progress != 0) {
                    this.activity.progressDialog.setProgress((progress * 100) / max);
                }
            }
        }
    }
}
