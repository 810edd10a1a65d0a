// Stand-in for com.facebook.share.model.ShareLinkContent (Facebook SDK 4.x); the app only names
// the class when asking ShareDialog.canShow.
package com.facebook.share.model;

public final class ShareLinkContent extends ShareContent {
    private ShareLinkContent() {
    }
}
