/*
 * Translates radio group selection changes into a gender string that is stored in the shared
 * RunUtils.userSettings object.
 */
package com.melridor.run.second.ui;

import android.widget.RadioGroup;

import com.melridor.run.second.R;
import com.melridor.run.second.util.RunUtils;

/* 性別設定監聽器,當使用者變更性別選取時將RunUtils.userSettings相關屬性設為男性或女性 */
class GenderCheckListener implements RadioGroup.OnCheckedChangeListener {

	private final ProfileActivity activity;
	
	GenderCheckListener(ProfileActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Any other id leaves the stored gender unchanged. This includes the -1 that RadioGroup
		// passes when the selection is cleared.
		if (checkedId == R.id.rb_profile_sex_male) {
			RunUtils.userSettings.setGender("male");
		} else if (checkedId == R.id.rb_profile_sex_female) {
			RunUtils.userSettings.setGender("female");
		}
	}

}
