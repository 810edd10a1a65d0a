/*
 * Starts the share screen with an ActivityID extra of 0, then dismisses the dialog whose button
 * was pressed.
 */
package com.melridor.run.second.ui;

import android.content.DialogInterface;
import android.content.Intent;

/** Listener that opens share to facebook. */
class FacebookShareClickListener3 implements DialogInterface.OnClickListener {

	final DeviceCareWatchDetailActivity activity;

	FacebookShareClickListener3(
			DeviceCareWatchDetailActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.startActivity(new Intent(
				activity, FacebookShareActivity.class).putExtra(
				"ActivityID", 0));
		dialog.dismiss();
	}
}
