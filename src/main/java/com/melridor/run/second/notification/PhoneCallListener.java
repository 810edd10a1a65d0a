/*
 * Phone state listener, registered by the listener service, that reports incoming calls to the
 * watches. Ringing sends the caller's contact name as phoneON, and the first idle or off-hook
 * state after ringing sends an empty phoneOff. Both go through notifyUser with the
 * "Notification_Phone" type, and nothing is sent while ScanFlags.appContext is null.
 */
package com.melridor.run.second.notification;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.melridor.run.second.util.ScanFlags;
import com.melridor.run.second.util.ScanFlags.NotificationSource;

//
// Phone Call Message Receiver
//
public class PhoneCallListener extends PhoneStateListener {
	/**
	 * Set only by ringing and cleared by the next idle or off-hook state. So RINGING, OFFHOOK,
	 * IDLE sends phoneON, then phoneOff, then nothing, and an outgoing call (OFFHOOK without
	 * RINGING) sends nothing.
	 */
	private boolean callActive=false;

	@Override
	public void onCallStateChanged(int state, String incomingNumber) {
		super.onCallStateChanged(state, incomingNumber);
		switch (state) {
			case TelephonyManager.CALL_STATE_IDLE: // hang up
				if(callActive&&ScanFlags.appContext!=null){
					callActive=false;
					NotificationListenerForRUN.notifyUser(NotificationSource.phoneOff,"", "Notification_Phone");
				}
				break;
			case TelephonyManager.CALL_STATE_RINGING: // 來電
				// Each ringing callback sends phoneON again; notifyUser drops a repeat with the
				// same name within 2 seconds.
				if(ScanFlags.appContext!=null){
					callActive=true;
					String contact=lookupCallerName(incomingNumber);
					NotificationListenerForRUN.notifyUser(NotificationSource.phoneON,contact, "Notification_Phone");
				}
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:// off-hook
				if(callActive&&ScanFlags.appContext!=null){
					callActive=false;
					NotificationListenerForRUN.notifyUser(NotificationSource.phoneOff, "","Notification_Phone");
				}
				break;
		}
	}

	/**
	 * Same lookup as IncomingSms.getCallerName: a null or empty number gives "No Caller ID", no
	 * contact match keeps the number, and a matched row with a null display name gives "".
	 */
	private String lookupCallerName(String incomingNumber) {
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
					// Column 1 is DISPLAY_NAME from the projection above.
					callerName = cursor.getString(1);
				}
				cursor.close();
			}
		}
		if(callerName==null){
			return "";
		}
		return callerName;
	}
}
