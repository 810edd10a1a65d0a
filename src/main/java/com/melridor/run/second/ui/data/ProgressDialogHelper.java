package com.melridor.run.second.ui.data;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * The busy indicator of a screen: one progress dialog, shown while the screen waits on the cloud
 * or a watch.
 */
public class ProgressDialogHelper {

	private final Activity activity;
	private ProgressDialog dialog;

	public ProgressDialogHelper(Activity activity) {
		this.activity = activity;
	}

	/** Shows the dialog unless it is already showing or the screen is closing. */
	public void showDialog(boolean cancelable) {
		if (activity.isFinishing()) {
			return;
		}
		// Created on the first show and reused, so setMessage before the first show does nothing.
		if (dialog == null) {
			dialog = new ProgressDialog(activity);
		}
		// Applied on every call, even while the dialog is already showing.
		dialog.setCancelable(cancelable);
		if (!dialog.isShowing()) {
			dialog.show();
		}
	}

	public void setMessage(int resId) {
		if (dialog != null) {
			dialog.setMessage(activity.getString(resId));
		}
	}

	public void dismiss() {
		// Skipped while the screen is finishing; dismiss before calling finish().
		if (dialog != null && dialog.isShowing() && !activity.isFinishing()) {
			dialog.dismiss();
		}
	}
}
