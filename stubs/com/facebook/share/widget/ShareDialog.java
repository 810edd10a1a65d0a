// Stand-in for com.facebook.share.widget.ShareDialog (Facebook SDK 4.x): shows nothing; it
// records what would have been shared in lastShownContent for tests to read.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.share.model.ShareContent;

public final class ShareDialog {
    public enum Mode {
        WEB
    }

    /** The content of the latest show() call, or null before any. */
    public static volatile ShareContent lastShownContent;

    private final Activity activity;

    public ShareDialog(Activity activity) {
        if (activity == null) {
            throw new IllegalArgumentException("activity must not be null");
        }
        this.activity = activity;
    }

    public static boolean canShow(Class<? extends ShareContent> contentType) {
        return contentType != null;
    }

    public void show(ShareContent content, Mode mode) {
        if (content == null || mode == null) {
            throw new IllegalArgumentException("content and mode must not be null");
        }
        if (activity.isFinishing()) {
            return;
        }
        lastShownContent = content;
    }
}
