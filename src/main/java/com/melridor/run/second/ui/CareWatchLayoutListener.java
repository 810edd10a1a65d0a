/*
 * On each global layout callback, the image is moved left by its own measured width so it sits
 * just off screen, then animated back to x = 0 over 1000 ms.
 */
package com.melridor.run.second.ui;

import android.view.ViewTreeObserver;
import android.widget.ImageView;

class CareWatchLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    final SearhCareWatchDeviceActivity activity;
    private final ImageView image;

    CareWatchLayoutListener(SearhCareWatchDeviceActivity activity, ImageView image) {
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
