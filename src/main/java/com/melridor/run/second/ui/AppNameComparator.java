/*
 * Orders NotificationSetting.AppInfo entries alphabetically by label, so that LoadAppListRunnable
 * can sort the app list it builds.
 */
package com.melridor.run.second.ui;

import java.util.Comparator;

class AppNameComparator implements Comparator {

	final LoadAppListRunnable parent;

	AppNameComparator(LoadAppListRunnable loadAppListRunnable) {
		parent = loadAppListRunnable;
	}
	
	@Override
	public int compare(Object myObj1, Object myObj2) {
		return compareByName((NotificationSetting.AppInfo) myObj1, (NotificationSetting.AppInfo) myObj2);
	}

	public int compareByName(NotificationSetting.AppInfo app1, NotificationSetting.AppInfo app2) {
		// String.compareTo is case-sensitive, so uppercase labels sort first: "Zoo" comes before
		// "apple".
		return app1.label.compareTo(app2.label);
	}
}
