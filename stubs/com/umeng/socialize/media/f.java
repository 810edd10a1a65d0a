// Stand-in for com.umeng.socialize.media.f, the obfuscated name under which some of the app's code
// makes a Umeng share image; it is a UMImage so it goes wherever one is expected.
package com.umeng.socialize.media;

import android.content.Context;

public class f extends UMImage {
    public f(Context context, String source) {
        super(context, source);
    }
}
