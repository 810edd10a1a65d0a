/*
 * Collects the security apps through RunUtils and passes the list, one map per app, to the help
 * screen for display.
 */
package com.melridor.run.second.ui;

import com.melridor.run.second.util.RunUtils;

import java.util.ArrayList;
import java.util.HashMap;

class HelpLoadAppsRunnable implements Runnable {
    final HelpActivity activity;

    HelpLoadAppsRunnable(HelpActivity helpactivity)
    {
        super();
        activity = helpactivity;
    }

    @Override
    public void run()
    {
        ArrayList<HashMap<String, Object>> arraylist = RunUtils.getSecurityApps(activity);
        activity.showDetectionResults(arraylist);
    }
}
