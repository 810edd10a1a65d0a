// Stand-in for Google Play services' GooglePlayServicesUtil: Play services are treated as present,
// so the availability check reports ConnectionResult.SUCCESS and the map screens use the stand-in map.
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
