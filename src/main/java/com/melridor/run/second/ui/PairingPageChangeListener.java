/*
 * Moves the highlight among the page-number dots of the pairing pager. On each selection the
 * previously highlighted Button is reset, and the child of pageNumLayout at the new position gets
 * the selected background and is kept for the next change.
 */
package com.melridor.run.second.ui;

import android.support.v4.view.ViewPager;
import android.widget.Button;

import com.melridor.run.second.R;

class PairingPageChangeListener implements ViewPager.OnPageChangeListener {

	final DirectionForAndroidSystemPairingActivity activity;

	PairingPageChangeListener(DirectionForAndroidSystemPairingActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		if (activity.selectedIndicator != null) {
			activity.selectedIndicator.setBackgroundResource(R.drawable.ic_more_n);
		}
		final Button currentIndicator = (Button) activity.pageNumLayout.getChildAt(position);
		currentIndicator.setBackgroundResource(R.drawable.ic_more_y);
		activity.selectedIndicator = currentIndicator;
	}
}
