/*
 * Accepts broadcasts but does no work: onReceive returns at once without reading the context or
 * intent.
 */
package com.melridor.run.second.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootCompleteBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	}

}
