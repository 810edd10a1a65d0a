/*
 * Builds NotificationSetting's list of launchable installed apps, sorted by label, and then asks
 * the screen to refresh. The loading flag on NotificationSetting stops later runs from rebuilding
 * the list, but refreshList is called either way. Apps that have no launch intent lose their saved
 * preference.
 */
package com.melridor.run.second.ui;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.melridor.run.second.util.RunUtils;

class LoadAppListRunnable implements Runnable {

	final NotificationSetting parent;

	LoadAppListRunnable(NotificationSetting notificationSetting) {
		parent = notificationSetting;
	}
	
	@Override
	public void run() {
		// Once loading is true, a run skips the rebuild and only calls refreshList.
		if (!parent.loading) {
			parent.loading = true;
			PackageManager packagemanager = parent.getPackageManager();
			List<ApplicationInfo> packageList = packagemanager.getInstalledApplications(PackageManager.GET_META_DATA);
			parent.appList = new ArrayList<NotificationSetting.AppInfo>();
			for (ApplicationInfo appInfo : packageList) {
				// only launchable apps other than this one can be chosen
				if (!appInfo.packageName.equalsIgnoreCase("com.melridor.run.second")) {
					Intent launchIntent = packagemanager.getLaunchIntentForPackage(appInfo.packageName);
					if (launchIntent != null) {
						parent.appList.add(parent.new AppInfo(RunUtils.getAppLabel(parent, appInfo.packageName), appInfo.packageName));
					} else {
						// A non-launchable app's key is first written as false and then removed,
						// so it ends with no entry in prefs.
						parent.prefs.edit().putBoolean(appInfo.packageName, false).commit();
						parent.prefs.edit().remove(appInfo.packageName).commit();
					}
				}
			}
			AppNameComparator comparator = new AppNameComparator(this);
			Collections.sort(parent.appList, comparator);
		}
		parent.refreshList();
	}
}
