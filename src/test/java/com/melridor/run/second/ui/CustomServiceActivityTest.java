/*
 * Checks that the customer-service screen builds a technical-support mail and opens a regional
 * social link. The mail must carry the phone's account, its number, the signed-in user with gid,
 * each stored watch with its firmware, and the app version. The account preferences, the local
 * device store, the account manager and the telephony shadow are all filled before the activity is
 * built, because the assertions depend on what it reads from each of them. The device store is
 * opened at the start and closed at the end of the test.
 */
package com.melridor.run.second.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.melridor.run.second.R;
import com.melridor.run.second.data.DeviceInfo;
import com.melridor.run.second.data.HealthDataDao;
import com.melridor.run.second.util.RunUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomServiceActivityTest {

	private final Context app = RuntimeEnvironment.getApplication();

	/**
	 * Saves one DeviceInfo keyed by its MAC. The details JSON carries the firmware that the mail
	 * shows in brackets after the watch's display name, e.g. {"firmwareVersion":"2.07"} with
	 * product line GoWatchXPRO becomes "GoWatch X-PRO(2.07)".
	 */
	private void storeWatch(String productLine, String mac, String details) {
		DeviceInfo watch = new DeviceInfo();
		watch.setProductLine(productLine);
		watch.setMacAddress(mac);
		watch.setDetails(details);
		RunUtils.deviceManager.saveDeviceInfo(watch, mac);
	}

	@Test
	public void mailCarriesAccountPhoneWatchesAndVersionAndPagesOpen() {
		app.getSharedPreferences("CurrentAccount", Context.MODE_PRIVATE).edit()
				.putString("username", "runner@example.com").putString("gid", "1001").commit();
		// RunUtils.userSettings is a static field, so it outlives a single test in the same
		// process; it is cleared here before the activity is built.
		RunUtils.userSettings = null;
		// Swaps in a fresh HealthDataDao over this application; it must be opened before
		// storeWatch saves to it, and it is closed with close2 at the end.
		RunUtils.deviceManager = new HealthDataDao(app);
		RunUtils.deviceManager.open();
		storeWatch("GoWatchXPRO", "00:11:22:33:44:55", "{\"firmwareVersion\":\"2.07\"}");
		storeWatch("CareWatch", "00:11:22:33:44:66", "{\"firmwareVersion\":\"1.3\"}");
		shadowOf(AccountManager.get(app)).addAccount(new Account("runner.phone@gmail.com", "com.google"));
		// Both phone permissions are granted so that the line number set just below is readable;
		// the mail is expected to contain that number.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.READ_PHONE_NUMBERS);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("+886912345678");
		// setup() runs the whole create-start-resume sequence, so every value the mail should
		// contain is put in place above this line.
		CustomServiceActivity service = Robolectric.buildActivity(CustomServiceActivity.class).setup().get();

		// The click handlers are called directly with a null view instead of through the layout.
		service.onEMailUSTECHNICALClicked(null);
		Intent mail = shadowOf(service).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, mail.getAction());
		String uri = mail.getDataString();
		// The mailto URI has an empty recipient before "?" with the subject first, and the
		// technical address from the string resource appended as a "to" parameter.
		assertTrue(uri, uri.startsWith("mailto:?subject=") && uri.contains("&to=" + service.getString(R.string.STRING_M6_ALL_SERVICE_US_EMAIL_TECHNICAL)));
		// The user line joins the username and the gid from the preferences as "username (gid)",
		// and each watch's product line is shown by its display name.
		assertTrue(uri, uri.contains("runner.phone@gmail.com") && uri.contains("+886912345678")
				&& uri.contains("runner@example.com (1001)") && uri.contains("GoWatch X-PRO(2.07)")
				&& uri.contains("Care Watch(1.3)") && uri.contains("App version: 1.0"));

		service.onWeiboCNClicked(null);
		assertEquals(service.getString(R.string.STRING_M6_ALL_SERVICE_CN_WEIBO), shadowOf(service).getNextStartedActivity().getDataString());
		RunUtils.deviceManager.close2();
	}
}
