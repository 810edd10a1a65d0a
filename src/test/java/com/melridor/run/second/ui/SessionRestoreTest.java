/*
 * Tests what the splash screen does with an account stored in the "CurrentAccount" preferences,
 * against a local CloudServer that is started before each test and stopped after it. Each test
 * seeds the preferences, the local database or the cloud, starts the splash through start(), and
 * checks which activity is started next and what was stored or cleared. setUp clears the app's
 * static state before any screen reads it. tearDown waits for the app's own threads before
 * stopping the server, so that a login still running does not end inside the next test.
 */
package com.melridor.run.second.ui;

import static com.melridor.run.second.ui.Screens.click;
import static com.melridor.run.second.ui.Screens.waitForDialog;
import static com.melridor.run.second.ui.Screens.waitForStart;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;

import com.melridor.run.second.R;
import com.melridor.run.second.data.DeviceInfo;
import com.melridor.run.second.data.HealthDataDao;
import com.melridor.run.second.data.MemberProfile;
import com.melridor.run.second.data.UserAccount;
import com.melridor.standin.cloud.CloudServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** What the splash does with a stored account when its timer fires, against the stand-in cloud. */
@RunWith(RobolectricTestRunner.class)
public class SessionRestoreTest {
	/**
	 * The application Robolectric sets up for this test; every preference and database read or
	 * write below goes through it.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * A new server per test instance; setUp starts it and tearDown stops it.
	 */
	private final CloudServer server = new CloudServer();

	@Before
	public void setUp() throws Exception {
		// Static fields keep the account and session of an earlier test, so they are cleared
		// before the first screen is built.
		Screens.resetAppState();
		server.start();
		// This is the same flag the detection dialog's negative button sets to false in
		// SplashActivityTest, so that list is not offered on the way to the timer here.
		app.getSharedPreferences("AppDetection", 0).edit().putBoolean("showAgain", false).commit();
	}

	@After
	public void tearDown() throws InterruptedException {
		// Waits for the logins and cloud requests that the splash started, and for their answers
		// on the main looper, before the server is stopped.
		Screens.appThreadsDone();
		server.stop();
	}

	/** The account a former login left in prefs "CurrentAccount". */
	private void storeAccount(String username, String password) {
		// gid and AuthToken are fixed values. The fetched-profile test reads gid back from the
		// preferences instead of assuming this value.
		app.getSharedPreferences("CurrentAccount", 0).edit().putBoolean("isMelriDorAccount", true)
				.putString("gid", "1001").putString("username", username).putString("password", password)
				.putString("AuthToken", "session=old").commit();
	}

	/** Starts the app and takes the guide's positive button, which goes straight to the timer. */
	private SplashActivity start() {
		// setup() takes the activity through create, start and resume, so the guide dialog is
		// already the latest dialog when it returns.
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		return splash;
	}

	@Test
	public void accountWithLocalProfileOpensMyActivities() throws Exception {
		storeAccount("kim@example.com", "password9");
		HealthDataDao dao = new HealthDataDao(app);
		// The database is opened before the profile is saved.
		dao.open();
		dao.saveMemberProfile(new MemberProfile());

		// Nothing is registered on the cloud in this test. The stored account together with the
		// saved MemberProfile is all that leads to MyActivitiesActivity.
		assertEquals(MyActivitiesActivity.class.getName(), waitForStart(start()).getComponent().getClassName());
	}

	@Test
	public void accountWithoutLocalProfileSignsInAgainAndOpensTheFetchedProfile() throws Exception {
		// The cloud account must exist with the same password as the stored one, or the sign-in
		// the splash makes would be refused, as in the sign-out test.
		Screens.registerOnCloud("lee@example.com", "password8");
		storeAccount("lee@example.com", "password8");

		Intent profile = waitForStart(start());
		assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
		// The fetched profile travels as a JSON string in the "profile_from_cloud" extra. Its gid
		// must match whatever gid the preferences hold after the restore.
		JSONObject fetched = new JSONObject(profile.getStringExtra("profile_from_cloud"));
		assertEquals(app.getSharedPreferences("CurrentAccount", 0).getString("gid", ""), fetched.getString("gid"));
		assertEquals("lee@example.com", fetched.getJSONObject("goose").getString("username"));
	}

	/**
	 * Formats each stored device as product line and MAC address, for example "GoWatch110i
	 * 00:07:80:11:00:01", so that the lists compare as strings.
	 */
	private List<String> storedWatches() {
		HealthDataDao dao = new HealthDataDao(app);
		dao.open();
		List<String> watches = new ArrayList<String>();
		for (DeviceInfo device : dao.getDeviceInfos())
			watches.add(device.getProductLine() + " " + device.getMacAddress());
		return watches;
	}

	@Test
	public void aRestartAfterLeavingTheProfileUnsavedKeepsTheAccountsWatches() throws Exception {
		// another phone of the account paired a watch
		CloudSeed.signedIn(app, "ada@example.com", "password5").device("GoWatch110i", "00:07:80:11:00:01");
		// With the account preferences cleared, the splash's first start opens the login screen,
		// and that intent builds the LoginActivity below.
		app.getSharedPreferences("CurrentAccount", 0).edit().clear().commit();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, waitForStart(start())).setup().get();
		Screens.tap(login, R.string.label_login_declare);
		Screens.enter(login, "ada@example.com", "password5");
		Screens.tap(login, R.string.btn_label_login);
		// finish() right after the profile has loaded leaves it unsaved. The watch from the cloud
		// must already be stored at this point.
		Screens.openProfile(waitForStart(login)).finish();
		assertEquals(asList("GoWatch110i 00:07:80:11:00:01"), storedWatches());

		// The preferences now hold the account from this login but no saved profile, so the second
		// start opens the profile again with the cloud's copy.
		Intent profile = waitForStart(start());
		assertTrue(profile.hasExtra("profile_from_cloud"));
		Screens.openProfile(profile);
		// One entry, as before the restart: the restored profile neither drops the watch nor
		// stores it twice.
		assertEquals(asList("GoWatch110i 00:07:80:11:00:01"), storedWatches());
	}

	@Test
	public void refusedSignInOffersSignOutWhichClearsTheAccountAndLeadsToLogin() throws Exception {
		Screens.registerOnCloud("max@example.com", "password7");
		// The stored password differs from the registered one, so the cloud refuses the splash's
		// sign-in.
		storeAccount("max@example.com", "changed-elsewhere");
		HealthDataDao dao = new HealthDataDao(app);
		dao.open();
		UserAccount history = new UserAccount();
		history.setUserName("max@example.com");
		// An account history entry for the same user, which the sign-out is expected to remove.
		history.setLastUpdateTime(1L);
		dao.saveAccountHistory(history);
		SplashActivity splash = start();
		// After start() the guide is still the latest dialog, so passing it as previous waits for
		// the dialog that follows the refused sign-in.
		AlertDialog signOut = (AlertDialog) waitForDialog(ShadowDialog.getLatestDialog());
		assertEquals(app.getString(R.string.STRING_M0_2_MSG12), shadowOf(signOut).getMessage());
		click(signOut, DialogInterface.BUTTON_POSITIVE);

		assertFalse(app.getSharedPreferences("CurrentAccount", 0).contains("username"));
		assertEquals(0, dao.getAccountHistories().size());
		// Sign-out shows one more dialog, and only its positive button leads on to LoginActivity.
		click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(LoginActivity.class.getName(), waitForStart(splash).getComponent().getClassName());
	}
}
