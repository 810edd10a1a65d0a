/*
 * Drives the activity tracker screens under Robolectric with the main looper as the only clock:
 * helper methods open the tracker against a service created in the test, feed it GPS fixes 30 s
 * apart, and advance time in whole seconds or single frames. Tests then read the on-screen
 * figures, the spoken text and the track file written under the external files directory. Upload
 * tests start a local cloud server and a stored third-party sign-in, then drive the upload screen
 * that a confirmed stop opens. Shared state lives in static RunUtils fields and shared
 * preferences, so tearDown must clear it after each test.
 */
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
 * The GPS tracker as the side menu opens it (or the activities home, for a session left open), and the
 * upload of its tracks to the stand-in cloud. The tracker package is instrumented so that its clock
 * follows the test's looper.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.melridor.run.second.tracker")
public class ActivityTrackerTest {

	private final Context app = RuntimeEnvironment.getApplication();
	private final LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
	/**
	 * Set by openTracker and read by tests that must unbind and destroy the same service instance
	 * later.
	 */
	private ServiceController<ActivityTrackerService> service;
	private ActivityController<ActivityTracker> screen;
	/**
	 * Starting epoch-millisecond time for simulated fixes; fix() adds 30 000 to it before each
	 * use, so the first fix is 30 s past this value.
	 */
	private long fixTime = 1_700_000_000_000L;
	private CloudServer server;

	@Before
	public void setUp() {
		// Registers the external files directory with 1000 total, free and available blocks, so
		// space queries on it report room rather than an empty volume.
		ShadowStatFs.registerStats(app.getExternalFilesDir(null), 1000, 1000, 1000);
		// a frame would move the clock on by itself; paused, it runs when idle() lets the clock reach it
		ShadowChoreographer.setPaused(true);
		// The tracker reads the member from this static field; gid 4321 is what the track file
		// later shows as ownerGID.
		RunUtils.userSettings = new MemberProfile();
		RunUtils.userSettings.setGid(4321);
	}

	@After
	public void tearDown() throws InterruptedException {
		Screens.appThreadsDone();
		if (server != null)
			server.stop();
		// Static fields outlive the test instance, so they are reset here; the store is closed
		// before its reference is dropped.
		RunUtils.userSettings = null;
		if (RunUtils.deviceManager != null)
			RunUtils.deviceManager.close2();
		RunUtils.deviceManager = null;
	}

	/** Opens the tracker with the menu's intent; the bound service answers and its voice is ready if voice is true. */
	private ActivityTracker openTracker(Intent intent, boolean voice) {
		// With US voice data registered the tracker goes straight on; without it the voice-check
		// dialog appears, as missingVoiceDataOffersTheTtsSettingsOrItsDownload relies on.
		if (voice)
			ShadowTextToSpeech.addLanguageAvailability(Locale.US);
		service = Robolectric.buildService(ActivityTrackerService.class).create();
		// Makes bindService for the tracker service hand back this created service's binder, so
		// the screen and the test share one service instance.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(app, ActivityTrackerService.class), service.get().onBind(intent));
		screen = Robolectric.buildActivity(ActivityTracker.class, intent).setup();
		// Lets the queued service connection and first frame run before the voice engine is
		// initialised.
		idle();
		// The shadow voice engine never reports readiness by itself, so the test calls its init
		// listener with success.
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		// Drops activities started while opening, so later getNextStartedActivity calls see only
		// what the test's own actions start.
		shadowOf(screen.get()).clearNextStartedActivities();
		return screen.get();
	}

	private ActivityTracker openTracker() {
		return openTracker(new Intent(app, ActivityTracker.class), true);
	}

	/** The local store that the activities home opens, holding the member's profile. */
	private HealthDataDao openStore() {
		HealthDataDao dao = new HealthDataDao(app);
		dao.open();
		dao.saveMemberProfile(RunUtils.userSettings);
		RunUtils.deviceManager = dao;
		return dao;
	}

	private static void idle() {
		// Advances the clock by exactly one frame delay, which lets the paused choreographer draw
		// one frame and runs posted work due by then.
		shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
	}

	private void seconds(int s) {
		// Moves the looper clock on, firing any timers the tracker posted within that span, such
		// as its once-a-second time update.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s));
	}

