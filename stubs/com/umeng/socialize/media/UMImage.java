// Stand-in for com.umeng.socialize.media.UMImage, the Umeng social SDK's image to share: a web
// URL or a local file path.
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {
    private final String source;
    private final boolean remote;

    public UMImage(Context context, String source) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null");
        }
        this.source = source == null ? "" : source;
        String lower = this.source.toLowerCase(java.util.Locale.ROOT);
        this.remote = lower.startsWith("http://") || lower.startsWith("https://");
    }

    /** Renders the image, e.g. "url:http://host/a.png" or "file:/sdcard/a.png". */
    @Override
    public String toString() {
        return (remote ? "url:" : "file:") + source;
    }
}
