/*
 * On each global layout callback, the image is shifted left by its measured width, off screen,
 * then slid back to x = 0 over 1000 ms.
 */
package com.melridor.run.second.ui;

import android.view.ViewTreeObserver;
import android.widget.ImageView;

class XproSlideInListener implements ViewTreeObserver.OnGlobalLayoutListener {

    final SearhXPRODeviceActivity activity;
    private final ImageView image;

    XproSlideInListener(SearhXPRODeviceActivity activity, ImageView image) {
        this.activity = activity;
        this.image = image;
    }

    @Override
    public void onGlobalLayout() {
        int width = image.getMeasuredWidth();
        image.setX(-width);
        image.animate().x(0).setDuration(1000);
    }
}
