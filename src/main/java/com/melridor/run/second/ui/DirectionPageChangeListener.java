/*
 * Keeps the indicator dots and the entry animations in step with the direction pager. On each
 * selection the previous dot is reset, and the dot at the new position is highlighted and kept in
 * activity.currentDot. Pages 0, 1 and 3 replay a one-second slide whose distance is the image
 * width stored by the matching layout listener.
 */
package com.melridor.run.second.ui;

import android.support.v4.view.ViewPager;
import android.widget.Button;
import android.widget.ImageView;

import com.melridor.run.second.R;

class DirectionPageChangeListener implements ViewPager.OnPageChangeListener {

	final DirectionActivity activity;
	private final ImageView firstImage;
	private final ImageView secondImage;
	private final ImageView thirdImage;

	DirectionPageChangeListener(DirectionActivity activity, ImageView firstImage, ImageView secondImage, ImageView thirdImage) {
		this.activity = activity;
		this.firstImage = firstImage;
		this.secondImage = secondImage;
		this.thirdImage = thirdImage;
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		if (this.activity.currentDot != null) {
			this.activity.currentDot.setBackgroundResource(R.drawable.ic_more_n);
		}
		// The indicator is expected to hold one Button child for each page position.
		final Button currentDot = (Button) this.activity.pagerIndicator.getChildAt(position);
		currentDot.setBackgroundResource(R.drawable.ic_more_y);
		this.activity.currentDot = currentDot;

		if (position == 0) {
			firstImage.setX(-this.activity.scrollState);
			firstImage.animate().x(0f).setDuration(1000L);
		} else if (position == 1) {
			secondImage.setX(-this.activity.selectedPage);
			secondImage.animate().x(0f).setDuration(1000L);
		} else if (position == 3) {
			final float targetPos = thirdImage.getX();
			thirdImage.setX(targetPos + this.activity.lastSelectedPage);
			thirdImage.animate().x(targetPos).setDuration(1000L);
		}
	}
}
