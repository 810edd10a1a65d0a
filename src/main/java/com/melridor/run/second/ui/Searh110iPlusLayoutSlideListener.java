/*
 * Slides an image into view once its layout is known. It starts the image one measured width to
 * the left of its position and animates it to x=0 over 1000 ms.
 */
package com.melridor.run.second.ui;

import android.view.ViewTreeObserver;
import android.widget.ImageView;

class Searh110iPlusLayoutSlideListener implements ViewTreeObserver.OnGlobalLayoutListener {
	

	final Searh110iPlusDeviceActivity activity;
	private final ImageView imageView;

	Searh110iPlusLayoutSlideListener(Searh110iPlusDeviceActivity p1, ImageView p2) {
		super();
		activity = p1;
		imageView = p2;

	}

	@Override
	public void onGlobalLayout() {
		// Removed first so that later layout passes do not restart the slide.
		imageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
		// slide the image in from the left edge
		int imageWidth = imageView.getMeasuredWidth();
		imageView.setX(-imageWidth);
		imageView.animate().x(0).setDuration(1000);

	}
}
