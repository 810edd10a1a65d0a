package com.melridor.run.second.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melridor.run.second.R;
import com.melridor.run.second.data.HealthDataDao;
import com.melridor.run.second.data.MemberProfile;
import com.melridor.run.second.tracker.ActivityTrackerService;
import com.melridor.run.second.util.RunUtils;
import com.melridor.standin.cloud.CloudServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * The GPS tracker as the side menu opens it (or the activities home, for a session left open). The
 * tracker package is instrumented so that its clock follows the test's looper.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.melridor.run.second.tracker")
public class ActivityTrackerTest {

	private final Context app = RuntimeEnvironment.getApplication();
	private final LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
	private ServiceController<ActivityTrackerService> service;
	private ActivityController<ActivityTracker> screen;
	private long fixTime = 1_700_000_000_000L;
	private CloudServer server;

	@Before
	public void setUp() {
		ShadowStatFs.registerStats(app.getExternalFilesDir(null), 1000, 1000, 1000);
		// a frame would move the clock on by itself; paused, it runs when idle() lets the clock reach it
		ShadowChoreographer.setPaused(true);
		RunUtils.userSettings = new MemberProfile();
		RunUtils.userSettings.setGid(4321);
	}

	@After
	public void tearDown() {
		if (server != null)
			server.stop();
		RunUtils.userSettings = null;
		RunUtils.deviceManager = null;
	}

