/*
 * Handles a dialog button: opens the share activity with extra ActivityID set to 0, then dismisses
 * the dialog that was clicked.
 */
package com.melridor.run.second.ui;

import android.content.DialogInterface;
import android.content.Intent;

class FacebookShareClickListener4 implements android.content.DialogInterface.OnClickListener {

	final DeviceXPRODetailActivity activity;

	FacebookShareClickListener4(DeviceXPRODetailActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		this.activity.startActivity(new Intent(this.activity, FacebookShareActivity.class).putExtra("ActivityID", 0));
		dialog.dismiss();
	}
}
