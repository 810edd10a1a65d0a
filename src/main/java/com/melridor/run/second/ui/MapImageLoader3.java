/*
 * Downloads a static map image sized to the placeholder and reports to mapHandler. It sends 0
 * after setting placeholderDrawable, and 1 when the URL is empty or any exception occurs.
 */
package com.melridor.run.second.ui;

import android.graphics.drawable.Drawable;

import java.io.InputStream;
import java.net.URL;
import java.util.Locale;

class MapImageLoader3 implements Runnable
{
	final ActivityDetailForSwimmingActivity activity;
	
	MapImageLoader3(ActivityDetailForSwimmingActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void run()
	{
		if(activity.shareImageUrl.length()==0)
			activity.mapHandler.sendEmptyMessage(1);
		else
		{
			try
			{
				int width = activity.mapPlaceholder.getMeasuredWidth();
				int height = activity.mapPlaceholder.getMeasuredHeight();
				
				// The longer side is capped at 640 pixels and the aspect ratio is kept; for
				// example, a 1080x720 placeholder gives a scale of 640/1080 and a requested size
				// of 640x426.
				int maxLength = (width>height)?width:height;
				float scale = (float)1;
				if(maxLength>640)
					scale = (float)640 / maxLength;
				
				int scaledWidth = (int)(width * scale);
				int scaledHeight = (int)(height * scale);
				
				String url = activity.shareImageUrl;
				// Size parameters are appended only for the two recognized hosts, each in its own
				// syntax; other URLs are fetched unchanged.
				if(url.contains("google.com"))
				{
					url += String.format("&size=%dx%d", scaledWidth, scaledHeight) + "&language=" + Locale.getDefault().toString();
				}
				else if(url.contains("amap.com"))
				{
					url += String.format("&size=%d*%d",scaledWidth,scaledHeight);
				}
				
				InputStream content = (InputStream)(new URL(url)).getContent();
				activity.placeholderDrawable = Drawable.createFromStream(content, "src");
				activity.mapHandler.sendEmptyMessage(0);
			}
			catch(Exception e)
			{
				activity.mapHandler.sendEmptyMessage(1);
			}
		}
	}
}
