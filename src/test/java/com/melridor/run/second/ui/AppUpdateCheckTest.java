/*
 * Runs the app's update check end to end against a CloudServer on this machine. Each check opens
 * the notification settings screen, declines notification access, and then starts by hand the
 * Check_Update_Service that the screen asked the system to start. Progress is read from the
 * application's recorded broadcasts, which are cleared at the start of each check and then counted
 * per action. The second test keeps MyActivitiesActivity open across two checks, and the installer
 * intent is read from that activity once the offered download is accepted.
 */
package com.melridor.run.second.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.melridor.run.second.R;
import com.melridor.run.second.cloud.Check_Update_Service;
import com.melridor.run.second.data.HealthDataDao;
import com.melridor.run.second.data.MemberProfile;
import com.melridor.run.second.util.RunUtils;
import com.melridor.standin.cloud.CloudServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

/** The app-update check that the notification settings start, answered by the stand-in cloud, and the activities home's offer. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateCheckTest {
	/**
	 * One application serves the whole test: its shadow records broadcasts, and its external files
	 * directory is the one given disk stats.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Started in setUp and stopped in tearDown, though a test may stop it earlier or change what
	 * it serves between checks.
	 */
	private final CloudServer server = new CloudServer();
	/**
	 * Opened in setUp and closed in tearDown; it is also placed in the static
	 * RunUtils.deviceManager, so app code reached from the screens works on this store.
	 */
	private HealthDataDao store;

	@Before
	public void setUp() throws Exception {
		Screens.resetAppState();
		server.start();
		// room for the 12 MiB the download asks for
		ShadowStatFs.registerStats(app.getExternalFilesDir(null), 100000, 100000, 100000);
		store = new HealthDataDao(app);
		store.open();
		// A blank profile is saved, so the store holds a member before any screen opens.
		store.saveMemberProfile(new MemberProfile());
		RunUtils.deviceManager = store;
	}

	@After
	public void tearDown() throws InterruptedException {
		Screens.appThreadsDone();
		server.stop();
		store.close2();
		// Static fields outlive each test instance, so both are cleared here and the next test
		// starts without them.
		RunUtils.deviceManager = null;
		RunUtils.userSettings = null;
	}

	private boolean broadcast(String action) {
		return broadcasts(action) > 0;
	}

	private int broadcasts(String action) {
		// Counts every matching broadcast since the last clearBroadcastIntents; an intent with no
		// action never matches, because equals(null) is false.
		int count = 0;
		for (Intent intent : shadowOf(app).getBroadcastIntents())
			if (action.equals(intent.getAction()))
				count++;
		return count;
	}

	/** Notification access off, No in the question that follows: the check runs and answers. */
	private void checkFromNotificationSettings() throws Exception {
		shadowOf(app).clearBroadcastIntents();
		NotificationSetting settings = Robolectric.buildActivity(NotificationSetting.class,
				new Intent(app, NotificationSetting.class).putExtra("deviceName", "CareWatch")).setup().get();
		settings.findViewById(R.id.tb_setNotification).performClick();
		Screens.click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
		// Robolectric records the screen's request to start the service but does not run it, so
		// the service is built from that same intent and given one start command.
		Robolectric.buildService(Check_Update_Service.class, shadowOf(settings).getNextStartedService()).create().startCommand(0, 1);
		// Polls up to 300 times with 20 ms sleeps, about 6 s, since the completion broadcast does
		// not arrive on the test thread at once.
		for (int i = 0; i < 300 && !broadcast(Check_Update_Service.ACTION_UPDATE_COMPLETED); i++)
			Thread.sleep(20);
		assertTrue(broadcast(Check_Update_Service.ACTION_UPDATE_COMPLETED));
		ShadowLooper.idleMainLooper();
		// the check is through, and it ended once
		Screens.appThreadsDone();
		assertEquals(1, broadcasts(Check_Update_Service.ACTION_UPDATE_COMPLETED));
	}

	@Test
	public void aCheckThatCannotReachTheCloudStillEnds() throws Exception {
		// With the server stopped before the check, the request cannot succeed, yet the check must
		// still broadcast completion exactly once and never ask for an update.
		server.stop();
		checkFromNotificationSettings();
		assertFalse(broadcast(Check_Update_Service.ACTION_UPDATE_NEED_UPDATE));
	}

	@Test
	public void aNewerAppIsOfferedDownloadedAndHandedToTheInstaller() throws Exception {
		// Home is opened before both checks; the installer intent is later read from its shadow.
		MyActivitiesActivity home = Robolectric.buildActivity(MyActivitiesActivity.class).setup().get();
		// Latest version 1 gives nothing to offer; version 2 with an APK under apps/2 then makes
		// the second check offer it and serve the download.
		server.setLatestVersion("app", "1");
		checkFromNotificationSettings();
		assertFalse(broadcast(Check_Update_Service.ACTION_UPDATE_NEED_UPDATE));

		byte[] apk = "version 2".getBytes(StandardCharsets.UTF_8);
		server.setLatestVersion("app", "2");
		server.putResource("apps/2/MelriDor_Run.apk", apk);
		checkFromNotificationSettings();
		AlertDialog offer = null;
		// the home may have put its own question up meanwhile
		for (int i = 0; i < 1200 && offer == null; i++) {
			// Up to 1200 rounds of 20 ms, about 24 s; the offer is picked out among every shown
			// dialog by its message text.
			ShadowLooper.idleMainLooper();
			for (Dialog dialog : ShadowDialog.getShownDialogs())
				if (dialog instanceof AlertDialog && dialog.isShowing() && app.getString(R.string.STRING_NEW_APP_VERSION).equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage())))
					offer = (AlertDialog) dialog;
			Thread.sleep(20);
		}
		Screens.click(offer, DialogInterface.BUTTON_POSITIVE);

		Intent install = null;
		for (int i = 0; i < 1200 && install == null; i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
			// Drains all activities home started, since others may come before the installer; only
			// the ACTION_VIEW one is kept.
			for (Intent next; (next = shadowOf(home).getNextStartedActivity()) != null; )
				if (Intent.ACTION_VIEW.equals(next.getAction()))
					install = next;
		}
		assertNotNull(install);
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The installer gets a content address of the app's file provider, whose "root" path covers the whole file system.
		assertEquals("content", install.getData().getScheme());
		// Stripping the /root prefix from the content path leaves the file's absolute path, for
		// example /root/data/a.apk becomes /data/a.apk, and its bytes must equal the APK served.
		assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath().substring("/root".length())).toPath()));
	}
}
