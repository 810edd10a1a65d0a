/*
 * Ends the whole process with exit status zero as soon as the dialog it is attached to is
 * cancelled.
 */
package com.melridor.run.second.ui;

import android.content.DialogInterface;

class ExitOnCancelListener implements DialogInterface.OnCancelListener {

	private final ProfileHandler handler;

	ExitOnCancelListener(ProfileHandler handler) {
		this.handler = handler;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		System.exit(0);
	}

}
