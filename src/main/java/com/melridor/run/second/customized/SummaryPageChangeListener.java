/*
 * Keeps the summary dots in step with the pager. On each page selection it restores the previously
 * selected dot's normal image, highlights the dot at the new position and records that dot as
 * selected. The owner's dots list must have an entry for every page index.
 */
package com.melridor.run.second.customized;

import android.support.v4.view.ViewPager;

import com.melridor.run.second.R;

class SummaryPageChangeListener implements ViewPager.OnPageChangeListener {

	final ActivityListAdapter2 owner;

	SummaryPageChangeListener(ActivityListAdapter2 owner) {
		this.owner = owner;
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		if (owner.selectedDot != null) {
			owner.selectedDot.setBackgroundResource(R.drawable.ic_more_n);
		}
		owner.dots.get(position).setBackgroundResource(R.drawable.ic_more_y);
		owner.selectedDot = owner.dots.get(position);
	}
}
