/*
 * Dialog button handler that stops the step guide from showing by storing isNeedShowed as false in
 * the CheckShowStepGuide preferences. It opens the file with MODE_MULTI_PROCESS, as
 * StepGuideLaterClickListener does.
 */
package com.melridor.run.second.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

class StepGuideDismissClickListener implements DialogInterface.OnClickListener {

	final MyDailyActivity parent;

	StepGuideDismissClickListener(MyDailyActivity dailyReportActivity) {
		parent = dailyReportActivity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		SharedPreferences settings = parent.getSharedPreferences("CheckShowStepGuide", Context.MODE_MULTI_PROCESS);
		settings.edit().putBoolean("isNeedShowed", false).commit();
	}
}
