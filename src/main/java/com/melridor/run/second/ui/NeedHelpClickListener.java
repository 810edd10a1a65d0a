/*
 * Opens the direction screen from the Need help button of the sync failure dialog built in
 * SyncProgressListener, reaching the activity through that listener.
 */
package com.melridor.run.second.ui;

import android.content.DialogInterface;
import android.content.Intent;

class NeedHelpClickListener implements DialogInterface.OnClickListener {

	final SyncProgressListener listener;

	NeedHelpClickListener(SyncProgressListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		listener.activity.startActivity(new Intent(listener.activity, DirectionActivity.class));
	}
}
