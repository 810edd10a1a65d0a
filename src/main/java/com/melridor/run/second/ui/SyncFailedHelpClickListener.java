/*
 * Need-help button of the sync-failure dialog built by SyncEventListener: opens DirectionActivity
 * from that listener's activity.
 */
package com.melridor.run.second.ui;

import android.content.DialogInterface;
import android.content.Intent;

class SyncFailedHelpClickListener implements android.content.DialogInterface.OnClickListener {

	final SyncEventListener listener;

	SyncFailedHelpClickListener(SyncEventListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		this.listener.activity.startActivity(new Intent(this.listener.activity, DirectionActivity.class));
	}
}
