package com.melridor.run.second.ui.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads pictures from URLs off the UI thread into image views.
 */
public class ImageLoader {

	/**
	 * Static, so shared by every ImageLoader. The limit is 4 MiB counted in bytes by sizeOf: a
	 * 200x200 ARGB_8888 bitmap is 160000 bytes, so about 26 fit.
	 */
	private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(4 * 1024 * 1024) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};

	public ImageLoader(Context context) {
	}

	/**
	 * Sets the picture at url into view once it is loaded. A view reused for another url in the
	 * meantime keeps the newer picture. With cache set, the picture is kept in memory for later
	 * calls (for the small thumbnails of lists and grids).
	 */
	public void displayImage(final String url, final ImageView view, final boolean cache) {
		// The tag is set before any return, so a pending load for an earlier url sees a different
		// tag and leaves this view alone.
		view.setTag(url);
		Bitmap cached = url == null ? null : ImageLoader.cache.get(url);
		if (cached != null) {
			view.setImageBitmap(cached);
			return;
		}
		// A null or empty url leaves the view's current picture unchanged.
		if (url == null || url.length() == 0) {
			return;
		}
		// One thread per uncached call; two calls for the same url load it twice.
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = load(url);
				if (bitmap == null) {
					return;
				}
				if (cache) {
					ImageLoader.cache.put(url, bitmap);
				}
				view.post(new Runnable() {
					@Override
					public void run() {
						// Checked on the UI thread, against the tag of the latest displayImage
						// call.
						if (url.equals(view.getTag())) {
							view.setImageBitmap(bitmap);
						}
					}
				});
			}
		}).start();
	}

	private static Bitmap load(String url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			// 30 s to connect and 30 s per read.
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			InputStream in = connection.getInputStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			// Any failure gives null, and the view keeps its picture.
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