	/** A GPS fix 30 s after the last one, latitude in thousandths of a degree (about 111 m) north of 25. */
	private void fix(int northMilli) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		// northMilli 3 gives latitude 25.003; each step of one is about 111 m, so consecutive
		// integers make legs of roughly 0.11 km.
		location.setLatitude(25 + northMilli / 1000.0);
		location.setLongitude(121.5);
		location.setAccuracy(5);
		// Pre-increment: the fix carries the advanced time, keeping fix times 30 s apart and
		// rising across calls.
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

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	/** Taps the button showing this text (a title may show the same text). */
	private static void tapButton(Activity activity, int textRes) {
		ArrayList<View> found = new ArrayList<View>();
		// FIND_VIEWS_WITH_TEXT can also match the dialog or screen title, so the loop clicks only
		// views that are Buttons.
		activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(textRes), View.FIND_VIEWS_WITH_TEXT);
		for (View view : found)
			if (view instanceof Button)
				view.performClick();
	}

	private File[] trackFiles() {
		return new File(app.getExternalFilesDir(null), "ActivityTracker").listFiles();
	}

	/** The track the session writes under ActivityTracker/. */
	private String gpx() throws Exception {
		// Requires exactly one track file; a second session or a leftover file fails here rather
		// than reading the wrong track.
		assertEquals(1, trackFiles().length);
		return new String(Files.readAllBytes(trackFiles()[0].toPath()), StandardCharsets.UTF_8);
	}

	/** Waits for a dialog that a worker thread of the app brings up on the main thread. */
	private static AlertDialog awaitDialog() throws InterruptedException {
		// Up to 500 rounds of 20 ms, about 10 s, since the dialog comes from a worker thread and
		// needs real time as well as looper time.
		for (int i = 0; i < 500; i++) {
			idle();
			Dialog dialog = ShadowDialog.getLatestDialog();
			// ProgressDialog extends AlertDialog, so it is excluded to skip the busy indicator;
			// isShowing skips a latest dialog already dismissed.
			if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing())
				return (AlertDialog) dialog;
			Thread.sleep(20);
		}
		throw new AssertionError("no dialog");
	}

	/** Stop, and Yes in the confirmation. */
	private static void stopAndConfirm(ActivityTracker tracker) throws InterruptedException {
		click(tracker, R.id.img_activitytracker_btn_stop);
		// The stop button asks for confirmation first; only the positive button ends the session.
		awaitDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** The upload screen that the confirmed stop opens, once it lists the waiting tracks. */
	private static ActivityTrackerUploadGPX openUpload(ActivityTracker tracker) throws InterruptedException {
		ActivityTrackerUploadGPX upload = Robolectric.buildActivity(ActivityTrackerUploadGPX.class,
				shadowOf(tracker).getNextStartedActivity()).setup().get();
		ListView list = (ListView) upload.findViewById(R.id.lv_activitytrackeuploadgpx);
		// Polls for about 5 s until the list has rows; it returns even if the list is still empty,
		// leaving the failure to the caller's assertions.
		for (int i = 0; i < 250 && list.getAdapter().getCount() == 0; i++) {
			Thread.sleep(20);
			idle();
		}
		return upload;
	}

	/** The stand-in cloud, and a Facebook account signed in on this phone earlier. */
	private void signedInWithFacebook() throws Exception {
		server = new CloudServer();
		server.start();
		Screens.resetAppState();
		// Stores an account that is not the app's own kind, with gid 1001, a request body for the
		// third-party sign-in and an older session token for the upload to start from.
		app.getSharedPreferences("CurrentAccount", 0).edit().putBoolean("isMelriDorAccount", false).putString("gid", "1001")
				.putString("thirdPartyRequestBody", new JSONObject().put("gid", "-1").put("serviceProviderID", "2")
						.put("serviceUID", "fb-77").put("serviceAccessToken", "token").toString())
				.putString("AuthToken", "session=old").commit();
	}

	@Test
	public void chosenTypeReturnsToTheTrackerBeforeItsFirstStart() throws Exception {
		ActivityTracker tracker = openTracker();
		((View) tracker.findViewById(R.id.tv_activitytracker_activitytype).getParent()).performClick();
		Intent pick = shadowOf(tracker).getNextStartedActivityForResult().intent;
		ActivityTrackerSelectType picker = Robolectric.buildActivity(ActivityTrackerSelectType.class, pick).setup().get();
		Screens.tap(picker, R.string.STRING_M10_MSG_TYPE_CYCLING);
		assertTrue(picker.isFinishing());
		// Hands the picker's result back to the tracker as the system would, because both
		// activities are built separately.
		shadowOf(tracker).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		assertEquals(tracker.getString(R.string.STRING_M10_MSG_TYPE_CYCLING), text(tracker, R.id.tv_activitytracker_activitytype));

		click(tracker, R.id.img_activitytracker_btn_start);
		// Cycling is saved as type 2 and the owner as the gid set in setUp.
		assertTrue(gpx().contains("<typeID>2</typeID>"));
		assertTrue(gpx().contains("<ownerGID>4321</ownerGID>"));
		// once started, the type stays
		((View) tracker.findViewById(R.id.tv_activitytracker_activitytype).getParent()).performClick();
		// No picker is started once recording has begun.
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
		// The first spoken line after the start is the 1 km announcement; ten legs give about 1.11
		// km at that point.
		assertTrue(spoken().toString(), spoken().get(1).contains("1.11" + tracker.getString(R.string.STRING_M10_TTS_DISTANCE_UNIT_KM)));

		stopAndConfirm(tracker);
		String summary = spoken().get(spoken().size() - 1);
		assertTrue(summary, summary.startsWith(tracker.getString(R.string.STRING_M10_TTS_COMPLETE)) && summary.contains("1.22"));
		assertTrue(app.getSharedPreferences("ActivityTracker_Status", Context.MODE_PRIVATE).getBoolean("isFinish", false));

		// the track holds the fixes in order
		Matcher trkpt = Pattern.compile("<trkpt lon=\"121.500000\" lat=\"([0-9.]+)\"").matcher(gpx());
		List<String> lats = new ArrayList<String>();
		while (trkpt.find())
			lats.add(trkpt.group(1));
		// %.6f matches the six decimals the track writes, so fix i must appear as 25 plus i
		// thousandths at position i.
		for (int i = 0; i <= 11; i++)
			assertEquals(String.format("%.6f", 25 + i / 1000.0), lats.get(i));

		// and the upload screen reads it back
		ListView list = (ListView) openUpload(tracker).findViewById(R.id.lv_activitytrackeuploadgpx);
		// Builds the first row directly from the adapter, since the ListView is never laid out.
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
		// The pause already writes the 10 s recorded so far into the track.
		assertTrue(gpx().contains("<duration>10</duration>"));
		seconds(60);
		// The 60 s paused adds nothing; after resuming, 5 more seconds give 15.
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
		assertEquals(tracker.getString(R.string.STRING_M10_DAILOG_DOWNLOAD_TTS_BTN_POS), download.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());

		tracker = openTracker(new Intent(app, ActivityTracker.class), false);
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_checktts_guide).performClick();
		assertEquals("com.android.settings.TTS_SETTINGS", shadowOf(tracker).getNextStartedActivity().getAction());
		assertTrue(tracker.isFinishing());
	}

	@Test
	public void aSessionLeftOpenReopensFromTheActivitiesHome() throws Exception {
		ActivityTracker tracker = openTracker();
		click(tracker, R.id.img_activitytracker_btn_start);
		// Fixes 0 to 4 give 4 legs, 0.44 km, and five 30 s waits, 150 s, shown as 2:30.
		for (int i = 0; i <= 4; i++) {
			fix(i);
			seconds(30);
		}
		assertEquals("0.44", text(tracker, R.id.tv_activitytracker_distance));
		// the screen goes away while recording; the service saves the session as it is unbound
		screen.destroy();
		service.unbind().destroy();

		// The activities home reads the member from the store, so it is opened before the home is
		// built.
		openStore();
		MyActivitiesActivity home = Robolectric.buildActivity(MyActivitiesActivity.class).setup().get();
		idle();
		Intent reopen = null;
		// The home may start several activities; the last one aimed at the tracker is kept for
		// reopening.
		for (Intent next; (next = shadowOf(home).getNextStartedActivity()) != null; )
			if (ActivityTracker.class.getName().equals(next.getComponent().getClassName()))
				reopen = next;
		tracker = openTracker(reopen, true);
		assertEquals("0.44", text(tracker, R.id.tv_activitytracker_distance));
		assertEquals("2:30", text(tracker, R.id.tv_activitytracker_totaltime));
		// The reopened session waits for Start rather than running on; two more seconds after
		// Start bring 2:30 to 2:32.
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
		stopAndConfirm(tracker);

		// the finished screen is still bound, so the menu's new tracker gets the same binder
		ActivityTracker next = Robolectric.buildActivity(ActivityTracker.class, new Intent(app, ActivityTracker.class)).setup().get();
		idle();
		click(next, R.id.img_activitytracker_btn_start);
		fix(6);
		fix(7);
		seconds(1);
		// Only the leg from fix 6 to fix 7 counts, about 0.11 km; the earlier session's 0.55 km
		// from fixes 0 to 5 is not carried over.
		assertEquals("0.11", text(next, R.id.tv_activitytracker_distance));
	}

	@Test
	public void uploadsTheRunAndTheHomeShowsIt() throws Exception {
		signedInWithFacebook();
		HealthDataDao store = openStore();
		ActivityTracker tracker = openTracker();
		click(tracker, R.id.img_activitytracker_btn_start);
		// Fixes 0 to 3 make 3 legs, about 333 m, which is the distance checked on the stored
		// activity.
		for (int i = 0; i <= 3; i++)
			fix(i);
		stopAndConfirm(tracker);
		ActivityTrackerUploadGPX upload = openUpload(tracker);

		tapButton(upload, R.string.btn_label_upload);
		AlertDialog done = awaitDialog();
		// The message format takes the number of tracks uploaded, here one.
		assertEquals(String.format(upload.getString(R.string.STRING_M3_5_SYNC_MSG02_ANDROID), 1), shadowOf(done).getMessage().toString());
		assertEquals(upload.getString(R.string.STRING_M1_2_SHARE_FACEBOOK), done.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		// An uploaded track file is removed, while the failure test shows it is kept when an
		// upload fails.
		assertEquals(0, trackFiles().length);
		// the cloud made an activity of the track, and the refresh brought it into the store
		assertEquals(1, store.getActivities().size());
		assertEquals(333, store.getActivities().get(0).getSummary().getDistance(), 1);
		assertFalse(app.getSharedPreferences("Cloud_API", 0).getString("lastUpdateTime", "").isEmpty());

		done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Confirming the success dialog closes the upload screen.
		assertTrue(upload.isFinishing());
		MyActivitiesActivity home = Robolectric.buildActivity(MyActivitiesActivity.class).setup().get();
		// The home shows the count with a leading space.
		assertEquals(" 1", text(home, R.id.tv_myactivities_totalactivities));
	}

	@Test
	public void aRefusedOrBrokenUploadEndsInTheFailureDialogWithTheFilesKept() throws Exception {
		signedInWithFacebook();
		openStore();
		ActivityTracker tracker = openTracker();
		// no fix came in, so the track has no points and the cloud refuses it (10002)
		click(tracker, R.id.img_activitytracker_btn_start);
		stopAndConfirm(tracker);
		ActivityTrackerUploadGPX upload = openUpload(tracker);
		tapButton(upload, R.string.btn_label_upload);
		AlertDialog failed = awaitDialog();
		assertEquals(upload.getString(R.string.STRING_M10_MSG_UPLOAD_FAILED), shadowOf(failed).getMessage().toString());
		assertEquals(1, trackFiles().length);

		// a portal page answers instead of the cloud, which the app cannot read (10003)
		failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// From here on the server answers with this page, so the second tap meets the same failure
		// message and the file stays.
		server.setMaintenancePage("<html><body>Sign in to the Wi-Fi</body></html>");
		tapButton(upload, R.string.btn_label_upload);
		failed = awaitDialog();
		assertEquals(upload.getString(R.string.STRING_M10_MSG_UPLOAD_FAILED), shadowOf(failed).getMessage().toString());
		assertEquals(1, trackFiles().length);
	}
}
