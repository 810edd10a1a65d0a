/*
 * Dialog button handler that calls MyActivitiesActivity's onSyncComplete, whichever button id it
 * receives.
 */
package com.melridor.run.second.ui;

import android.content.DialogInterface;

class MyActivitiesRefreshClickListener implements DialogInterface.OnClickListener {

	final MyActivitiesActivity parent;

	MyActivitiesRefreshClickListener(MyActivitiesActivity activitiesActivity) {
		parent = activitiesActivity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int id) {
		parent.onSyncComplete();
	}
}
