/*
 * Downloads a static map image sized to the placeholder view and reports back through
 * activity.mapHandler. It sends message 0 after storing the drawable in activity.mapDrawable. It
 * sends message 1 when there is no URL or any step throws.
 */
package com.melridor.run.second.ui;

import android.graphics.drawable.Drawable;

import java.io.InputStream;
import java.net.URL;
import java.util.Locale;

class MapImageLoader2
implements Runnable
{
  final TriathlonDetailActivity activity;
  
  MapImageLoader2(TriathlonDetailActivity activity)
  {
    this.activity = activity;
  }
  
  @Override
  public void run()
  {
    // With an empty imageUrl the download is skipped and the no-map state is shown.
    if (activity.imageUrl.length() == 0)
    {
      activity.mapHandler.sendEmptyMessage(1);
      return;
    }
    try
    {
      int width = activity.mapPlaceholder.getMeasuredWidth();
      int height = activity.mapPlaceholder.getMeasuredHeight();
      int longerSide;
      if (width > height) {
        longerSide = width;
      } else {
        longerSide = height;
      }
      // scale down so that the longer side is at most 640 pixels
      float scale = 1.0F;
      // For example, a 1280x720 placeholder gives scale 0.5 and size 640x360, while a 600x400
      // placeholder keeps scale 1.
      if (longerSide > 640) {
        scale = 640.0F / longerSide;
      }
      int scaledWidth = (int)(width * scale);
      int scaledHeight = (int)(scale * height);
      String url = activity.imageUrl;
      // Only Google and AMap URLs get a size, in each host's format ("640x360" versus "640*360");
      // any other URL is fetched unchanged.
      if (url.contains("google.com")) {
        url = String.valueOf(url) + String.format("&size=%dx%d", new Object[] { Integer.valueOf(scaledWidth), Integer.valueOf(scaledHeight) }) + "&language=" + Locale.getDefault().toString();
      } else if (url.contains("amap.com")) {
        url = String.valueOf(url) + String.format("&size=%d*%d", new Object[] { Integer.valueOf(scaledWidth), Integer.valueOf(scaledHeight) });
      }
      InputStream content = (InputStream)new URL(url).getContent();
      activity.mapDrawable = Drawable.createFromStream(content, "src");
      activity.mapHandler.sendEmptyMessage(0);
    }
    catch (Exception e)
    {
      // Network, URL and decoding errors all end in the no-map message.
      activity.mapHandler.sendEmptyMessage(1);
    }
  }
}
