/*
 * Switches from the device detail screen to the activities list when the dialog button is pressed,
 * and finishes the detail activity so it is not left behind.
 */
package com.melridor.run.second.ui;

import android.content.DialogInterface;
import android.content.Intent;

class MyActivitiesClickListener2 implements DialogInterface.OnClickListener {

	final Device110iPlusDetailActivity activity;

	MyActivitiesClickListener2(Device110iPlusDetailActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.startActivity(new Intent(activity, MyActivitiesActivity.class));
		activity.finish();
	}
}
