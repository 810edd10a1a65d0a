// Stand-in for Google Play services' obfuscated availability helper (com.google.android.gms.common.f):
// a(Context) is the same check as GooglePlayServicesUtil.isGooglePlayServicesAvailable.
package com.google.android.gms.common;

import android.content.Context;

public final class f {
    private f() {
    }

    public static int a(Context context) {
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
    }
}
