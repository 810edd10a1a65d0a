/*
 * Broadcast receiver that turns each received SMS PDU into a watch notification. It resolves the
 * sender to a contact name, appends the message body, and passes the text to
 * NotificationListenerForRUN.notifyUser under the "Notification_SMS" type. It relies on
 * ScanFlags.appContext, which the listener service sets in onCreate and clears in onDestroy; it
 * serves both as the running-service check and as the context for the contacts query.
 */
package com.melridor.run.second.notification;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import com.melridor.run.second.util.ScanFlags;
import com.melridor.run.second.util.ScanFlags.NotificationSource;

public class IncomingSms extends BroadcastReceiver {
    final SmsManager smsManager = SmsManager.getDefault();

    @Override
    public void onReceive(Context context, Intent intent) {
        // Without the service there is no context for the contact lookup, so the SMS is ignored.
        if(ScanFlags.appContext==null) return;
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            Object[] pdus = (Object[]) bundle.get("pdus");
            // Each PDU produces its own notifyUser call, so a message delivered in several parts
            // reaches the watch as several texts.
            for (int i = 0; i < pdus.length; i++) {
                SmsMessage msg = SmsMessage.createFromPdu((byte[])pdus[i]);
                String msgBody = msg.getDisplayMessageBody();
                if (msgBody == null)
                    msgBody = "";
                // Example: a sender matched to contact "Name" with body "Hi" gives "Name:Hi"; an
                // empty body leaves just the name, with no colon.
                String contactInfo = getCallerName(msg.getDisplayOriginatingAddress());
                if(msgBody.length()>0)
                    contactInfo+=":"+msgBody;
                // "Notification_SMS" is the preference key each watch checks in notifyUser, and it
                // defaults to enabled there.
                NotificationListenerForRUN.notifyUser(NotificationSource.SMS,contactInfo, "Notification_SMS");
            }
        }
    }

    /**
     * Resolves a sender address to a contact display name. Null or empty input gives "No Caller
     * ID", no match keeps the number as given, and a matching row with a null name gives "". Only
     * the first matching row is used.
     */
    private String getCallerName(String incomingNumber) {
        String callerName = incomingNumber;
        if (incomingNumber == null || incomingNumber.length() == 0) {
            return "No Caller ID" ;
        }
        final String[] projection = new String[] { PhoneLookup._ID,PhoneLookup.DISPLAY_NAME, PhoneLookup.LOOKUP_KEY };
        Uri phoneUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(incomingNumber));
        ContentResolver contentResolver = ScanFlags.appContext.getContentResolver();
        if (contentResolver != null) {
            Cursor cursor = contentResolver.query(phoneUri, projection, PhoneLookup.NUMBER + " = ?", new String[] { incomingNumber }, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    // Column 1 of the projection is DISPLAY_NAME.
                    callerName = cursor.getString(1);
                }
                cursor.close();
            }
        }
        if(callerName==null) callerName = "";
        return callerName;
    }

}
