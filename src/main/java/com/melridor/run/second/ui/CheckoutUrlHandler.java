/*
 * Handles the reply to a checkout request for NewDeviceRecommendActivity. When what is 20017 and
 * arg1 is 10001, it hides the progress indicator and opens the returned checkoutUrl in a viewer.
 * Any other reply, or an empty URL, shows the activity's error.
 */
package com.melridor.run.second.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import org.json.JSONObject;

class CheckoutUrlHandler extends Handler {

	final NewDeviceRecommendActivity parent;

	CheckoutUrlHandler(NewDeviceRecommendActivity newDeviceRecommendActivity) {
		parent = newDeviceRecommendActivity;
	}
	
	@Override
	public void handleMessage(Message msg) {
		if (msg.what == 20017 && msg.arg1 == 10001) {
			parent.progressHelper.dismiss();
			String checkoutUrl = ((JSONObject)msg.obj).optString("checkoutUrl");
			// optString returns an empty string for a missing key, so a reply without checkoutUrl
			// also goes to showError.
			if (checkoutUrl.length() != 0) {
				parent.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(checkoutUrl)));
			} else {
				parent.showError();
			}
		} else {
			parent.showError();
		}
	}
}
