package com.melridor.run.second.ui;

import static com.melridor.run.second.ui.Screens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.melridor.run.second.R;
import com.talribex.config.EnvironmentConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.time.Duration;

/** The China login screen as the splash opens it on a phone with Simplified Chinese strings. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class LoginActivityForZhrCNTest {

	private LoginActivityForZhrCN open() {
		return Robolectric.buildActivity(LoginActivityForZhrCN.class).setup().get();
	}

	private static String region(LoginActivityForZhrCN login) {
		return login.getSharedPreferences("CLOUD_ENVIRONMENT_SP", 0).getString("CLOUD_ENVIRONMENT_WHICH", "");
	}

	/** Taps the link that covers {@code word} in the introduction's choice line. */
	private static void tapLink(EnvironmentIntroductionActivity intro, String word) {
		TextView select = (TextView) intro.findViewById(R.id.tv_env_intro_select);
		Spanned text = (Spanned) select.getText();
		for (ClickableSpan link : text.getSpans(0, text.length(), ClickableSpan.class)) {
			if (text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString().equals(word)) {
				link.onClick(select);
				return;
			}
		}
		throw new AssertionError("no link on " + word);
	}

	/** Answers the introduction with the link on {@code word} and hands its result back to the login screen. */
	private static void answerIntroduction(LoginActivityForZhrCN login, String word) {
		tap(login, R.string.btn_label_which_service);
		IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
		EnvironmentIntroductionActivity intro = Robolectric.buildActivity(EnvironmentIntroductionActivity.class, started.intent).setup().get();
		tapLink(intro, word);
		assertTrue(intro.isFinishing());
		shadowOf(login).receiveResult(started.intent, shadowOf(intro).getResultCode(), null);
	}

	@Test
	public void flipAndIntroductionStoreTheRegionThatTheCloudAddressesFollow() {
		LoginActivityForZhrCN login = open();
		assertEquals("CLOUD_ENVIRONMENT_CHINA", region(login));
		assertEquals("https://accounts.cn.appvendor.example", EnvironmentConfig.getAccountsUrl(login));
		assertEquals(login.getString(R.string.STRING_LOGIN_DESC_ENV_CHINA), ((TextView) login.findViewById(R.id.tv_login_env)).getText());

		tap(login, R.string.STRING_LOGIN_SWITCH_ENV_INT);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("CLOUD_ENVIRONMENT_INT", region(login));
		assertEquals("https://accounts.appvendor.example", EnvironmentConfig.getAccountsUrl(login));
		assertEquals(login.getString(R.string.STRING_LOGIN_DESC_ENV_INT), ((TextView) login.findViewById(R.id.tv_login_env)).getText());

		answerIntroduction(login, "China");
		assertEquals("CLOUD_ENVIRONMENT_CHINA", region(login));
		assertEquals("https://accounts.cn.appvendor.example", EnvironmentConfig.getAccountsUrl(login));

		answerIntroduction(login, "World");
		assertEquals("CLOUD_ENVIRONMENT_INT", region(login));
		assertEquals(login.getString(R.string.STRING_LOGIN_DESC_ENV_INT), ((TextView) login.findViewById(R.id.tv_login_env)).getText());
	}
}
