/*
 * Gets the list of security apps from RunUtils.getSecurityApps and shows it in the detection list.
 * When the list is null or empty, it goes straight on to scheduleSplashTimer.
 */
package com.melridor.run.second.ui;

import com.melridor.run.second.util.RunUtils;

import java.util.ArrayList;
import java.util.HashMap;

class LoadAppListRunnable2 implements Runnable {
    final SplashActivity activity;

    LoadAppListRunnable2(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        ArrayList<HashMap<String, Object>> appList =
                RunUtils.getSecurityApps(activity);
        if (appList != null && appList.size() > 0) {
            activity.showDetectionList(appList);
        } else {
            activity.scheduleSplashTimer();
        }
    }
}
