// Stand-in for com.umeng.analytics.MobclickAgent, the Umeng analytics entry point; it hands on to
// the in-memory recorder com.umeng.a.g.
package com.umeng.analytics;

import android.content.Context;

import com.umeng.a.g;

public class MobclickAgent {
    public static void onResume(Context context) {
        g.b(context);
    }
}
