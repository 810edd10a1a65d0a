/*
 * Downloads the profile photo from the URL held in the shared user settings and decodes it into a
 * bitmap. It then writes the bitmap as a PNG into an icon folder under a storage path chosen by
 * GetFreeSpace. Finally it posts an IconDisplayRunnable to the UI thread. The activity field is
 * package visible so that the display step can reach the views through this task. A failure before
 * the save step ends the task silently, with no UI update.
 */
package com.melridor.run.second.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.melridor.run.second.util.RunUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import tw.com.velrenia.io.GetFreeSpace;

/* 下載大頭貼之Runnable執行緒類別 */
class IconDownloadTask implements Runnable {

	final ProfileActivity activity;

	IconDownloadTask(ProfileActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		try {
			Bitmap userProfileBitmap = null;

			URL userProfileUrl = new URL(RunUtils.userSettings.getShowPhotoUri());
			URLConnection conn = userProfileUrl.openConnection();
			conn.connect();
			InputStream iStream = conn.getInputStream();
			// decodeStream returns null for data it cannot decode. That null makes compress throw
			// below, and the inner catch only prints the exception.
			userProfileBitmap = BitmapFactory.decodeStream(iStream);
			iStream.close();

			String userProfileDirPath = GetFreeSpace
					.getPath_with_EnoughSpace(0, this.activity)
					+ File.separator + "icon";

			File userProfileDir = new File(userProfileDirPath);
			if (!userProfileDir.exists())
				userProfileDir.mkdirs();

			FileOutputStream savePic = null;
			try {
				savePic = new FileOutputStream(new File(userProfileDirPath
						+ File.separator + "userProfileIcon.png"));
				userProfileBitmap.compress(Bitmap.CompressFormat.PNG, 100,
						savePic);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (savePic != null) {
					try {
						savePic.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			// This is reached even when saving failed, so the view may show whatever icon file
			// already exists.
			this.activity.runOnUiThread(new IconDisplayRunnable(this));
		} catch (Exception e) {
		}
	}

}
