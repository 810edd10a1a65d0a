// Stand-in for com.umeng.socialize.bean.SHARE_MEDIA, the Umeng social SDK's share targets (only
// the WeChat chat and WeChat Moments targets the app uses).
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    WEIXIN,
    WEIXIN_CIRCLE
}
