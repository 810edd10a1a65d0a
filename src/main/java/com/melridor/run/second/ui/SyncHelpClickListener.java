/*
 * Serves as the help button of the sync failure dialog built in SyncStatusListener2 and opens
 * DirectionActivity. The AlertDialog closes by itself when the button is pressed.
 */
package com.melridor.run.second.ui;

import android.content.DialogInterface;
import android.content.Intent;

/** Dialog listener triggered when user needs help with sync issue. */
class SyncHelpClickListener implements DialogInterface.OnClickListener {

	final SyncStatusListener2 listener;

	SyncHelpClickListener(SyncStatusListener2 listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		listener.activity
				.startActivity(new Intent(
						listener.activity, DirectionActivity.class));

	}

}
