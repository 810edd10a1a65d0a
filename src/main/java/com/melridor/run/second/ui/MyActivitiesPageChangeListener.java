/*
 * Keeps MyActivitiesActivity's page dots in step with its ViewPager. The selected page's dot gets
 * ic_more_y, and the previously selected dot goes back to ic_more_n.
 */
package com.melridor.run.second.ui;

import android.support.v4.view.ViewPager;
import android.widget.Button;

import com.melridor.run.second.R;

class MyActivitiesPageChangeListener implements ViewPager.OnPageChangeListener {

	final MyActivitiesActivity parent;

	MyActivitiesPageChangeListener(MyActivitiesActivity activitiesActivity) {
		parent = activitiesActivity;
	}
	
	public void onPageSelected(int position) {
		// currentDot is null before the first selection, so there is nothing to reset. dotButtons
		// needs an entry for every page position.
		if (parent.currentDot != null) {
			parent.currentDot.setBackgroundResource(R.drawable.ic_more_n);
		}
		((Button) parent.dotButtons.get(position)).setBackgroundResource(R.drawable.ic_more_y);
		parent.currentDot = (Button) parent.dotButtons.get(position);
	}
	
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}
	
	public void onPageScrollStateChanged(int arg0) {
	}
}
