/*
 * Stores the image's measured width in activity.scrollState on every layout pass; on the first
 * pass it also slides the image in from the left.
 */
package com.melridor.run.second.ui;

import android.view.ViewTreeObserver;
import android.widget.ImageView;

class DirectionFirstImageLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

	final DirectionActivity activity;
	private final ImageView imageView;

	DirectionFirstImageLayoutListener(DirectionActivity activity, ImageView view) {
		this.activity = activity;
		imageView = view;
	}

	@Override
	public void onGlobalLayout() {
		this.activity.scrollState = this.imageView.getMeasuredWidth();
		if (!this.activity.pagerReady) {
			this.activity.pagerReady = true;
			// A 300 px wide image starts at x = -300, just off the left edge, and moves to 0 over
			// one second.
			imageView.setX(-this.activity.scrollState);
			imageView.animate().x(0f).setDuration(1000L);
		}
	}
}
