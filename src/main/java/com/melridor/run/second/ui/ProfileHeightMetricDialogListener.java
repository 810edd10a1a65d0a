/*
 * Combines a whole-number picker and a tenths picker from the metric height dialog into one float
 * and stores it as the user height. The stored value is then shown in the profile height label
 * with the cm format string.
 */
package com.melridor.run.second.ui;

import android.content.DialogInterface;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.melridor.run.second.R;
import com.melridor.run.second.util.RunUtils;

class ProfileHeightMetricDialogListener implements DialogInterface.OnClickListener {
    final ProfileActivity activity;
    private final LinearLayout layout;

    ProfileHeightMetricDialogListener(ProfileActivity pa, LinearLayout l) {
        this.activity = pa;
        this.layout = l;
    }

    public void onClick(DialogInterface dialog, int which) {
        int ret_integer = ((NumberPicker)layout.findViewById(R.id.np_height_integer_metric)).getValue();
        int retDecimal = ((NumberPicker)layout.findViewById(R.id.np_height_decimal_place_metric)).getValue();
        // The tenths picker adds value/10; for example, 175 and 4 give 175.4.
        RunUtils.userSettings.setHeight((float) ret_integer + (float) retDecimal / 10F);
        ((TextView)activity.findViewById(R.id.tv_profile_height)).setText(
                String.format(activity.getString(R.string.ui_layout_unit_cm_with_value), RunUtils.userSettings.getHeight()));
    }
}
