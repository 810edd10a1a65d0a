/*
 * Stores the image's measured width in activity.selectedPage on each layout pass;
 * DirectionPageChangeListener uses it as the distance when it slides the page 1 image in from the
 * left.
 */
package com.melridor.run.second.ui;

import android.view.ViewTreeObserver;
import android.widget.ImageView;

class DirectionSecondImageLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

	final DirectionActivity activity;
	private final ImageView imageView;

	DirectionSecondImageLayoutListener(DirectionActivity activity, ImageView view) {
		this.activity = activity;
		imageView = view;
	}

	@Override
	public void onGlobalLayout() {
		this.activity.selectedPage = this.imageView.getMeasuredWidth();
	}
}
