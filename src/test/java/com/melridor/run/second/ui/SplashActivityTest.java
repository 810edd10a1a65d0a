/*
 * Tests the splash screen as built by Robolectric: its guide dialog, the crash-report prompt, the
 * installed-app detection list and the old-version update. Each of these ends in the login screen
 * or in the package installer. Each test arranges preferences, installed packages or storage stats
 * before launch(), answers dialogs through Screens.click, and waits for the next started activity.
 * GlobalState.accountName is cleared before each test, so every start here has no cached account.
 * tearDown waits for the app's threads, so none of them reaches into the next test.
 */
package com.melridor.run.second.ui;

import static com.melridor.run.second.ui.Screens.click;
import static com.melridor.run.second.ui.Screens.waitForDialog;
import static com.melridor.run.second.ui.Screens.waitForStart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.provider.OpenableColumns;
import android.widget.ListView;

import com.melridor.run.second.R;
import com.melridor.run.second.util.GlobalState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.InputStream;

/** The splash screen as Android starts it: its dialogs, the checks behind them and the way to login. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void resetAccountCache() {
		// The static field outlives the test's application, so an account name left by another
		// test would change where the splash goes.
		GlobalState.accountName = null;
	}

	@After
	public void tearDown() throws InterruptedException {
		Screens.appThreadsDone();
	}

	private SplashActivity launch() {
		return Robolectric.buildActivity(SplashActivity.class).setup().get();
	}

	/**
	 * The message is asserted as well, so a test fails here if any other dialog came up first.
	 */
	private AlertDialog guide() {
		AlertDialog guide = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.DAILOG_GUIDE_TO_GOFIT_MESSAGE), shadowOf(guide).getMessage());
		return guide;
	}

	/**
	 * Both package names are set, on the PackageInfo and on its ApplicationInfo, so package
	 * manager queries from the app see the package either way.
	 */
	private void install(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	@Test
	public void checkedStartWithoutAccountOpensTheLoginScreen() throws Exception {
		SplashActivity splash = launch();
		// The neutral button runs the checks, "check now" as StartWalkthrough notes. With no crash
		// report and nothing installed, they pass through to login.
		click(guide(), DialogInterface.BUTTON_NEUTRAL);

		assertEquals(LoginActivity.class.getName(), waitForStart(splash).getComponent().getClassName());
		// the timer's thread finishes the splash just after it opens the login screen
		CloudSeed.idleUntil(splash::isFinishing);
		// idleUntil only waits; the assertion reports the failure if the wait ended without the
		// splash finishing.
		assertTrue(splash.isFinishing());
	}

	/**
	 * The qualifiers put the test in a simplified Chinese locale. The positive button skips the
	 * checks and goes straight to the timer.
	 */
	@Test
	@Config(qualifiers = "zh-rCN")
	public void simplifiedChineseOpensTheChinaLoginScreen() throws Exception {
		SplashActivity splash = launch();
		click(guide(), DialogInterface.BUTTON_POSITIVE);

		assertEquals(LoginActivityForZhrCN.class.getName(), waitForStart(splash).getComponent().getClassName());
	}

	@Test
	public void storedCrashReportGoesToAnEmailChooserOrIsDropped() throws Exception {
		// With a stored report, the crash prompt, not the guide, is the latest dialog right after
		// launch.
		app.getSharedPreferences("MelriDorExceptionHandler", 0).edit().putString("CrashIssue", "trace-1").commit();
		SplashActivity splash = launch();
		AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Crash log exist, do some action?", shadowOf(prompt).getMessage());
		click(prompt, DialogInterface.BUTTON_POSITIVE);

		Intent chooser = waitForStart(splash);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser carries the send intent in EXTRA_INTENT, and that intent holds the report
		// text.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("trace-1", mail.getStringExtra(Intent.EXTRA_TEXT));
		// The report is removed once it is handed over, so the next start does not offer it again.
		assertFalse(app.getSharedPreferences("MelriDorExceptionHandler", 0).contains("CrashIssue"));
		// the checks run again and go on to login
		assertEquals(LoginActivity.class.getName(), waitForStart(splash).getComponent().getClassName());

		// Second case: a new report with a new splash, where the negative button drops the report
		// without sending it.
		app.getSharedPreferences("MelriDorExceptionHandler", 0).edit().putString("CrashIssue", "trace-2").commit();
		splash = launch();
		// The negative button drops the report without starting a chooser, so the next started
		// activity is already the login screen.
		click(((AlertDialog) ShadowDialog.getLatestDialog()), DialogInterface.BUTTON_NEGATIVE);

		assertFalse(app.getSharedPreferences("MelriDorExceptionHandler", 0).contains("CrashIssue"));
		assertEquals(LoginActivity.class.getName(), waitForStart(splash).getComponent().getClassName());
	}

	@Test
	public void installedSecurityAppIsListedUntilNotAgain() throws Exception {
		install("com.miui.securitycenter");
		SplashActivity splash = launch();
		AlertDialog guide = guide();
		click(guide, DialogInterface.BUTTON_NEUTRAL);
		// waitForDialog skips the guide and waits for the next showing dialog, which is the
		// detection list.
		AlertDialog detection = (AlertDialog) waitForDialog(guide);
		// One list entry for the one security app package installed above.
		assertEquals(1, ((ListView) detection.findViewById(R.id.lv_app_item)).getAdapter().getCount());
		click(detection, DialogInterface.BUTTON_POSITIVE);

		assertEquals(LoginActivity.class.getName(), waitForStart(splash).getComponent().getClassName());
		// getBoolean defaults to true here, so this passes whether the positive button left the
		// flag true or never wrote it.
		assertTrue(app.getSharedPreferences("AppDetection", 0).getBoolean("showAgain", true));

		splash = launch();
		guide = guide();
		click(guide, DialogInterface.BUTTON_NEUTRAL);
		click((AlertDialog) waitForDialog(guide), DialogInterface.BUTTON_NEGATIVE);

		// With the same default of true, only a stored false passes: the negative button is what
		// writes it.
		assertFalse(app.getSharedPreferences("AppDetection", 0).getBoolean("showAgain", true));
		assertEquals(LoginActivity.class.getName(), waitForStart(splash).getComponent().getClassName());
	}

	@Test
	public void oldVersionGetsTheServicePackThroughThePackageInstaller() throws Exception {
		install("com.melridor.run");
		// Gives the first external files directory 10000 total, free and available blocks, so
		// StatFs queries on it report room for the copied service pack.
		ShadowStatFs.registerStats(app.getExternalFilesDirs(null)[0], 10000, 10000, 10000);
		SplashActivity splash = launch();
		click(guide(), DialogInterface.BUTTON_NEUTRAL);
		AlertDialog update = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.STRING_M0_DAILOG_OLD_VERSION_MESSAGE), shadowOf(update).getMessage());
		click(update, DialogInterface.BUTTON_POSITIVE);

		// The installer is started for a result, so it appears in getNextStartedActivityForResult
		// and not among plain started activities.
		Intent install = shadowOf(splash).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals("content", install.getData().getScheme());
		// A content URI with a read grant lets the installer read the file through the app's
		// provider.
		assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		// the provider hands the installer the copied file
		try (Cursor handed = app.getContentResolver().query(install.getData(), null, null, null, null);
				InputStream bundled = app.getAssets().open("MelriDor_ServicePack.apk")) {
			assertTrue(handed.moveToFirst());
			assertEquals("MelriDor_ServicePack.apk", handed.getString(handed.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
			// The size the provider reports equals the bundled asset's length, so the whole file
			// was copied.
			assertEquals(bundled.readAllBytes().length, handed.getLong(handed.getColumnIndex(OpenableColumns.SIZE)));
		}
	}
}
