/*
 * Wipes the app's local state when a splash dialog button is pressed, then calls the activity's
 * onResume to start the splash over. In order it resets the device-manager tables, clears the
 * cloud account, removes bonded watches and blanks the last cloud update time. It then blanks the
 * stored MAC address of four watch types, each followed by its disconnect call, deletes the files
 * in the ActivityTracker folder and drops the cached user settings. Each preference write uses
 * commit, so every value is stored before the next step runs.
 */
package com.melridor.run.second.ui;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.melridor.run.second.cloud.login.AccountManager2;
import com.melridor.run.second.util.RunUtils;
import com.melridor.run.second.notification.NotificationListenerForRUN;

import java.io.File;

import tw.com.velrenia.io.GetFolder;

/*
    這個click listener用於從SplashActivity清除儲存在該應用程式裡面的資料,
    包含登入的資訊, 裝置的偏好設定, 本地快取檔案等等
*/
class ClearLocalDataListener implements DialogInterface.OnClickListener {
    final SplashActivity activity;

    ClearLocalDataListener(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // deviceManager is a static that may still be null, in which case the table reset is
        // skipped.
        if (RunUtils.deviceManager != null) {
            RunUtils.deviceManager.resetAllTables(true);
        }

        AccountManager2 cloudAccount =
                new AccountManager2();
        cloudAccount.clearAccount(activity);

        RunUtils.removeBondedWatchDevices(activity);

        // MODE_MULTI_PROCESS makes these preferences reload from disk across processes. An empty
        // string is stored in place of the value rather than removing the key.
        SharedPreferences settings =
            activity.getSharedPreferences("Cloud_API",
                    android.content.Context.MODE_MULTI_PROCESS);
        settings.edit().putString("lastUpdateTime", "").commit();

        settings =
            activity.getSharedPreferences("Seletc_XPRO_Setting",
                android.content.Context.MODE_MULTI_PROCESS);
        // Each watch type follows the same pair of steps: blank its macAddress, then have
        // NotificationListenerForRUN disconnect it.
        settings.edit().putString("macAddress", "").commit();
        NotificationListenerForRUN.disconnectXpro();

        settings =
            activity.getSharedPreferences("Seletc_110i_Setting",
                android.content.Context.MODE_MULTI_PROCESS);
        settings.edit().putString("macAddress", "").commit();
        NotificationListenerForRUN.disconnect110i();

        settings =
            activity.getSharedPreferences("Seletc_110i_Plus_Setting",
                android.content.Context.MODE_MULTI_PROCESS);
        settings.edit().putString("macAddress", "").commit();
        NotificationListenerForRUN.disconnectPlus110i();

        settings =
            activity.getSharedPreferences("Seletc_CareWatch_Setting",
                android.content.Context.MODE_MULTI_PROCESS);
        settings.edit().putString("macAddress", "").commit();
        NotificationListenerForRUN.disconnectCareWatch();

        // Only the folder's direct entries are deleted, each with one File.delete call whose
        // result is ignored. The folder itself is kept, and a null or empty path skips the step.
        String filePath = GetFolder.getFullPath("ActivityTracker", null,
                          activity);
        if (filePath != null && filePath.length() != 0) {
            File folder = new File(filePath);
            if (folder.isDirectory()) {
                String[] fileList = folder.list();
                for (int i = 0; i < fileList.length; ++i) {
                    File target = new File(folder, fileList[i]);
                    target.delete();
                }
            }
        }

        // Nulls the static cache so no settings from the cleared account stay in memory.
        RunUtils.userSettings = null;

        // Calling onResume directly reruns the splash checks against the emptied state.
        activity.onResume();
    }
}
