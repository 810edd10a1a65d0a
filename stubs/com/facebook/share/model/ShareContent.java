// Stand-in for com.facebook.share.model.ShareContent (Facebook SDK 4.x): the common type of
// everything ShareDialog can show.
package com.facebook.share.model;

public abstract class ShareContent {
    ShareContent() {
    }
}
