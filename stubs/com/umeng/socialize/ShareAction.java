// Stand-in for com.umeng.socialize.ShareAction, the Umeng social SDK's share request builder. No WeChat
// client is here: share() keeps the request in lastShared and reports it to the callback as shared.
package com.umeng.socialize;

import android.app.Activity;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

public class ShareAction {
    public static ShareAction lastShared;

    public SHARE_MEDIA platform;
    public String title;
    public String text;
    public String targetUrl;
    public UMImage media;
    private UMShareListener callback;

    /**
     * The activity is ignored here; the real builder shares from it.
     */
    public ShareAction(Activity activity) {
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction withTitle(String title) {
        this.title = title;
        return this;
    }

    public ShareAction withText(String text) {
        this.text = text;
        return this;
    }

    public ShareAction withTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
        return this;
    }

    public ShareAction withMedia(UMImage media) {
        this.media = media;
        return this;
    }

    public ShareAction setCallback(UMShareListener callback) {
        this.callback = callback;
        return this;
    }

    public void share() {
        lastShared = this;
        if (callback != null) {
            callback.onResult(platform);
        }
    }
}
