package com.melridor.run.second.ui;

import android.view.ViewTreeObserver;
import android.widget.ImageView;

class Searh110iImageSlideInListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final Searh110iDeviceActivity activity;
    private final ImageView image;

    Searh110iImageSlideInListener(Searh110iDeviceActivity sda, ImageView iv) {
        this.activity = sda;
        this.image = iv;
    }

    /**
     * This is not removed after it runs, so every layout pass moves the image off-screen again and
     * restarts the one-second slide.
     */
    public void onGlobalLayout() {

        // The measured width is only known once layout has happened, which is why this runs in a
        // layout listener.
        int width = image.getMeasuredWidth();

        // place it just off the left edge of the screen
        image.setX(-width);

        // slide in to the left edge.
        image.animate().x(0).setDuration(1000);
    }
}
