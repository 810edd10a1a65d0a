/*
 * Reads the whole-number imperial weight from the dialog's picker and stores it in the shared
 * settings after RunUtils.toMetric converts it. It then shows the weight on the profile screen,
 * converted back with toImperial.
 */
package com.melridor.run.second.ui;

import android.content.DialogInterface;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.melridor.run.second.R;
import com.melridor.run.second.util.RunUtils;

/* 體重設定之listener，於回呼方法完成體重設定與更新 */
class WeightPickerListener implements DialogInterface.OnClickListener {

	private final ProfileActivity activity;
	private final LinearLayout layout;

	WeightPickerListener(ProfileActivity activity, LinearLayout layout) {
		this.activity = activity;
		this.layout = layout;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		NumberPicker seletedWeightInteger = (NumberPicker) this.layout
				.findViewById(R.id.np_weight_integer_imperial);
		// Only the integer picker is read, so the weight chosen here never has a fractional pound
		// part before conversion.
		int selectedWeight = seletedWeightInteger
				.getValue();

		// Save new weight
		RunUtils.userSettings.setWeight(RunUtils.toMetric(selectedWeight,
				RunUtils.MeasureType.weight));

		// Update UI
		((TextView) this.activity.findViewById(R.id.tv_profile_weight))
				.setText(String
						.format(this.activity.getString(R.string.ui_layout_unit_lb_with_value),
								(RunUtils.toImperial(
										RunUtils.userSettings.getWeight(),
										RunUtils.MeasureType.weight))));
	}

}
