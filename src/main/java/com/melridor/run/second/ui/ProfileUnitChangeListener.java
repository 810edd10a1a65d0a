/*
 * Reacts to the profile unit radio buttons by saving the unit setting and redrawing the height and
 * weight labels from the stored values. Metric saves 0 and shows the stored numbers as they are
 * with the cm and kg formats. Imperial saves 1 and converts both values for display only, leaving
 * the stored values unchanged. Any other checked id changes nothing.
 */
package com.melridor.run.second.ui;

import android.widget.RadioGroup;
import android.widget.TextView;

import com.melridor.run.second.R;
import com.melridor.run.second.util.RunUtils;

class ProfileUnitChangeListener implements RadioGroup.OnCheckedChangeListener {
    final ProfileActivity activity;

    ProfileUnitChangeListener(ProfileActivity pa) {
        this.activity = pa;
    }

    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if(checkedId == R.id.rb_profile_unit_metric) {
            // Only the unit flag changes; height and weight keep the values already stored.
            RunUtils.userSettings.setUnitSetting(0);
            ((TextView)activity.findViewById(R.id.tv_profile_height)).setText(
                    String.format(activity.getString(R.string.ui_layout_unit_cm_with_value), RunUtils.userSettings.getHeight()));
            ((TextView)activity.findViewById(R.id.tv_profile_weight)).setText(
                    String.format(activity.getString(R.string.ui_layout_unit_kg_with_value), RunUtils.userSettings.getWeight()));
        }else if(checkedId == R.id.rb_profile_unit_imperial) {
            RunUtils.userSettings.setUnitSetting(1);
            float future_value = RunUtils.toImperial(RunUtils.userSettings.getHeight(), RunUtils.MeasureType.height);
            // Rounding to whole inches before splitting matters here: 70.6 truncates to 70 and
            // would show as 5 ft 10 in, but it rounds to 71 and shows as 5 ft 11 in.
            future_value = Math.round(future_value);
            ((TextView)activity.findViewById(R.id.tv_profile_height)).setText(
                    String.format(activity.getString(R.string.ui_layout_unit_ft_inch_with_value), (int)future_value / 12, (int)future_value % 12));
            ((TextView)activity.findViewById(R.id.tv_profile_weight)).setText(
                    String.format(activity.getString(R.string.ui_layout_unit_lb_with_value), RunUtils.toImperial(RunUtils.userSettings.getWeight(), RunUtils.MeasureType.weight)));
        }
    }
}
