/*
 * Dialog button handler that defers the step guide. It stores the current time, in milliseconds
 * since the epoch, under CheckShowStepGuideTime in the CheckShowStepGuide preferences.
 */
package com.melridor.run.second.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import java.util.Date;

class StepGuideLaterClickListener implements DialogInterface.OnClickListener {

	final MyDailyActivity parent;

	StepGuideLaterClickListener(MyDailyActivity dailyReportActivity) {
		parent = dailyReportActivity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		Long tsLong = new Date().getTime();
		SharedPreferences settings = parent.getSharedPreferences("CheckShowStepGuide", Context.MODE_MULTI_PROCESS);
		settings.edit().putLong("CheckShowStepGuideTime", tsLong).commit();
	}
}
