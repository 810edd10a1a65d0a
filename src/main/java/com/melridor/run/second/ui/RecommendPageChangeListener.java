/*
 * Updates NewDeviceRecommendActivity when its ViewPager changes page. The background image follows
 * the page, the dot for the selected page is marked, and the previous dot is restored.
 */
package com.melridor.run.second.ui;

import android.support.v4.view.ViewPager;
import android.widget.Button;

import com.melridor.run.second.R;

class RecommendPageChangeListener implements ViewPager.OnPageChangeListener {
	
	final NewDeviceRecommendActivity parent;

	RecommendPageChangeListener(NewDeviceRecommendActivity newDeviceRecommendActivity) {
		parent = newDeviceRecommendActivity;
	}
	
	@Override
	public void onPageSelected(int location) {
		// Only pages 0 and 1 set a background; any other position keeps the current one.
		switch (location) {
		case 0:
			parent.backgroundView.setBackgroundResource(R.drawable.bg_add_device_xpro);
			break;
		case 1:
			parent.backgroundView.setBackgroundResource(R.drawable.bg_add_device);
			break;
		}
		if (parent.currentDot != null) {
			// The dot images here are the reverse of MyActivitiesPageChangeListener: ic_more_n
			// marks the selected dot and ic_more_y the others.
			parent.currentDot.setBackgroundResource(R.drawable.ic_more_y);
		}
		Button currentButton = (Button)parent.dotLayout.getChildAt(location);
		currentButton.setBackgroundResource(R.drawable.ic_more_n);
		parent.currentDot = currentButton;
	}
	
	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}
	
	@Override
	public void onPageScrollStateChanged(int arg0) {
	}
}
