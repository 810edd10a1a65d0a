/*
 * Downloads a static map image for TrafficDetailActivity and reports through its mapHandler. It
 * sends message 0 after mapBackground is set, and 1 when imageUrl is empty or any step throws. run
 * opens a network connection and reads the placeholder's measured size, which is 0 before layout.
 */
package com.melridor.run.second.ui;

import android.graphics.drawable.Drawable;

import java.io.InputStream;
import java.net.URL;
import java.util.Locale;

class MapImageLoader implements Runnable {
    final TrafficDetailActivity activity;

    MapImageLoader(TrafficDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.imageUrl.length() != 0) {
            try {
                final int MAX_DIMENSION = 640;
                int width = activity.mapPlaceholder.getMeasuredWidth();
                int height = activity.mapPlaceholder.getMeasuredHeight();
                int maxDimension = width > height ? width : height;
                // The larger side is capped at 640 and the other side is scaled by the same
                // factor. A 1280x720 placeholder gives a scale of 0.5 and a 640x360 request; a
                // size at or under 640 keeps a scale of 1.
                float scale = maxDimension > MAX_DIMENSION ?
                              (float) MAX_DIMENSION / maxDimension : 1;
                width *= scale;
                height *= scale;

                String urlStr = activity.imageUrl;
                // For google.com URLs the size is appended as WxH along with the default locale as
                // language. For amap.com URLs it is appended as W*H. Other URLs are fetched
                // unchanged, and both appends start with &, so the URL must already contain a
                // query.
                if (urlStr.contains("google.com")) {
                    urlStr += String.format("&size=%dx%d", width, height);
                    urlStr += ("&language=" + Locale.getDefault().toString());
                } else if (urlStr.contains("amap.com")) {
                    urlStr += String.format("&size=%d*%d", width, height);
                }
                URL map = new URL(urlStr);

                // The content is cast to InputStream; any other content type makes the cast throw,
                // which the catch turns into message 1.
                Object content = map.getContent();
                InputStream is= (InputStream) content;
                activity.mapBackground = Drawable.createFromStream(is, "src");

                activity.mapHandler.sendEmptyMessage(0);
            } catch (Exception e) {
                activity.mapHandler.sendEmptyMessage(1);
            }
        } else {
            activity.mapHandler.sendEmptyMessage(1);
        }
    }
}
