/*
 * Builds a non-cancelable dialog on the splash screen and shows it while the activity is not
 * finishing. The dialog lists the apps passed in and gives a hint naming the app, with a tappable
 * FAQ link. Both buttons resume the splash flow through scheduleSplashTimer, and the negative
 * button also writes showAgain=false to the AppDetection preferences. The new dialog is kept in
 * the activity's alertDialog field after any earlier one there is dismissed, so the field holds
 * one dialog at a time.
 */
package com.melridor.run.second.ui;

import android.app.AlertDialog;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melridor.run.second.R;
import com.melridor.run.second.customized.NotificationAdapter;

import java.util.ArrayList;

class AppDetectionDialogRunnable2 implements Runnable {
    final SplashActivity activity;
    /**
     * Rows of the dialog's list, handed as-is to NotificationAdapter.
     */
    private final ArrayList apps;

    AppDetectionDialogRunnable2(SplashActivity activity, ArrayList apps) {
        this.activity = activity;
        this.apps = apps;
    }

    @Override
    public void run() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_apps_interfere_the_app, null);
        dialogBuilder.setView(dialogView);
        TextView hint = (TextView) dialogView.findViewById(R.id.tv_app_detection_hint);
        hint.setText(String.format(activity.getString(R.string.string_app_detection_hint_1), activity.getString(R.string.run_app_name)));

        TextView fqa = (TextView) dialogView.findViewById(R.id.tv_hint_faq);
        // The FAQ line is built as HTML with an anchor whose href is the FAQ string resource.
        // LinkMovementMethod on the next line is what makes that anchor respond to taps.
        fqa.setText(Html.fromHtml(activity.getString(R.string.string_app_detection_hint_2) + " "
                + "<a href='" + activity.getString(R.string.string_app_detection_hint_faq) + "'>"
                + activity.getString(R.string.string_app_detection_hint_3)
                + "</a>"));
        fqa.setMovementMethod(LinkMovementMethod.getInstance());

        ListView listView = (ListView) dialogView.findViewById(R.id.lv_app_item);
        NotificationAdapter adapter = new NotificationAdapter(activity, apps);
        listView.setAdapter(adapter);

        dialogBuilder.setTitle(activity.getString(R.string.string_app_detection_title));
        dialogBuilder.setPositiveButton(activity.getString(R.string.STRING_M1_10_MSG_SYNC_OK), new AppDetectionOkListener2(this));
        dialogBuilder.setNegativeButton(activity.getString(R.string.STRING_M1_10_MSG_SYNC_NOT_AGAIN), new AppDetectionDismissListener(this));

        // The previous dialog is dismissed before the field is overwritten, so no earlier window
        // is left open without a reference.
        if (activity.alertDialog != null)
            activity.alertDialog.dismiss();
        activity.alertDialog = dialogBuilder.create();
        // Non-cancelable, so back or outside taps cannot skip both buttons, which are the only
        // ways this dialog calls scheduleSplashTimer.
        activity.alertDialog.setCancelable(false);
        // Once the activity is finishing, the dialog is created but not shown, because there is no
        // live window to attach it to.
        if (!activity.isFinishing())
            activity.alertDialog.show();
    }
}
