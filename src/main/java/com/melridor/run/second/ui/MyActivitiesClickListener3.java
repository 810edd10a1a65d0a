package com.melridor.run.second.ui;

import android.content.DialogInterface;
import android.content.Intent;

/** Listener that moves to the My Activities page and closes the current page. */
class MyActivitiesClickListener3 implements DialogInterface.OnClickListener {

	final DeviceCareWatchDetailActivity activity;

	MyActivitiesClickListener3(DeviceCareWatchDetailActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The detail page finishes after launching, so back does not return to it.
		activity.startActivity(new Intent(
				activity, MyActivitiesActivity.class));
		activity.finish();
	}

}
