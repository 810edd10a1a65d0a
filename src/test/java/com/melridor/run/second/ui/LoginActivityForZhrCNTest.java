/*
 * Drives LoginActivityForZhrCN under Robolectric with Simplified Chinese resources against a local
 * CloudServer. It covers the checks made before sign-in, registration of an unknown account, a
 * refused password that offers a region switch, Weibo sign-in, and the region setting that
 * EnvironmentConfig reads. signIn accepts the agreement, types the credentials and taps login. The
 * cloud's answer arrives off the main thread, so tests wait through Screens.waitForDialog or
 * waitForStart. The region is kept in the "CLOUD_ENVIRONMENT_SP" preferences, which region reads
 * back. answerIntroduction carries the result of EnvironmentIntroductionActivity back to the login
 * screen by hand, since the two screens are built separately.
 */
package com.melridor.run.second.ui;

import static com.melridor.run.second.ui.Screens.enter;
import static com.melridor.run.second.ui.Screens.tap;
import static com.melridor.run.second.ui.Screens.waitForDialog;
import static com.melridor.run.second.ui.Screens.waitForStart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.melridor.run.second.R;
import com.melridor.standin.cloud.CloudServer;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.talribex.config.EnvironmentConfig;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The China login screen as the splash opens it on a phone with Simplified Chinese strings. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class LoginActivityForZhrCNTest {
	/**
	 * A new server comes with each test instance; setUp starts it and tearDown stops it.
	 */
	private final CloudServer server = new CloudServer();

	@Before
	public void setUp() throws Exception {
		// Clears app state before the server starts, so preferences such as the stored region
		// start empty.
		Screens.resetAppState();
		server.start();
	}

	@After
	public void tearDown() throws InterruptedException {
		// Waits for background sign-in work before the server stops.
		Screens.appThreadsDone();
		server.stop();
	}

	private LoginActivityForZhrCN open() {
		return Robolectric.buildActivity(LoginActivityForZhrCN.class).setup().get();
	}

	/**
	 * The agreement label is tapped first; without it, a login tap shows the agreement message
	 * instead of sending anything.
	 */
	private static LoginActivityForZhrCN signIn(String account, String password) {
		LoginActivityForZhrCN login = Robolectric.buildActivity(LoginActivityForZhrCN.class).setup().get();
		tap(login, R.string.label_login_declare);
		enter(login, account, password);
		tap(login, R.string.btn_label_login);
		return login;
	}

	/** The text of a dialog built on the screen's message layout, and its two buttons. */
	private static String shown(Dialog dialog) {
		// Builds "message [first|second]", so one assert covers the text and both button labels.
		// Only dialogs built on the tv_login_dialog views work here; any other dialog fails on the
		// missing views.
		return ((TextView) dialog.findViewById(R.id.tv_login_dialog_msg)).getText() + " ["
				+ ((TextView) dialog.findViewById(R.id.tv_login_dialog_btn1)).getText() + "|"
				+ ((TextView) dialog.findViewById(R.id.tv_login_dialog_btn2)).getText() + "]";
	}

	private static String region(LoginActivityForZhrCN login) {
		// Returns an empty string while no region is stored; open expects the China value right
		// after creation, so the screen writes it when it starts.
		return login.getSharedPreferences("CLOUD_ENVIRONMENT_SP", 0).getString("CLOUD_ENVIRONMENT_WHICH", "");
	}

	/** Taps the link that covers {@code word} in the introduction's choice line. */
	private static void tapLink(EnvironmentIntroductionActivity intro, String word) {
		TextView select = (TextView) intro.findViewById(R.id.tv_env_intro_select);
		Spanned text = (Spanned) select.getText();
		// Looks for the clickable span whose covered text equals word exactly, then calls its
		// onClick directly rather than simulating a touch.
		for (ClickableSpan link : text.getSpans(0, text.length(), ClickableSpan.class)) {
			if (text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString().equals(word)) {
				link.onClick(select);
				return;
			}
		}
		// No span covers exactly that word.
		throw new AssertionError("no link on " + word);
	}

	/** Answers the introduction with the link on {@code word} and hands its result back to the login screen. */
	private static void answerIntroduction(LoginActivityForZhrCN login, String word) {
		// Tapping the service label starts the introduction for a result; its intent and request
		// code are read back next.
		tap(login, R.string.btn_label_which_service);
		IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
		// The introduction is built from the very intent the login screen started, so it gets the
		// same extras.
		EnvironmentIntroductionActivity intro = Robolectric.buildActivity(EnvironmentIntroductionActivity.class, started.intent).setup().get();
		tapLink(intro, word);
		// Choosing a link must finish the introduction; only then is its result code handed over.
		assertTrue(intro.isFinishing());
		// Hands the introduction's result code, with no data, back to the login screen;
		// receiveResult matches the intent to the recorded request to find the request code.
		shadowOf(login).receiveResult(started.intent, shadowOf(intro).getResultCode(), null);
	}

	@Test
	public void signInChecksAgreementAccountAndPassword() {
		LoginActivityForZhrCN login = Robolectric.buildActivity(LoginActivityForZhrCN.class).setup().get();
		// Before the agreement is accepted, even the Weibo button only shows the agreement
		// message.
		tap(login, R.string.btn_label_weibo_login);
		assertEquals(login.getString(R.string.STRING_M0_2_DECLARE_P5), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());

		tap(login, R.string.label_login_declare);
		enter(login, "a@b.cn", "secret-12");
		tap(login, R.string.btn_label_login);
		assertEquals(login.getString(R.string.STRING_M0_3_1_MSG02), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
		enter(login, "runner@example.cn", "");
		tap(login, R.string.btn_label_login);
		assertEquals(login.getString(R.string.STRING_M0_3_1_MSG03), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
	}

	@Test
	public void newAccountIsRegisteredAndRetryingSignsIn() throws Exception {
		// The account is not on the cloud, so signing in registers it.
		LoginActivityForZhrCN login = signIn("xin@example.cn", "secret-21");

		Dialog registered = waitForDialog(null);
		assertEquals(login.getString(R.string.STRING_M0_22_MSG05) + " [" + login.getString(R.string.STRING_BUTTON_OK) + "|"
				+ login.getString(R.string.STRING_LOGIN_DIALOG_REGISTER_SUCCESS_BTN2) + "]", shown(registered));
		// Taps the second button by its label under the dialog's decor view; this retries the
		// sign-in and should open the profile.
		tap(registered.getWindow().getDecorView(), login.getString(R.string.STRING_LOGIN_DIALOG_REGISTER_SUCCESS_BTN2));

		assertEquals(ProfileActivity.class.getName(), waitForStart(login).getComponent().getClassName());
		// The account that the retry signed in is stored as the username in CurrentAccount.
		assertEquals("xin@example.cn", login.getSharedPreferences("CurrentAccount", 0).getString("username", ""));
	}

	@Test
	public void unconfirmedAccountSeesTheRegisterDialog() throws Exception {
		// The account exists but is marked not validated, and it gets the same register dialog
		// that a brand-new account gets.
		Screens.registerOnCloud("new@example.cn", "secret-23");
		server.setValidated("new@example.cn", false);
		LoginActivityForZhrCN login = signIn("new@example.cn", "secret-23");

		assertEquals(login.getString(R.string.STRING_M0_22_MSG05) + " [" + login.getString(R.string.STRING_BUTTON_OK) + "|"
				+ login.getString(R.string.STRING_LOGIN_DIALOG_REGISTER_SUCCESS_BTN2) + "]", shown(waitForDialog(null)));
	}

	@Test
	public void refusedSignInOffersTheRegionSwitch() throws Exception {
		Screens.registerOnCloud("wei@example.cn", "secret-22");
		// Registered with secret-22 but signed in with secret-23, so the cloud refuses it.
		LoginActivityForZhrCN login = signIn("wei@example.cn", "secret-23");

		Dialog failed = waitForDialog(null);
		assertEquals(login.getString(R.string.STRING_M0_3_1_MSG01) + " [" + login.getString(R.string.STRING_BUTTON_OK) + "|"
				+ login.getString(R.string.STRING_LOGIN_DIALOG_LOGIN_FAILED_BTN2) + "]", shown(failed));
		// The second button of the failure dialog leads to a second dialog that offers the other
		// region.
		tap(failed.getWindow().getDecorView(), login.getString(R.string.STRING_LOGIN_DIALOG_LOGIN_FAILED_BTN2));
		Dialog offer = waitForDialog(failed);
		assertEquals(login.getString(R.string.STRING_LOGIN_DIALOG_CONFIRM_MSG_ENV_CHINA) + " [" + login.getString(R.string.STRING_LOGIN_DIALOG_CONFIRM_BTN2) + "|"
				+ login.getString(R.string.STRING_LOGIN_DIALOG_CONFIRM_BTN1_ENV_CHINA) + "]", shown(offer));
		tap(offer.getWindow().getDecorView(), login.getString(R.string.STRING_LOGIN_DIALOG_CONFIRM_BTN1_ENV_CHINA));

		IntentForResult intro = shadowOf(login).getNextStartedActivityForResult();
		assertEquals(EnvironmentIntroductionActivity.class.getName(), intro.intent.getComponent().getClassName());
		// Accepting the offer starts the introduction for a result with this request code.
		assertEquals(9487, intro.requestCode);
	}

	@Test
	public void weiboSignInGoesToTheCloudAsProvider5() throws Exception {
		// The test account gives the uid and token that the screen must forward to the cloud.
		SsoHandler.setTestAccount("wb-55", "wb-token");
		LoginActivityForZhrCN login = Robolectric.buildActivity(LoginActivityForZhrCN.class).setup().get();
		tap(login, R.string.label_login_declare);
		tap(login, R.string.btn_label_weibo_login);

		assertEquals(ProfileActivity.class.getName(), waitForStart(login).getComponent().getClassName());
		// The screen keeps the third-party body it sent under thirdPartyRequestBody, and that body
		// is parsed back here as JSON.
		JSONObject sent = new JSONObject(login.getSharedPreferences("CurrentAccount", 0).getString("thirdPartyRequestBody", ""));
		assertEquals("5", sent.getString("serviceProviderID"));
		assertEquals("wb-55", sent.getString("serviceUID"));
		assertEquals("wb-token", sent.getString("serviceAccessToken"));
	}

	@Test
	public void flipAndIntroductionStoreTheRegionThatTheCloudAddressesFollow() {
		LoginActivityForZhrCN login = open();
		// A fresh screen under zh-rCN stores the China region, and EnvironmentConfig then returns
		// the China accounts address.
		assertEquals("CLOUD_ENVIRONMENT_CHINA", region(login));
		assertEquals("https://accounts.cn.appvendor.example", EnvironmentConfig.getAccountsUrl(login));
		assertEquals(login.getString(R.string.STRING_LOGIN_DESC_ENV_CHINA), ((TextView) login.findViewById(R.id.tv_login_env)).getText());

		// Tapping the switch label stores the international region. Idling the main looper for two
		// seconds lets delayed work run before the checks.
		tap(login, R.string.STRING_LOGIN_SWITCH_ENV_INT);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("CLOUD_ENVIRONMENT_INT", region(login));
		assertEquals("https://accounts.appvendor.example", EnvironmentConfig.getAccountsUrl(login));
		assertEquals(login.getString(R.string.STRING_LOGIN_DESC_ENV_INT), ((TextView) login.findViewById(R.id.tv_login_env)).getText());

		// The link on "China" stores the China region again and the address follows it; the link
		// on "World" goes back to international and updates the label too.
		answerIntroduction(login, "China");
		assertEquals("CLOUD_ENVIRONMENT_CHINA", region(login));
		assertEquals("https://accounts.cn.appvendor.example", EnvironmentConfig.getAccountsUrl(login));

		answerIntroduction(login, "World");
		assertEquals("CLOUD_ENVIRONMENT_INT", region(login));
		assertEquals(login.getString(R.string.STRING_LOGIN_DESC_ENV_INT), ((TextView) login.findViewById(R.id.tv_login_env)).getText());
	}
}
