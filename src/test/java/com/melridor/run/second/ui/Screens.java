package com.melridor.run.second.ui;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.melridor.run.second.R;
import com.melridor.run.second.util.GlobalState;
import com.talribex.config.EnvironmentConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Drives the screens as a user would: taps what shows a text, waits for the app's own threads. */
public final class Screens {
	private Screens() {
	}

	/** Idles the main looper until the activity starts another one; logins and the splash work on their own threads. */
	static Intent waitForStart(Activity activity) throws InterruptedException {
		// 1200 rounds of 50 ms sleep give the app about a minute, plus idle time, to start a
		// screen.
		for (int i = 0; i < 1200; i++) {
			ShadowLooper.idleMainLooper();
			// Each call takes the next started intent off the queue, so a later wait sees only
			// screens started after this one.
			Intent started = shadowOf(activity).getNextStartedActivity();
			if (started != null) {
				return started;
			}
			// The sleep gives the app's own threads time to work and post their results to the
			// main looper.
			Thread.sleep(50);
		}
		throw new AssertionError("no screen was opened");
	}

	/** Idles the main looper until a dialog other than {@code previous} is showing. */
	static Dialog waitForDialog(Dialog previous) throws InterruptedException {
		for (int i = 0; i < 1200; i++) {
			ShadowLooper.idleMainLooper();
			Dialog latest = ShadowDialog.getLatestDialog();
			// A dialog counts only if it is a different object from previous. A progress dialog is
			// skipped because it is a loading indicator, not the answer being waited for.
			if (latest != previous && latest != null && latest.isShowing() && !(latest instanceof android.app.ProgressDialog)) {
				return latest;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no dialog was shown");
	}

	/** Taps a dialog button; the dialog hands the tap to its listener through the main looper. */
	static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// The button's listener runs only once the main looper is idled.
		ShadowLooper.idleMainLooper();
	}

	/** Taps the view that shows this text, in a screen or a dialog. */
	static void tap(View root, CharSequence text) {
		// The match is on the whole text, and the first hit in depth-first order wins.
		View view = find(root, text.toString());
		if (view == null) {
			throw new AssertionError("nothing shows " + text);
		}
		view.performClick();
		ShadowLooper.idleMainLooper();
	}

	static void tap(Activity activity, int textRes) {
		tap(activity.getWindow().getDecorView(), activity.getString(textRes));
	}

	/** Types the account and password into a login screen. */
	static void enter(Activity login, String account, String password) {
		((EditText) login.findViewById(R.id.login_account)).setText(account);
		((EditText) login.findViewById(R.id.login_password)).setText(password);
	}

	/** Registers an account on the stand-in cloud, as another phone would have. */
	static void registerOnCloud(String username, String password) throws Exception {
		postAccount("register", username, password);
	}

	/** Checks that the stand-in cloud takes this account and password. */
	static void assertSignsIn(String username, String password) throws Exception {
		postAccount("login", username, password);
	}

	private static void postAccount(String action, String username, String password) throws Exception {
		CloudSeed.call("POST", "https://accounts.appvendor.example/v20160311/aaa/" + action, null,
				new JSONObject().put("username", username).put("password", password));
	}

	/**
	 * The app's threads that are still at work: logins, cloud requests, downloads, scans. A login's thread ends in
	 * its own looper, which waits for messages once the login is through.
	 */
	static List<Thread> appThreads() {
		List<Thread> running = new ArrayList<Thread>();
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			boolean app = false, waiting = false;
			for (StackTraceElement frame : thread.getValue()) {
				// A thread counts as the app's if any frame of its stack is in one of these
				// packages.
				app |= frame.getClassName().startsWith("com.melridor.run.") || frame.getClassName().startsWith("tw.com.velrenia.")
						|| frame.getClassName().startsWith("com.talribex.");
				// A thread parked in nativePollOnce is idle in its own looper, so it is not
				// counted as at work.
				waiting |= frame.getClassName().equals("android.os.MessageQueue") && frame.getMethodName().equals("nativePollOnce");
			}
			// The test thread's own stack holds frames from these packages, so without this check
			// the list would never be empty.
			if (app && !waiting && thread.getKey() != Thread.currentThread())
				running.add(thread.getKey());
		}
		return running;
	}

	/**
	 * Ends a test only once the threads that its screens started are through and their answers are handled (on the
	 * main looper, which {@code idle} runs): a login left running would end in the next test.
	 */
	static void appThreadsDone(Runnable idle) throws InterruptedException {
		// Three empty checks in a row are needed: a thread may end just after handing work to the
		// looper, and that work can start another thread. Any busy check sets quiet back to 0.
		for (int i = 0, quiet = 0; quiet < 3; i++) {
			idle.run();
			quiet = appThreads().isEmpty() ? quiet + 1 : 0;
			// After 1200 rounds, about a minute, the test fails and prints every running thread's
			// stack.
			if (i == 1200) {
				StringBuilder running = new StringBuilder("still running:");
				for (Thread thread : appThreads())
					running.append("\n").append(thread).append(Arrays.toString(thread.getStackTrace()));
				throw new AssertionError(running);
			}
			Thread.sleep(50);
		}
	}

	public static void appThreadsDone() throws InterruptedException {
		appThreadsDone(ShadowLooper::idleMainLooper);
	}

	/** Opens the profile screen and waits until its loading dialog is gone: its login and cloud requests are through. */
	static ProfileActivity openProfile(Intent intent) throws InterruptedException {
		ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
		// The loading dialog must be the latest one once setup returns.
		Dialog loading = ShadowDialog.getLatestDialog();
		CloudSeed.idleUntil(() -> !loading.isShowing());
		// If the dialog is still up once idleUntil returns, this fails the test here.
		assertFalse(loading.isShowing());
		return profile;
	}

	/** Clears what the app keeps in static fields, which outlive a test's application. */
	static void resetAppState() {
		GlobalState.accountName = null;
		GlobalState.sessionInfo = null;
		GlobalState.userInfo = null;
		EnvironmentConfig.resetEnvironment();
	}

	/**
	 * A Button is a TextView, so buttons are found by their label too. Returns null when nothing
	 * matches.
	 */
	static View find(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
