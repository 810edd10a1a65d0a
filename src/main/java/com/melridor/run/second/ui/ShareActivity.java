package com.melridor.run.second.ui;

import android.app.Activity;

import com.umeng.socialize.ShareAction;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

/**
 * Base of the detail screens that share an activity to WeChat through the Umeng share SDK; the
 * outcome is shown by ShareResultListener.
 */
public class ShareActivity extends Activity {

	/**
	 * One listener per screen, reused for every share.
	 */
	private final ShareResultListener shareListener = new ShareResultListener(this);

	/**
	 * Each call builds a new ShareAction; only the outcome comes back, through shareListener.
	 */
	final void share2(SHARE_MEDIA platform, String title, String text, String url, UMImage image) {
		new ShareAction(this).setPlatform(platform).withTitle(title).withText(text)
				.withTargetUrl(url).withMedia(image).setCallback(shareListener).share();
	}
}
