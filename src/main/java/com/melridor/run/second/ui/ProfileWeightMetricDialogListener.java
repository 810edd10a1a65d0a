/*
 * Joins a whole-number picker and a tenths picker from the metric weight dialog into one float and
 * saves it as the user weight. The stored value is then shown in the profile weight label with the
 * kg format string.
 */
package com.melridor.run.second.ui;

import android.content.DialogInterface;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.melridor.run.second.R;
import com.melridor.run.second.util.RunUtils;

class ProfileWeightMetricDialogListener implements DialogInterface.OnClickListener {
    final ProfileActivity activity;
    private final LinearLayout layout;

    ProfileWeightMetricDialogListener(ProfileActivity pa, LinearLayout l) {
        this.activity = pa;
        this.layout = l;
    }

    public void onClick(DialogInterface dialog, int which) {
        int ret_integer = ((NumberPicker)layout.findViewById(R.id.np_weight_integer_metric)).getValue();
        int retDecimal = ((NumberPicker)layout.findViewById(R.id.np_weight_decimal_place_metric)).getValue();
        // For example, pickers at 68 and 5 store 68.5.
        RunUtils.userSettings.setWeight((float) ret_integer + (float) retDecimal / 10F);
        ((TextView)activity.findViewById(R.id.tv_profile_weight))
                .setText(String.format(activity.getString(R.string.ui_layout_unit_kg_with_value), RunUtils.userSettings.getWeight()));
    }
}
