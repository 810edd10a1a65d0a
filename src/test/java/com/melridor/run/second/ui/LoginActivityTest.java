/*
 * Drives LoginActivity under Robolectric against a local CloudServer. It covers a successful
 * sign-in and what it stores, a refused password, registration of an unknown account, Facebook
 * sign-in, the input checks and the browser links. Screens.registerOnCloud creates accounts on the
 * server before signIn works the screen: it accepts the agreement, types the credentials and taps
 * login. Results are read from the latest dialog, the next started intent, and the
 * "CurrentAccount" shared preferences.
 */
package com.melridor.run.second.ui;

import static com.melridor.run.second.ui.Screens.enter;
import static com.melridor.run.second.ui.Screens.tap;
import static com.melridor.run.second.ui.Screens.waitForDialog;
import static com.melridor.run.second.ui.Screens.waitForStart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;

import com.facebook.login.LoginManager;
import com.melridor.run.second.R;
import com.melridor.run.second.data.HealthDataDao;
import com.melridor.run.second.data.UserAccount;
import com.melridor.run.second.util.GlobalState;
import com.melridor.standin.cloud.CloudServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The international login screen as the splash opens it. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
	/**
	 * A new server comes with each test instance; setUp starts it and tearDown stops it.
	 */
	private final CloudServer server = new CloudServer();

	@Before
	public void setUp() throws Exception {
		// Clears app state before the server starts, so no earlier account or token is left.
		Screens.resetAppState();
		server.start();
	}

	@After
	public void tearDown() throws InterruptedException {
		// Waits for background sign-in work before the server stops.
		Screens.appThreadsDone();
		server.stop();
	}

	private LoginActivity open() {
		return Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	private static String shownMessage() {
		// Casts the latest dialog, so it fails if that dialog is not an AlertDialog.
		return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
	}

	private static LoginActivity signIn(String account, String password) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The agreement label is tapped first; without it, a login tap shows the agreement message
		// instead of sending anything.
		tap(login, R.string.label_login_declare);
		enter(login, account, password);
		tap(login, R.string.btn_label_login);
		return login;
	}

	private static SharedPreferences account(LoginActivity login) {
		return login.getSharedPreferences("CurrentAccount", 0);
	}

	@Test
	public void signInStoresTheAccountSetsTheCookieAndOpensTheProfile() throws Exception {
		Screens.registerOnCloud("runner@example.com", "secret-12");
		LoginActivity login = signIn("runner@example.com", "secret-12");

		Intent profile = waitForStart(login);
		assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
		// The profile intent carries the intent_key_from extra, set to the intent_key_login
		// string.
		assertEquals(login.getString(R.string.intent_key_login), profile.getStringExtra(login.getString(R.string.intent_key_from)));
		assertTrue(account(login).getBoolean("isMelriDorAccount", false));
		assertEquals("runner@example.com", account(login).getString("username", ""));
		String token = account(login).getString("AuthToken", "");
		// The token is stored as a cookie string starting with "session=", and the same value goes
		// into GlobalState.accountToken.
		assertTrue(token.startsWith("session="));
		assertEquals(token, GlobalState.accountToken);
		// A second DAO reads the same database. get(0) reads the first history entry, which should
		// be this sign-in's, since setUp reset the app state.
		HealthDataDao dao = new HealthDataDao(login);
		dao.open();
		UserAccount history = dao.getAccountHistories().get(0);
		assertEquals("runner@example.com", history.getUserName());
		// gid is stored in the preferences as a string, so the history's numeric gid is compared
		// through String.valueOf.
		assertEquals(account(login).getString("gid", ""), String.valueOf(history.getGid()));
	}

	@Test
	public void wrongPasswordIsRefusedAndSaidSo() throws Exception {
		Screens.registerOnCloud("runner@example.com", "secret-12");
		// The account was registered with secret-12 and is signed in with secret-13.
		LoginActivity login = signIn("runner@example.com", "secret-13");

		AlertDialog refused = (AlertDialog) waitForDialog(null);
		assertEquals(login.getString(R.string.STRING_M0_3_1_MSG01), shadowOf(refused).getMessage());
		// A refused sign-in writes no token.
		assertFalse(account(login).contains("AuthToken"));
	}

	@Test
	public void newAccountIsRegistered() throws Exception {
		LoginActivity login = signIn("newbie@example.com", "secret-14");

		AlertDialog registered = (AlertDialog) waitForDialog(null);
		assertEquals(login.getString(R.string.STRING_M0_22_MSG05), shadowOf(registered).getMessage());
		// After the register dialog, the same credentials must sign in; Screens.assertSignsIn
		// checks this.
		Screens.assertSignsIn("newbie@example.com", "secret-14");
	}

	@Test
	public void facebookSignInGoesToTheCloudAsProvider2() throws Exception {
		// The test account gives the uid and token that the screen must forward to the cloud.
		LoginManager.setTestAccount("fb-77", "fb-token");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		tap(login, R.string.label_login_declare);
		tap(login, R.string.btn_label_facebook_login);

		assertEquals(ProfileActivity.class.getName(), waitForStart(login).getComponent().getClassName());
		// The default is true, so the test passes only if the screen wrote the flag as false.
		assertFalse(account(login).getBoolean("isMelriDorAccount", true));
		// The screen keeps the third-party body it sent under thirdPartyRequestBody, and that body
		// is parsed back here as JSON.
		JSONObject sent = new JSONObject(account(login).getString("thirdPartyRequestBody", ""));
		assertEquals("2", sent.getString("serviceProviderID"));
		assertEquals("fb-77", sent.getString("serviceUID"));
		assertEquals("fb-token", sent.getString("serviceAccessToken"));
	}

	@Test
	public void signInChecksAgreementAccountAndPassword() throws Exception {
		LoginActivity login = open();
		// The agreement is not tapped yet, so both the login and the Facebook buttons show the
		// agreement message.
		enter(login, "runner@example.com", "secret-12");
		tap(login, R.string.btn_label_login);
		assertEquals(login.getString(R.string.STRING_M0_2_DECLARE_P5), shownMessage());
		tap(login, R.string.btn_label_facebook_login);
		assertEquals(login.getString(R.string.STRING_M0_2_DECLARE_P5), shownMessage());

		tap(login, R.string.label_login_declare);
		// An account with a leading space and a trailing newline is refused with MSG02, and below,
		// a password of a single space is refused with MSG03.
		enter(login, " a@b.com\n", "secret-12");
		tap(login, R.string.btn_label_login);
		assertEquals(login.getString(R.string.STRING_M0_3_1_MSG02), shownMessage());

		enter(login, "runner@example.com", " ");
		tap(login, R.string.btn_label_login);
		assertEquals(login.getString(R.string.STRING_M0_3_1_MSG03), shownMessage());
	}

	@Test
	public void linksOpenTheBrowser() {
		LoginActivity login = open();
		tap(login, R.string.btn_label_forget_password);
		assertEquals("https://accounts.appvendor.example/forget", browsed(login));
		tap(login, R.string.btn_label_terms);
		assertEquals("http://www.runapp.example/terms/", browsed(login));
		tap(login, R.string.btn_label_privacy);
		assertEquals("http://www.runapp.example/privacy/", browsed(login));
	}

	private static String browsed(LoginActivity login) {
		// Each call takes the next started intent, so calls must follow the taps in the same
		// order; the intent has to be a view action and its data is returned.
		Intent intent = shadowOf(login).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		return intent.getDataString();
	}
}
