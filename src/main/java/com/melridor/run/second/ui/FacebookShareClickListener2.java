/*
 * Opens the Facebook share screen with ActivityID 0 when the dialog button is pressed, then
 * dismisses the dialog; the activity itself stays open.
 */
package com.melridor.run.second.ui;

import android.content.DialogInterface;
import android.content.Intent;

class FacebookShareClickListener2 implements DialogInterface.OnClickListener {

	final Device110iPlusDetailActivity activity;

	FacebookShareClickListener2(Device110iPlusDetailActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.startActivity(new Intent(activity, FacebookShareActivity.class).putExtra("ActivityID", 0));
		dialog.dismiss();
	}
}
