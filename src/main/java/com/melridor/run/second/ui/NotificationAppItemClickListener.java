/*
 * Toggles whether a tapped app is chosen for notifications. The choice is kept in two places: the
 * current device's details JSON, saved through deviceManager, and NotificationSetting's prefs.
 */
package com.melridor.run.second.ui;

import android.view.View;
import android.widget.AdapterView;

import org.json.JSONException;
import org.json.JSONObject;

import com.melridor.run.second.util.RunUtils;

class NotificationAppItemClickListener implements AdapterView.OnItemClickListener {

	final NotificationSetting parent;

	NotificationAppItemClickListener(NotificationSetting notificationSetting) {
		parent = notificationSetting;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
        	// The AdapterView parameter is also named parent, so the field has to be reached as
        	// this.parent.
        	JSONObject settings = new JSONObject(this.parent.currentDevice.getDetails());
        	boolean toggle = false;
        	String packageName = this.parent.appList.get(position).packageName;
        	// A package that is absent from the details counts as off, so the first tap turns it
        	// on.
        	if (!settings.optBoolean(packageName, false)) {
        		settings.put(packageName, true);
        		toggle = true;
        	} else {
        		settings.put(packageName, false);
        		toggle = false;
        	}
			this.parent.currentDevice.setDetails(settings.toString());
			RunUtils.deviceManager.saveDeviceInfo(this.parent.currentDevice, this.parent.currentDevice.getMacAddress());
			this.parent.prefs.edit().putBoolean(packageName, toggle).commit();
			this.parent.refreshList();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
