/*
 * When the birthday dialog is confirmed, takes year, month and day from three number pickers and
 * builds a yyyy/MM/dd string, which ProfileActivity.isValidBirthday checks. An invalid date shows
 * a short toast and leaves the stored birthday unchanged. A valid date is parsed into the shared
 * user settings, and the profile birthday label is redrawn from the stored value.
 */
package com.melridor.run.second.ui;

import android.content.DialogInterface;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import com.melridor.run.second.R;
import com.melridor.run.second.util.RunUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

class ProfileBirthdayDialogListener implements DialogInterface.OnClickListener {
    final ProfileActivity activity;
    private final LinearLayout layout;

    ProfileBirthdayDialogListener(ProfileActivity pa, LinearLayout l) {
        this.activity = pa;
        this.layout = l;
    }

    public void onClick(DialogInterface dialog, int which) {
        int year = ((NumberPicker)layout.findViewById(R.id.np_birthday_year)).getValue();
        int month = ((NumberPicker)layout.findViewById(R.id.np_birthday_month)).getValue();
        int day = ((NumberPicker)layout.findViewById(R.id.np_birthday_day)).getValue();
        // Zero-padding month and day gives the exact pattern parsed below; for example, 1990, 3
        // and 7 become 1990/03/07.
        String ret_valid_date = String.format("%d/%02d/%02d", year, month, day);

        if(!ProfileActivity.isValidBirthday(activity, ret_valid_date)) {
            Toast.makeText(activity.getApplicationContext(),
                    activity.getString(R.string.STRING_M0_4_MSG08), Toast.LENGTH_SHORT).show();
        }else {
            try {
                // The label is formatted from getBirthday, so it shows what the settings actually
                // hold rather than the raw picker values.
                RunUtils.userSettings.setBirthday(new SimpleDateFormat("yyyy/MM/dd",
                        Locale.getDefault()).parse(ret_valid_date));
                ((TextView)activity.findViewById(R.id.tv_profile_birthday))
                        .setText(new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault()).
                                format(RunUtils.userSettings.getBirthday()));
            } catch (ParseException e) {
                // Parsing runs before setBirthday, so a parse failure leaves both the settings and
                // the label untouched and is only logged.
                e.printStackTrace();
            }
        }
    }
}
