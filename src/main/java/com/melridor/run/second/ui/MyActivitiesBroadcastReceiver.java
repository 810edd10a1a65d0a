/*
 * The same object is both the receiver and the dialog's positive listener. The URL saved on a
 * broadcast is the one downloaded when the user accepts. Broadcasts of other actions, or without a
 * URL, show nothing.
 */
package com.melridor.run.second.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.melridor.run.second.R;
import com.melridor.run.second.cloud.Check_Update_Service;

/**
 * Offers a newer app build announced by Check_Update_Service; accepting downloads it with a
 * progress dialog and the activity installs it when the download ends.
 */
class MyActivitiesBroadcastReceiver extends BroadcastReceiver implements DialogInterface.OnClickListener {

	final MyActivitiesActivity activity;
	private String apkUrl;

	MyActivitiesBroadcastReceiver(MyActivitiesActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Overwritten on every broadcast, whatever its action, so a click uses the latest URL.
		apkUrl = intent.getStringExtra("url");
		if (Check_Update_Service.ACTION_UPDATE_NEED_UPDATE.equals(intent.getAction()) && apkUrl != null
				&& !activity.isFinishing()) {
			new AlertDialog.Builder(activity).setMessage(R.string.STRING_NEW_APP_VERSION)
					.setNegativeButton(R.string.STRING_M1_1_NEW_REMIND_LATER, null)
					.setPositiveButton(R.string.STRING_M1_1_NEW_UPDATE_NOW, this).show();
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// A horizontal dialog that cannot be cancelled, kept on the activity while downloadApk
		// runs.
		activity.progressDialog = new ProgressDialog(activity);
		activity.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		activity.progressDialog.setCancelable(false);
		activity.progressDialog.show();
		activity.downloadApk(apkUrl, Check_Update_Service.APK_FILE_NAME);
	}
}
