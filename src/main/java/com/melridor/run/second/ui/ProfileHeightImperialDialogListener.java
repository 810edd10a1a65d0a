/*
 * Reads feet and inches from the imperial height dialog, converts the total inches to metric and
 * stores the result as the user height. The label is then rebuilt from the stored value, converted
 * back to imperial and rounded to whole inches, so it shows what was saved.
 */
package com.melridor.run.second.ui;

import android.content.DialogInterface;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.melridor.run.second.R;
import com.melridor.run.second.util.RunUtils;

class ProfileHeightImperialDialogListener implements DialogInterface.OnClickListener {
    final ProfileActivity activity;
    private final LinearLayout layout;

    ProfileHeightImperialDialogListener(ProfileActivity pa, LinearLayout l) {
        this.activity = pa;
        this.layout = l;
    }

    public void onClick(DialogInterface dialog, int which) {
        int ret_integer = ((NumberPicker)layout.findViewById(R.id.np_height_ft_imperial)).getValue();  // ft.
        int retDecimal = ((NumberPicker)layout.findViewById(R.id.np_height_inch_imperial)).getValue(); // inch.
        // This gives total inches; for example, 5 ft 9 in gives 5*12+9 = 69.
        float future_imperial_data = ret_integer * 12 + retDecimal;
        float val = RunUtils.toMetric(future_imperial_data, RunUtils.MeasureType.height);

        RunUtils.userSettings.setHeight(val);
        float future_value = RunUtils.toImperial(RunUtils.userSettings.getHeight(), RunUtils.MeasureType.height);
        // Rounding before the int split keeps a round-trip value like 68.99 from showing as 5 ft 8
        // in; it becomes 69, shown as 5 ft 9 in.
        future_value = Math.round(future_value);
        ((TextView)activity.findViewById(R.id.tv_profile_height)).setText(
                String.format(activity.getString(R.string.ui_layout_unit_ft_inch_with_value), (int)future_value / 12, (int)future_value % 12));
    }
}
