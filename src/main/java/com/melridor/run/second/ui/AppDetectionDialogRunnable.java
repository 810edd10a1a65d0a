/*
 * Builds and shows the result dialog of the interfering-app check on the help screen. A null or
 * empty app list gives a plain message that names this app's label. Otherwise it inflates a layout
 * holding a hint, a clickable FAQ link and a list of the detected apps bound through
 * NotificationAdapter. Both variants get an OK button that only dismisses the dialog.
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
import com.melridor.run.second.util.RunUtils;
import com.melridor.run.second.customized.NotificationAdapter;

import java.util.ArrayList;

class AppDetectionDialogRunnable implements Runnable {
    final HelpActivity activity;
    private final ArrayList apps;

    AppDetectionDialogRunnable(HelpActivity helpactivity, ArrayList arraylist)
    {
        super();
        activity = helpactivity;
        apps = arraylist;
    }

    @Override
    public void run()
    {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity);
        android.app.AlertDialog alertdialog;
        if(apps == null || apps.size() <= 0)
        {
            builder.setTitle(activity.getString(R.string.string_app_detection_title));
            builder.setMessage(String.format(activity.getString(R.string.string_app_detection_result_is_none), new Object[] {
                RunUtils.getAppLabel(activity, "com.melridor.run.second")
            }));
            builder.setPositiveButton(activity.getString(R.string.STRING_M1_10_MSG_SYNC_OK), new AppDetectionNoneOkListener(this));
        } else
        {
            View view = LayoutInflater.from(activity).inflate(R.layout.dialog_apps_interfere_the_app, null);
            builder.setView(view);
            ((TextView)view.findViewById(R.id.tv_app_detection_hint)).setText(String.format(activity.getString(R.string.string_app_detection_hint_1), new Object[] {
                activity.getString(R.string.run_app_name)
            }));
            TextView textview = (TextView)view.findViewById(R.id.tv_hint_faq);
            // The second hint is followed by an HTML anchor whose href and text come from string
            // resources. Html.fromHtml turns the anchor into a span, and LinkMovementMethod makes
            // that span respond to taps.
            String s = (new StringBuilder(String.valueOf(activity.getString(R.string.string_app_detection_hint_2)))).append(" ").append("<a href='").append(activity.getString(R.string.string_app_detection_hint_faq)).append("'>").append(activity.getString(R.string.string_app_detection_hint_3)).append("</a>").toString();
            textview.setText(Html.fromHtml(s));
            textview.setMovementMethod(LinkMovementMethod.getInstance());
            ((ListView)view.findViewById(R.id.lv_app_item)).setAdapter(new NotificationAdapter(activity, apps));
            builder.setTitle(activity.getString(R.string.string_app_detection_title));
            builder.setPositiveButton(activity.getString(R.string.STRING_M1_10_MSG_SYNC_OK), new AppDetectionOkListener(this));
        }
        
        alertdialog = builder.create();
        // Non-cancelable, so back presses and outside taps do not close the dialog; only the OK
        // button does.
        alertdialog.setCancelable(false);
        
        // The dialog is shown only while the activity is not finishing, so no window is attached
        // to a closing screen. The detection progress helper is dismissed first so the two dialogs
        // never overlap.
        if(!activity.isFinishing())
        {
            activity.detectionHelper.dismiss();
            alertdialog.show();
        }
    }
}
