/*
 * Reports the outcome of a share through the Umeng social library as short toasts on
 * ShareActivity. Each toast starts with the platform's string form, followed by a success, failure
 * or cancel message.
 */
package com.melridor.run.second.ui;

import android.widget.Toast;

import com.melridor.run.second.R;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;

class ShareResultListener implements UMShareListener {
    final ShareActivity activity;

    ShareResultListener(ShareActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(SHARE_MEDIA platform) {
        Toast.makeText(activity, platform + activity.getString(R.string.STRING_M1_2_SHARE_ACTIVITY_SUCCESS), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onError(SHARE_MEDIA platform, Throwable t) {
        // The throwable's message is appended after the failure text, so a null message shows as
        // the word null.
        Toast.makeText(activity, platform + activity.getString(R.string.STRING_M1_2_SHARE_ACTIVITY_FAIL) + t.getMessage(), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onCancel(SHARE_MEDIA platform) {
        Toast.makeText(activity, platform + activity.getString(R.string.STRING_M1_2_SHARE_WECHAT_DENY), Toast.LENGTH_SHORT).show();
    }
}
