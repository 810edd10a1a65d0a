/*
 * Reacts to the watch sync service's progress reports according to the state string. On failure it
 * closes the progress dialog, refreshes the device info and, if a sync was flagged, shows and logs
 * an error naming the stage. On completion it either shows the result or starts a cloud sync.
 * Other states update the dialog's text, maximum and position.
 */
package com.melridor.run.second.ui;

import android.app.AlertDialog;

import com.melridor.run.second.R;
import com.melridor.run.second.ble.gatt.Watch790Config;
import com.melridor.run.second.ble.sync.RunSyncServiceFor790;
import com.melridor.run.second.util.RunUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

class SyncProgressListener2 implements RunSyncServiceFor790.SyncCallback {

  final Device790DetailActivity activity;

  SyncProgressListener2(Device790DetailActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onProgress(String state, int progress, int totalCount, int max, int returnValue) {

    if (state.equals("Sync Failed")) {
      Watch790Config.DEVICE_CONFIG.setIncomingBusy(false);

      if (activity.syncProgressDialog != null && !activity.isFinishing()) {
        activity.syncProgressDialog.dismiss();
        activity.syncProgressDialog = null;
      }
      activity.refreshDeviceInfo();
      // Without the syncInProgress flag, a failure only closes the dialog and refreshes the device
      // info, with no alert or analytics event.
      if (activity.syncInProgress) {
        activity.syncInProgress = false;
        String msg = activity.getString(R.string.STRING_M3_5_SYNC_MSG03) + "\n\n(Error Code:";
        // returnValue is both printed and used as a SyncState ordinal, so 3 gives "(3) " followed
        // by the name of the constant with ordinal 3.
        String value = (String.format("(%d) ", returnValue));
        RunSyncServiceFor790.SyncState errType = RunSyncServiceFor790.SyncState.values()[returnValue];
        switch (errType) {
          case Initial:
            value += "Initial";
            break;
          case ConnectionDevice:
            value += "ConnectionDevice";
            break;
          case GetTotalActivityRecords:
            value += "GetTotalActivityRecords";
            break;
          case GetActivityBlock:
            value += "GetActivityBlock";
            break;
          case GetActivityBlockPacket:
            value += "GetActivityBlockPacket";
            break;
          case GetDeviceFirmwareVersion:
            value += "GetDeviceFirmwareVersion";
            break;
          case GetCookie:
            value += "GetCookie";
            break;
          case UploadToCloud:
            value += "UploadToCloud";
            break;
          case BroadCast:
            value += "BroadCast";
            break;
          case fetchNewDataFromCloud:
            value += "fetchNewDataFromCloud";
            break;
          case MarkRunActivity:
            value += "MarkRunActivity";
            break;
          case DeviceSyncError:
            value += "DeviceSyncError";
            break;
          case CloudSyncError:
            value += "CloudSyncError";
            break;
          default:
            break;
        }
        // For ordinal 3 the message ends with "(Error Code:(3) " plus the constant name and ")",
        // and that same value string becomes the analytics errorCode.
        msg = msg + value + ")";

        if (!activity.isFinishing()) {
          new AlertDialog.Builder(activity).setMessage(msg)
              .setPositiveButton(R.string.STRING_BUTTON_OK, null)
              .setNegativeButton(R.string.STRING_M3_5_NEED_HELP, new OpenHelpListener(this))
              .show();
        }
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("errorCode", value);
        MobclickAgent.onEvent(activity, "SyncFailed", map);
      }

    } else if (state.equals("Sync Complete")) {
      Watch790Config.DEVICE_CONFIG.setIncomingBusy(false);

      MobclickAgent.onEvent(activity, "SyncComplete");
      // Here progress is stored as syncCount; zero shows the result at once, otherwise state is
      // set first so a callback that switches on it, as CloudSyncCallback2 does, fetches the
      // account item.
      activity.syncCount = progress;
      if (activity.syncCount == 0) {
        activity.showSyncResult(true, false);
      } else {
        activity.state = RunUtils.DeviceCommand.listUserAccount;
        RunUtils.startCloudSync(activity, activity.syncCallback);
      }
    } else if (state.equals("UpdateNmea")) {

      // The dialog is updated only when there is a position or maximum to apply; a zero for either
      // leaves that setting unchanged.
      if (activity.syncProgressDialog != null && (returnValue != 0 || max != 0)) {
        activity.syncProgressDialog.setMessage((String.format(
            activity.getString(R.string.STRING_M3_5_SYNC_TOTAL_ACTIVITY), progress))
            + "\n"
            + String.format(
                activity.getString(R.string.STRING_M3_5_SYNC_SYNC_ACTIVITY_DATA_ANDROID,
                totalCount, progress)));

        if (max != 0) {
          activity.syncProgressDialog.setMax(max);
        }

        if (returnValue != 0) {
          activity.syncProgressDialog.setProgress(returnValue);
        }
      }
    } else if (state.equals("UpdateDailyData")) {
      if (activity.syncProgressDialog != null) {
        activity.syncProgressDialog
            .setMessage(activity.getString(R.string.STRING_M3_5_SYNC_GET_STEPS_DATA));

        // In this state progress is the maximum and totalCount the position; for example, progress
        // 7 and totalCount 3 show 3 of 7.
        activity.syncProgressDialog.setMax(progress);
        activity.syncProgressDialog.setProgress(totalCount);
      }
    } else if (state.equals("markRunActivity")
        || state.equals("uploadActivitiesToCloud")) {
      if (activity.syncProgressDialog != null) {
        String message = "";
        // A progress of 0 means there is no activity count to show, so only the upload-steps text
        // appears.
        if (progress == 0) {

          message = activity.getString(R.string.STRING_M3_5_SYNC_UPLOAD_STEPS_DATA);
          // 上傳 Steps data
        } else {
          message =
              (String.format(activity.getString(R.string.STRING_M3_5_SYNC_TOTAL_ACTIVITY),
                  progress)) + "\n"
                  + activity.getString(R.string.STRING_M3_5_SYNC_UPLOAD_ACTIVITY);
          // 上傳 total %d activities, 上傳中...
        }
        activity.syncProgressDialog.setMessage(message);
        // With a non-zero max the bar runs from 0 to 100 and returnValue becomes a percentage; for
        // example, 30 of a max of 120 gives 25.
        if (max != 0) {
          activity.syncProgressDialog.setMax(100);
        }
        if (returnValue != 0) {
          activity.syncProgressDialog.setProgress((returnValue * 100 / max));
        } else {
          // With no value yet, markRunActivity sets the bar at the midpoint 50, while uploading
          // starts at 0.
          activity.syncProgressDialog.setProgress((state.equals("markRunActivity")) ? 50 : 0);
        }
      }
    }
  }
}
