/*
 * Sends a crash report through the system share chooser. It first clears exceptionPrefs, then
 * starts an ACTION_SEND plain-text intent with a fixed subject and the given message as its body.
 * The chooser is titled with the activity's title.
 */
package com.melridor.run.second.ui;

import android.content.DialogInterface;
import android.content.Intent;

class CrashReportShareListener
        implements DialogInterface.OnClickListener {
    final SplashActivity activity;
    /**
     * Report text from the creator, placed unchanged in EXTRA_TEXT.
     */
    private final String message;

    CrashReportShareListener(SplashActivity activity, String message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.exceptionPrefs.edit().clear().apply();

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, "FitTrack Crash Report");
        intent.putExtra(Intent.EXTRA_TEXT, message);
        activity.startActivity(Intent.createChooser(intent,
                                     activity.getTitle()));
    }
}
