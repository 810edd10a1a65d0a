package com.melridor.run.second.util;

import android.content.Context;
import android.telephony.PhoneStateListener;

/**
 * State shared by the notification service, its SMS/call listeners and the pairing screens.
 */
public class ScanFlags {
    public static Context appContext = null;
    public static PhoneStateListener phoneListener = null;
    public static boolean scanInProgress = false;

    /**
     * Entry i is the package whose notifications are sent as NotificationSource.values()[i]; the
     * first four sources do not come from an app package.
     */
    public static String[] packageNames = {"", "", "", ""};

    /**
     * Order matters: packageNames[i] pairs with values()[i], so a new source goes at the end with
     * a matching entry.
     */
    public enum NotificationSource { Default, SMS, phoneON, phoneOff }
}
