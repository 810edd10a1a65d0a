/*
 * Fetches a static map image for the detail screen. The URL is sized to the map view and
 * downloaded, and the result is decoded into a Drawable stored on the activity. The activity's map
 * handler then gets message 0 on success, or 1 when the URL is empty or any step throws.
 */
package com.melridor.run.second.ui;

import android.graphics.drawable.Drawable;

import java.io.InputStream;
import java.net.URL;
import java.util.Locale;

class DetailImageLoaderRunnable implements Runnable {

    final ActivityDetailActivity activity;

    DetailImageLoaderRunnable(ActivityDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.imageUrl.length() != 0) {
            try {
                int width = activity.mapImage.getMeasuredWidth();
                int height = activity.mapImage.getMeasuredHeight();
                // The longer side is capped at 640 and the aspect ratio is kept. A 1280x960 view
                // gives multiply 0.5, so the request asks for 640x480, while views up to 640 keep
                // their size.
                int size = width > height ? width : height;
                float multiply = 1.0f;
                if (size > 640) {
                    multiply = (float) 640 / (float) size;
                }
                width = (int) ((float) width * multiply);
                height = (int) ((float) height * multiply);
                String apiKey = activity.imageUrl;
                // The size parameter depends on the host: google.com URLs get WxH plus the default
                // locale, and amap.com URLs get W*H. Any other URL is used unchanged.
                if (apiKey.contains("google.com")) {
                    apiKey += String.format("&size=%dx%d", width, height);
                    apiKey += "&language=" + Locale.getDefault().toString();
                } else if (apiKey.contains("amap.com")) {
                    apiKey += String.format("&size=%d*%d", width, height);
                }
                URL imageUrl = new URL(apiKey);
                InputStream imageStream = (InputStream) imageUrl.getContent();
                activity.mapDrawable = Drawable.createFromStream(imageStream, "src");
                activity.mapHandler.sendEmptyMessage(0);
            } catch (Exception ex) {
                activity.mapHandler.sendEmptyMessage(1);
            }
        } else {
            activity.mapHandler.sendEmptyMessage(1);
        }
    }
}