	/** Opens the tracker with the menu's intent; the bound service answers and its voice is ready if voice is true. */
	private ActivityTracker openTracker(Intent intent, boolean voice) {
		if (voice)
			ShadowTextToSpeech.addLanguageAvailability(Locale.US);
		service = Robolectric.buildService(ActivityTrackerService.class).create();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(app, ActivityTrackerService.class), service.get().onBind(intent));
		screen = Robolectric.buildActivity(ActivityTracker.class, intent).setup();
		idle();
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		shadowOf(screen.get()).clearNextStartedActivities();
		return screen.get();
	}

	private ActivityTracker openTracker() {
		return openTracker(new Intent(app, ActivityTracker.class), true);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
	}

	private void seconds(int s) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s));
	}

	/** A GPS fix 30 s after the last one, latitude in thousandths of a degree (about 111 m) north of 25. */
	private void fix(int northMilli) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(25 + northMilli / 1000.0);
		location.setLongitude(121.5);
		location.setAccuracy(5);
		location.setTime(fixTime += 30_000);
		shadowOf(locationManager).simulateLocation(location);
		idle();
	}

	private List<String> spoken() {
		return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	/** Taps the button showing this text (a title may show the same text). */
	private static void tapButton(Activity activity, int textRes) {
		ArrayList<View> found = new ArrayList<View>();
		activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(textRes), View.FIND_VIEWS_WITH_TEXT);
		for (View view : found)
			if (view instanceof Button)
				view.performClick();
	}

	/** The track the session writes under ActivityTracker/. */
	private String gpx() throws Exception {
		File[] files = new File(app.getExternalFilesDir(null), "ActivityTracker").listFiles();
		assertEquals(1, files.length);
		return new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
	}

	/** Waits for a dialog that the tracker's worker thread brings up on the main thread. */
	private static AlertDialog awaitDialog() throws InterruptedException {
		for (int i = 0; i < 250; i++) {
			idle();
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing())
				return (AlertDialog) dialog;
			Thread.sleep(20);
		}
		throw new AssertionError("no dialog");
	}

	@Test
	public void chosenTypeReturnsToTheTrackerBeforeItsFirstStart() throws Exception {
		ActivityTracker tracker = openTracker();
		((View) tracker.findViewById(R.id.tv_activitytracker_activitytype).getParent()).performClick();
		Intent pick = shadowOf(tracker).getNextStartedActivityForResult().intent;
		ActivityTrackerSelectType picker = Robolectric.buildActivity(ActivityTrackerSelectType.class, pick).setup().get();
		Screens.tap(picker, R.string.STRING_M10_MSG_TYPE_CYCLING);
		assertTrue(picker.isFinishing());
		shadowOf(tracker).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		assertEquals(tracker.getString(R.string.STRING_M10_MSG_TYPE_CYCLING), text(tracker, R.id.tv_activitytracker_activitytype));

		click(tracker, R.id.img_activitytracker_btn_start);
		assertTrue(gpx().contains("<typeID>2</typeID>"));
		assertTrue(gpx().contains("<ownerGID>4321</ownerGID>"));
		// once started, the type stays
		((View) tracker.findViewById(R.id.tv_activitytracker_activitytype).getParent()).performClick();
		assertNull(shadowOf(tracker).getNextStartedActivityForResult());
	}

	@Test
	public void recordsARunFromStartToStop() throws Exception {
		ActivityTracker tracker = openTracker();
		click(tracker, R.id.img_activitytracker_btn_start);
		assertEquals(View.VISIBLE, tracker.findViewById(R.id.img_activitytracker_btn_pause).getVisibility());
		assertEquals(tracker.getString(R.string.STRING_M10_TTS_START), spoken().get(0));
		seconds(1);
		assertEquals("1", text(tracker, R.id.tv_activitytracker_totaltime));
		seconds(1);
		assertEquals("2", text(tracker, R.id.tv_activitytracker_totaltime));

		// 11 legs of 111 m, 30 s each: 13.3 km/h, MET 12.03 at 85.4 kg
		for (int i = 0; i <= 11; i++) {
			fix(i);
			seconds(30);
		}
		assertEquals("1.22", text(tracker, R.id.tv_activitytracker_distance));
		assertEquals("94", text(tracker, R.id.tv_activitytracker_calories));
		assertEquals("6:02", text(tracker, R.id.tv_activitytracker_totaltime));
		assertEquals("4:58", text(tracker, R.id.tv_activitytracker_upper_avergae_pace));
		assertEquals(R.drawable.gps_3, shadowOf(((ImageView) tracker.findViewById(R.id.img_activitytracker_gps)).getDrawable()).getCreatedFromResId());
		assertTrue(spoken().toString(), spoken().get(1).contains("1.11" + tracker.getString(R.string.STRING_M10_TTS_DISTANCE_UNIT_KM)));

		click(tracker, R.id.img_activitytracker_btn_stop);
		awaitDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		String summary = spoken().get(spoken().size() - 1);
		assertTrue(summary, summary.startsWith(tracker.getString(R.string.STRING_M10_TTS_COMPLETE)) && summary.contains("1.22"));
		assertTrue(app.getSharedPreferences("ActivityTracker_Status", Context.MODE_PRIVATE).getBoolean("isFinish", false));

		// the track holds the fixes in order
		Matcher trkpt = Pattern.compile("<trkpt lon=\"121.500000\" lat=\"([0-9.]+)\"").matcher(gpx());
		List<String> lats = new ArrayList<String>();
		while (trkpt.find())
			lats.add(trkpt.group(1));
		for (int i = 0; i <= 11; i++)
			assertEquals(String.format("%.6f", 25 + i / 1000.0), lats.get(i));

		// and the upload screen reads it back
		ActivityTrackerUploadGPX upload = Robolectric.buildActivity(ActivityTrackerUploadGPX.class,
				shadowOf(tracker).getNextStartedActivity()).setup().get();
		ListView list = (ListView) upload.findViewById(R.id.lv_activitytrackeuploadgpx);
		for (int i = 0; i < 250 && list.getAdapter().getCount() == 0; i++) {
			Thread.sleep(20);
			idle();
		}
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("1.22", text(row, R.id.tv_activitytrackerupload_disatnce));
		assertEquals("94", text(row, R.id.tv_activitytrackerupload_calories));
		assertEquals("6:02", text(row, R.id.tv_activitytrackerupload_totaltime));
	}

	@Test
	public void pauseKeepsItsTimeOutOfTheDuration() throws Exception {
		ActivityTracker tracker = openTracker();
		click(tracker, R.id.img_activitytracker_btn_start);
		fix(0);
		seconds(10);
		click(tracker, R.id.img_activitytracker_btn_pause);
		assertEquals(View.VISIBLE, tracker.findViewById(R.id.img_activitytracker_btn_start).getVisibility());
		assertTrue(gpx().contains("<duration>10</duration>"));
		seconds(60);
		assertEquals("10", text(tracker, R.id.tv_activitytracker_totaltime));
		click(tracker, R.id.img_activitytracker_btn_start);
		assertEquals(tracker.getString(R.string.STRING_M10_TTS_RESUME), spoken().get(spoken().size() - 1));
		seconds(5);
		assertEquals("15", text(tracker, R.id.tv_activitytracker_totaltime));
	}

	@Test
	public void missingVoiceDataOffersTheTtsSettingsOrItsDownload() {
		ActivityTracker tracker = openTracker(new Intent(app, ActivityTracker.class), false);
		Dialog check = ShadowDialog.getLatestDialog();
		assertTrue(check.isShowing());
		check.findViewById(R.id.tv_checktts_download).performClick();
		AlertDialog download = (AlertDialog) ShadowDialog.getLatestDialog();
		assertFalse(check.isShowing());
		assertEquals(tracker.getString(R.string.STRING_M10_DAILOG_DOWNLOAD_TTS_MSG), shadowOf(download).getMessage().toString());
		assertTrue(download.getButton(DialogInterface.BUTTON_NEUTRAL).getText().length() > 0);

		tracker = openTracker(new Intent(app, ActivityTracker.class), false);
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_checktts_guide).performClick();
		assertEquals("com.android.settings.TTS_SETTINGS", shadowOf(tracker).getNextStartedActivity().getAction());
		assertTrue(tracker.isFinishing());
	}

	@Test
	public void aSessionLeftOpenReopensFromTheActivitiesHome() throws Exception {
		ActivityTracker tracker = openTracker();
		click(tracker, R.id.img_activitytracker_btn_start);
		for (int i = 0; i <= 4; i++) {
			fix(i);
			seconds(30);
		}
		assertEquals("0.44", text(tracker, R.id.tv_activitytracker_distance));
		// the screen goes away while recording; the service saves the session as it is unbound
		screen.destroy();
		service.unbind().destroy();

		HealthDataDao dao = new HealthDataDao(app);
		dao.open();
		dao.saveMemberProfile(RunUtils.userSettings);
		RunUtils.deviceManager = dao;
		MyActivitiesActivity home = Robolectric.buildActivity(MyActivitiesActivity.class).setup().get();
		idle();
		Intent reopen = null;
		for (Intent next; (next = shadowOf(home).getNextStartedActivity()) != null; )
			if (ActivityTracker.class.getName().equals(next.getComponent().getClassName()))
				reopen = next;
		tracker = openTracker(reopen, true);
		assertEquals("0.44", text(tracker, R.id.tv_activitytracker_distance));
		assertEquals("2:30", text(tracker, R.id.tv_activitytracker_totaltime));
		assertEquals(View.VISIBLE, tracker.findViewById(R.id.img_activitytracker_btn_start).getVisibility());

		click(tracker, R.id.img_activitytracker_btn_start);
		seconds(2);
		assertEquals("2:32", text(tracker, R.id.tv_activitytracker_totaltime));
	}

	@Test
	public void aNewSessionOnTheStillBoundServiceStartsFromNothing() throws Exception {
		ActivityTracker tracker = openTracker();
		click(tracker, R.id.img_activitytracker_btn_start);
		fix(0);
		fix(5);
		click(tracker, R.id.img_activitytracker_btn_stop);
		awaitDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		// the finished screen is still bound, so the menu's new tracker gets the same binder
		ActivityTracker next = Robolectric.buildActivity(ActivityTracker.class, new Intent(app, ActivityTracker.class)).setup().get();
		idle();
		click(next, R.id.img_activitytracker_btn_start);
		fix(6);
		fix(7);
		seconds(1);
		assertEquals("0.11", text(next, R.id.tv_activitytracker_distance));
	}

	@Test
	public void uploadsTheRunAndTheHomeShowsIt() throws Exception {
		server = new CloudServer();
		server.start();
		Screens.resetAppState();
		app.getSharedPreferences("CurrentAccount", 0).edit().putBoolean("isMelriDorAccount", false).putString("gid", "1001")
				.putString("thirdPartyRequestBody", new JSONObject().put("gid", "-1").put("serviceProviderID", "2")
						.put("serviceUID", "fb-77").put("serviceAccessToken", "token").toString())
				.putString("AuthToken", "session=old").commit();
		HealthDataDao dao = new HealthDataDao(app);
		dao.open();
		dao.saveMemberProfile(RunUtils.userSettings);
		RunUtils.deviceManager = dao;

		ActivityTracker tracker = openTracker();
		click(tracker, R.id.img_activitytracker_btn_start);
		for (int i = 0; i <= 3; i++)
			fix(i);
		click(tracker, R.id.img_activitytracker_btn_stop);
		awaitDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		ActivityTrackerUploadGPX upload = Robolectric.buildActivity(ActivityTrackerUploadGPX.class,
				shadowOf(tracker).getNextStartedActivity()).setup().get();
		ListView list = (ListView) upload.findViewById(R.id.lv_activitytrackeuploadgpx);
		for (int i = 0; i < 250 && list.getAdapter().getCount() == 0; i++) {
			Thread.sleep(20);
			idle();
		}
		tapButton(upload, R.string.btn_label_upload);
		AlertDialog done = awaitDialog();
		System.out.println("DONE " + shadowOf(done).getMessage() + " neg=" + done.getButton(DialogInterface.BUTTON_NEGATIVE).getText() + " vis=" + done.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		System.out.println("FILES " + java.util.Arrays.toString(new File(app.getExternalFilesDir(null), "ActivityTracker").listFiles()));
		System.out.println("DAO " + dao.countActivities() + " last=" + app.getSharedPreferences("Cloud_API", 0).getAll());
		done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		System.out.println("FINISHING " + upload.isFinishing());
		MyActivitiesActivity home = Robolectric.buildActivity(MyActivitiesActivity.class).setup().get();
		idle();
		System.out.println("HOME " + text(home, R.id.tv_myactivities_totalactivities));
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}
}
