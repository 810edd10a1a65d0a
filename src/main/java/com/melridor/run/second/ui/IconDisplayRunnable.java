/*
 * Runs on the UI thread after IconDownloadTask has written the icon file, and points the preset
 * profile photo view at that file.
 */
package com.melridor.run.second.ui;

import android.net.Uri;
import android.widget.ImageView;

import com.melridor.run.second.R;

import java.io.File;

import tw.com.velrenia.io.GetFolder;

/* 利用UI執行緒更新大頭貼照片至顯示介面 */
class IconDisplayRunnable implements Runnable {
	
	private final IconDownloadTask task;
	
	IconDisplayRunnable(IconDownloadTask task) {
		this.task = task;
	}
	
	@Override
	public void run() {
		// The returned value is used as the folder, so the file name is appended again to build
		// the image path.
		String userProfileIconPath = GetFolder.getFullPath(
				"icon", "userProfileIcon.png", this.task.activity);
		
		// When the lookup returns null, the view is not touched and keeps its previous image.
		if(userProfileIconPath != null)
			((ImageView)this.task.activity.findViewById(R.id.profile_photo_preset)).setImageURI(Uri.parse(userProfileIconPath + File.separator + "userProfileIcon.png"));
	}  
	
}
