/*
 * Drives MyActivitiesActivity under Robolectric against a local CloudServer. It covers the month
 * totals per sport and today's steps that the screen downloads, the offline banner, the banner for
 * tracker files waiting for upload, the daily notification-access prompt, and the buttons that
 * open other screens. setUp opens the HealthDataDao in the static RunUtils.deviceManager and saves
 * a member profile before any screen is built. Each test then signs in through CloudSeed, seeds
 * cloud or local data, and opens the screen. Downloads run off the main thread, so tests wait with
 * idleUntil on a view's text or visibility.
 */
package com.melridor.run.second.ui;

import static com.melridor.run.second.ui.CloudSeed.idleUntil;
import static com.melridor.run.second.ui.CloudSeed.time;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.melridor.run.second.R;
import com.melridor.run.second.data.DeviceInfo;
import com.melridor.run.second.data.HealthDataDao;
import com.melridor.run.second.data.MemberProfile;
import com.melridor.run.second.data.StepGoalRecord;
import com.melridor.run.second.util.RunUtils;
import com.melridor.standin.cloud.CloudServer;

import java.io.File;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

/** The activities home as the splash opens it for a signed-in account, against the stand-in cloud. */
@RunWith(RobolectricTestRunner.class)
public class MyActivitiesActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final CloudServer server = new CloudServer();
	/**
	 * Set false by a test that already stopped the server, so tearDown does not stop it a second
	 * time.
	 */
	private boolean serverUp;

	@Before
	public void setUp() throws Exception {
		Screens.resetAppState();
		server.start();
		serverUp = true;
		// Registers 1000 total, free and available blocks for the external files directory, so
		// StatFs calls on it return numbers.
		ShadowStatFs.registerStats(app.getExternalFilesDir(null), 1000, 1000, 1000);
		// as the splash leaves it: the store open, the member profile that the login fetched
		RunUtils.deviceManager = new HealthDataDao(app);
		RunUtils.deviceManager.open();
		MemberProfile profile = new MemberProfile();
		profile.setFullname("Kim");
		// The screen finds a stored profile with a full name.
		RunUtils.deviceManager.saveMemberProfile(profile);
	}

	@After
	public void tearDown() throws InterruptedException {
		Screens.appThreadsDone();
		if (serverUp)
			server.stop();
		RunUtils.userSettings = null;
		RunUtils.deviceManager = null;
	}

	private MyActivitiesActivity open() {
		return Robolectric.buildActivity(MyActivitiesActivity.class, new Intent(app, MyActivitiesActivity.class)).setup().get();
	}

	private static String text(Activity screen, int id) {
		// Searches from the decor view, so any view in the window can be found.
		return text(screen.getWindow().getDecorView(), id);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static void pairXpro() {
		DeviceInfo watch = new DeviceInfo();
		watch.setProductLine("GoWatchXPRO");
		watch.setMacAddress("00:11:22:33:44:55");
		watch.setDetails("{}");
		// Saves a paired watch keyed by its MAC address; the device button later opens the XPRO
		// detail screen.
		RunUtils.deviceManager.saveDeviceInfo(watch, watch.getMacAddress());
	}

	@Test
	public void openingDownloadsTheMonthsTotalsPerSportTheActivitiesAndTodaysSteps() throws Exception {
		CloudSeed cloud = CloudSeed.signedIn(app, "kim@example.com", "password9");
		// Three activities fall in this month and one in the previous month. The total shown is "
		// 4", so all four count, while the per-sport pages hold only this month's.
		cloud.activity(1, "Run", time(true, 0, 6 * 3600), 5000, 1800);
		cloud.activity(1, "Run", time(true, 0, 7 * 3600), 3000, 1200);
		cloud.activity(2, "Ride", time(true, 0, 8 * 3600), 20000, 3600);
		cloud.activity(1, "Last month's run", time(true, -1, 6 * 3600), 9000, 3000);
		cloud.steps(time(false, 0, 1), 2500);
		cloud.steps(time(false, 0, 2), 1500);
		pairXpro();
		StepGoalRecord goal = new StepGoalRecord();
		goal.setStepGoal(8000);
		goal.setRecordTime(new Date());
		RunUtils.deviceManager.saveStepGoal(goal);

		MyActivitiesActivity home = open();
		// The total is filled in after the download, so the wait is on its text, leading space
		// included.
		idleUntil(() -> " 4".equals(text(home, R.id.tv_myactivities_totalactivities)));

		assertEquals(" 4", text(home, R.id.tv_myactivities_totalactivities));
		ViewPager pager = (ViewPager) home.findViewById(R.id.pager_my_activities_summary);
		assertEquals(2, pager.getAdapter().getCount());
		View running = (View) pager.getAdapter().instantiateItem(pager, 0);
		assertEquals("2" + home.getString(R.string.STRING_M1_1_SUM_ACTIVITIES), text(running, R.id.tv_my_activities_type_counts));
		// The two runs add to 5000 + 3000 = 8000 and show as 8.00; last month's run of 9000 is
		// left out. The ride shows 20000 as 20.00.
		assertEquals("8.00", text(running, R.id.tv_my_activities_distance));
		View cycling = (View) pager.getAdapter().instantiateItem(pager, 1);
		assertEquals("1" + home.getString(R.string.STRING_M1_1_SUM_ACTIVITIES), text(cycling, R.id.tv_my_activities_type_counts));
		assertEquals("20.00", text(cycling, R.id.tv_my_activities_distance));
		assertEquals(View.VISIBLE, home.findViewById(R.id.ll_layout_mydaily).getVisibility());
		assertEquals(home.getString(R.string.STRING_M1_1_WALK), text(home, R.id.tv_steps_title));
		// The two step records add to 2500 + 1500 = 4000.
		assertEquals("4000", text(home, R.id.tv_steps_now));
		assertEquals(View.GONE, home.findViewById(R.id.rl_cloud_error_warring).getVisibility());
	}

	@Test
	public void unreachableCloudShowsTheOfflineBannerAndTheStoredData() throws Exception {
		CloudSeed.signedIn(app, "kim@example.com", "password9");
		// Stopped before the screen opens so every request fails; serverUp keeps tearDown from
		// stopping the server again.
		server.stop();
		serverUp = false;

		MyActivitiesActivity home = open();
		View banner = home.findViewById(R.id.rl_cloud_error_warring);
		idleUntil(() -> banner.getVisibility() == View.VISIBLE);

		assertEquals(View.VISIBLE, banner.getVisibility());
		assertEquals(home.getString(R.string.STRING_M1_1_CONNECTION_TO_SERVER_ERROR), text(home, R.id.tv_cloud_error_warring));
		// With nothing stored, the total reads " 0" and the daily block stays hidden.
		assertEquals(" 0", text(home, R.id.tv_myactivities_totalactivities));
		assertEquals(View.GONE, home.findViewById(R.id.ll_layout_mydaily).getVisibility());
	}

	@Test
	public void trackedFilesWaitingForUploadShowABannerThatOpensTheUpload() throws Exception {
		CloudSeed.signedIn(app, "kim@example.com", "password9");
		// where the tracker leaves its files
		File folder = new File(app.getExternalFilesDir(null), "ActivityTracker");
		folder.mkdirs();
		new File(folder, "ActivityTracker_20261201_063000.gpx").createNewFile();
		// The text file is not counted: only the gpx file shows, as " 1 ".
		new File(folder, "notes.txt").createNewFile();

		MyActivitiesActivity home = open();
		View banner = home.findViewById(R.id.rl_file_waiting_upload_warring);
		idleUntil(() -> banner.getVisibility() == View.VISIBLE);

		assertEquals(" 1 ", text(home, R.id.tv_myactivity_upload_count));
		// Screens.tap finds the button by its label inside the banner.
		Screens.tap(banner, home.getString(R.string.btn_label_upload_files));
		assertEquals(ActivityTrackerUploadGPX.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		Screens.tap(banner, home.getString(R.string.btn_label_hide));
		assertEquals(View.GONE, banner.getVisibility());
	}

	@Test
	public void notificationAccessIsAskedForOnceADay() throws Exception {
		CloudSeed.signedIn(app, "kim@example.com", "password9");
		MyActivitiesActivity home = open();
		AlertDialog prompt = prompt();
		assertEquals(home.getString(R.string.STRING_ENABLE_NOTIFICATION), shadowOf(prompt).getMessage());
		// Accepting the prompt starts the notification listener settings action.
		Screens.click(prompt, AlertDialog.BUTTON_POSITIVE);
		assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadowOf(home).getNextStartedActivity().getAction());

		// Clears the shown dialogs so that a second opening on the same day can be checked alone;
		// it must show no alert.
		ShadowDialog.reset();
		open();
		assertNull(prompt());
	}

	/** The alert among the dialogs shown (the download shows its progress dialog too). */
	private static AlertDialog prompt() {
		// ProgressDialog extends AlertDialog, so the download's progress dialog is skipped
		// explicitly.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog))
				return (AlertDialog) dialog;
		return null;
	}

	@Test
	public void buttonsOpenTheDailyViewTheListTheWatchAndALeftOpenTracker() throws Exception {
		CloudSeed.signedIn(app, "kim@example.com", "password9");
		pairXpro();
		MyActivitiesActivity home = open();

		// The daily block is clickable on its own and opens the daily view.
		home.findViewById(R.id.ll_layout_mydaily).performClick();
		assertEquals(MyDailyActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		((View) Screens.find(home.getWindow().getDecorView(), home.getString(R.string.btn_label_all_activities)).getParent()).performClick();
		// The list opened because the parent of the view labelled all activities was clicked; that
		// label alone does not take the click.
		assertEquals(ListActivitiesActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		home.findViewById(R.id.im_myactivities_device).performClick();
		assertEquals(DeviceXPRODetailActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

		// isFinish false in ActivityTracker_Status makes the next opening of the home start
		// ActivityTracker at once.
		app.getSharedPreferences("ActivityTracker_Status", 0).edit().putBoolean("isFinish", false).commit();
		MyActivitiesActivity again = open();
		assertEquals(ActivityTracker.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}
}
