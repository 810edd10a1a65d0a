/*
 * Stores the image's measured width in activity.lastSelectedPage on each layout pass;
 * DirectionPageChangeListener adds it when it slides the page 3 image in from the right.
 */
package com.melridor.run.second.ui;

import android.view.ViewTreeObserver;
import android.widget.ImageView;

class DirectionThirdImageLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

	final DirectionActivity activity;
	private final ImageView imageView;

	DirectionThirdImageLayoutListener(DirectionActivity activity, ImageView view) {
		this.activity = activity;
		imageView = view;
	}

	@Override
	public void onGlobalLayout() {
		this.activity.lastSelectedPage = this.imageView.getMeasuredWidth();
	}
}
