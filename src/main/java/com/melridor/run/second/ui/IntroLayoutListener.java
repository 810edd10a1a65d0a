/*
 * Waits for layout because the image width is unknown until then.
 */
package com.melridor.run.second.ui;

import android.view.ViewTreeObserver;
import android.widget.ImageView;

/** Slides the image in from the right using animation, once, after the first layout. */
class IntroLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

	final DeviceSyncIntroductionActivity activity;

	private final ImageView targetView;

	IntroLayoutListener(DeviceSyncIntroductionActivity activity,
			ImageView targetView) {
		this.activity = activity;
		this.targetView = targetView;
	}

	@Override
	public void onGlobalLayout() {
		// Global layout fires many times, so the flag on the activity limits the slide to one run.
		if (!activity.syncModeShown) {
			activity.syncModeShown = true;
			int deviceWidth = targetView.getMeasuredWidth();
			// A zero width skips the animation for good, because the flag is already set. For
			// example, with x at 40 and width 300, the image starts at 340 and slides back to 40.
			if (deviceWidth != 0) {
				final float oldX = targetView.getX();
				targetView.setX(oldX + deviceWidth);
				targetView.animate().x(oldX).setDuration(1000);
			}
		}

	}

}
