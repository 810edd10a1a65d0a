/*
 * Opens the activity detail screens the way the activity list does, against a local CloudServer,
 * and checks what they fetch, store and show. setUp signs an account in and opens a HealthDataDao
 * holding one member profile. It installs that store as RunUtils.deviceManager, so the screens and
 * the test read and write the same store. seed creates an activity on the server, posts its
 * comments and saves the server's list entry locally. A test then builds a screen with the list's
 * tap intent, wraps the screen's handler to record each reply as what/arg1, and waits for the
 * fetch chain to end before asserting. follow builds whichever screen a click launched, using the
 * intent the app itself built.
 */
package com.melridor.run.second.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.melridor.run.second.R;
import com.melridor.run.second.data.ActivityRecord;
import com.melridor.run.second.data.HealthDataDao;
import com.melridor.run.second.data.MemberProfile;
import com.melridor.run.second.util.RunUtils;
import com.melridor.standin.cloud.CloudServer;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The activity detail screens and the screens they open, for activities kept by the stand-in cloud and stored
 * locally as the activity list leaves them (list item, to be synced), opened with the list's tap intent.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityDetailScreensTest {
	/**
	 * The base address the server serves registered resources from. The static map, the thumbnails
	 * and the photo all point here.
	 */
	private static final String RES = "http://res.appvendor.example/app/get/res/";
	private static final String USER = "runner@example.com";
	private static final String PASSWORD = "password1";

	private final Application app = RuntimeEnvironment.getApplication();
	private final CloudServer server = new CloudServer();
	/** The cloud replies that reached a screen's handler: what, arg1. */
	private final List<String> replies = new ArrayList<String>();
	/**
	 * The cookie of the signed-in account. It is sent with every request the test makes through
	 * http.
	 */
	private String session;
	private HealthDataDao dao;

	@Before
	public void setUp() throws Exception {
		// App state is reset both before and after each test, so one test's session or settings
		// cannot reach another.
		Screens.resetAppState();
		server.start();
		session = CloudSeed.signedIn(app, USER, PASSWORD).cookie;
		dao = new HealthDataDao(app);
		dao.open();
		// One empty profile is saved so that getMemberProfiles has a stored row to install as the
		// user settings.
		dao.saveMemberProfile(new MemberProfile());
		RunUtils.deviceManager = dao;
		RunUtils.userSettings = dao.getMemberProfiles().get(0);
		// The two images have different widths, 24 and 64 px, so a width check tells which one a
		// view loaded.
		server.putResource("thumb.png", png(24, 16));
		server.putResource("photo.png", png(64, 48));
	}

	@After
	public void tearDown() throws InterruptedException {
		Screens.appThreadsDone();
		server.stop();
		Screens.resetAppState();
	}

	// the stand-in cloud and the local store

	private String http(String method, String url, Object body) throws Exception {
		// Sends a request to the server with the test's cookie and returns the response body as
		// text.
		return CloudSeed.read(CloudSeed.call(method, url, session, body));
	}

	private static byte[] png(int width, int height) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Encodes a blank RGB image of the given size as PNG. Only its size matters to the tests.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	private static JSONObject point(double x, double y, int flag, int lap, int heartRate, float speed) throws Exception {
		// Every point has the same cadence and accumulated distance. Elevation is 10 plus the lap
		// index, so points on different laps differ.
		return new JSONObject().put("x", x).put("y", y).put("flag", flag).put("lap", lap).put("heartRate", heartRate)
				.put("speed", speed).put("elevation", 10 + lap).put("stepCadence", 170).put("accumulatedDistance", 100);
	}

	private static JSONObject lap(String start, int duration, int distance, String subType) throws Exception {
		// Lap figures are passed as strings.
		return new JSONObject().put("startTime", start).put("duration", String.valueOf(duration))
				.put("distance", String.valueOf(distance)).put("calories", "50").put("subType", subType);
	}

	private static JSONObject thumbs() throws Exception {
		JSONObject size = new JSONObject().put("width", 24).put("height", 16).put("source", RES + "thumb.png");
		// All three thumbnail sizes point to the same 24 by 16 image.
		return new JSONObject().put("90", size).put("130", size).put("240", size);
	}

	/** A run with laps, paces, a photo, and samples whose third point (flag 2) ends the first segment. */
	private JSONObject run() throws Exception {
		JSONArray sample = new JSONArray();
		for (int i = 0; i < 5; i++) {
			// Points step by 0.01 on both axes from 121.50 and 25.00. Heart rate runs from 140 to
			// 144 and speed from 10 to 14. Only i == 2 gets flag 2.
			sample.put(point(121.50 + i * 0.01, 25.00 + i * 0.01, i == 2 ? 2 : 0, 0, 140 + i, 10 + i));
		}
		// Two laps of 1500 m in 450 s each, km paces of 5:00 and 5:10, one photo and the five
		// samples, for a total of 3000 m in 900 s.
		return new JSONObject().put("typeID", 1).put("title", "Riverside run").put("startTime", "2026-12-10 07:00:00+0800")
				.put("sourceName", "GoWatch820i").put("staticMapUrl", RES + "thumb.png")
				.put("stats", new JSONObject().put("distance", 3000).put("duration", 900).put("calories", 210).put("steps", 2700)
						.put("avgHeartbeats", 150).put("avgPace", 300).put("avgSpeed", 12))
				.put("lapStatsData", new JSONArray().put(lap("07:00:00", 450, 1500, "1")).put(lap("07:07:30", 450, 1500, "1")))
				.put("paceStatsData", new JSONObject().put("metric", new JSONArray().put(new JSONArray().put("1").put("5:00"))
						.put(new JSONArray().put("2").put("5:10"))).put("imperial", new JSONArray()))
				.put("images", new JSONArray().put(new JSONObject().put("mediaUrl", RES + "photo.png").put("mediaThumbnails", thumbs())))
				.put("sample", sample);
	}

	/** A pool swim: freestyle, its maximum stroke rate not recorded (-1), two lengths. */
	private static JSONObject swim() throws Exception {
		JSONObject stats = new JSONObject().put("swimStroke", 0).put("strokeCount", 64).put("avgStrokeRate", 28)
				.put("maxStrokeRate", -1).put("avgStrokeCount", 32).put("avgSwolf", 40);
		// Two 50 m lengths of 58 s and 62 s. Their stroke counts and SWOLF values, 30/38 and
		// 34/42, are what the split rows show.
		return new JSONObject().put("typeID", 3).put("title", "Pool swim").put("startTime", "2026-12-11 06:00:00+0800")
				.put("sourceName", "GoWatch820i")
				.put("stats", new JSONObject().put("distance", 100).put("duration", 120).put("calories", 40).put("swimStats", stats))
				.put("lapStatsData", new JSONArray()
						.put(lap("06:00:00", 58, 50, "240").put("swimStats", new JSONObject().put("strokeCount", 30).put("avgSwolf", 38)))
						.put(lap("06:00:58", 62, 50, "240").put("swimStats", new JSONObject().put("strokeCount", 34).put("avgSwolf", 42))))
				.put("sample", new JSONArray().put(point(121.5, 25.0, 0, 0, 120, 1)).put(point(121.5005, 25.0, 0, 0, 125, 1)));
	}

	/** A triathlon of five legs (swim, T1, bike, T2, run), each with its own samples. */
	private static JSONObject triathlon() throws Exception {
		String[] types = {"240", "243", "241", "244", "242"};
		int[] durations = {600, 120, 1800, 60, 1020};
		int[] distances = {750, 0, 15000, 0, 4250};
		JSONArray laps = new JSONArray();
		JSONArray lapSample = new JSONArray();
		for (int i = 0; i < 5; i++) {
			// Leg i starts i times 10 minutes after 07:00 and takes its duration and distance from
			// the arrays. The durations add up to 3600 s.
			laps.put(lap(String.format("07:%02d:00", i * 10), durations[i], distances[i], types[i]));
			JSONArray leg = new JSONArray();
			for (int j = 0; j < 3; j++) {
				// Each leg has three points at latitude 24 + i, with longitude stepping by 0.01
				// from 121 + i. Leg 2, the bike leg, therefore runs from 26.00,123.00 to
				// 26.00,123.02.
				leg.put(point(121.0 + i + j * 0.01, 24.0 + i, 0, i, 130 + i, 5 + i));
			}
			lapSample.put(leg);
		}
		// Only the swim leg gets swim stats. It has no stroke rate, which the swim page later
		// shows as --.
		laps.getJSONObject(0).put("swimStats", new JSONObject().put("swimStroke", 0).put("strokeCount", 300).put("avgSwolf", 45));
		return new JSONObject().put("typeID", 4).put("title", "Sprint triathlon").put("startTime", "2026-12-12 07:00:00+0800")
				.put("sourceName", "GoWatch820i")
				.put("stats", new JSONObject().put("distance", 20000).put("duration", 3600).put("calories", 800))
				.put("lapStatsData", laps).put("lapSample", lapSample);
	}

	/** Creates the activity on the cloud (with these comments) and stores it as the list does; returns its id. */
	private int seed(JSONObject activity, String... comments) throws Exception {
		// The server answers the create with the new activity's id.
		int id = new JSONObject(http("POST", "http://run.appvendor.example/v20161123/runApp/activity", activity)).getInt("id");
		for (int i = 0; i < comments.length; i++) {
			// the cloud stamps comments to the second
			Thread.sleep(i == 0 ? 0 : 1100);
			String comment = comments[i];
			http("POST", "http://run.appvendor.example/v20141216/runApp/activity/" + id + "/comment",
					new JSONObject().put("refID", id).put("content", comment));
		}
		// The gid that login stored selects the profile whose activity summaries are fetched.
		String gid = app.getSharedPreferences("CurrentAccount", 0).getString("gid", "");
		// Fetches the first page, holding up to 100 summaries.
		JSONArray list = new JSONObject(http("GET", "http://run.appvendor.example/v20161123/runApp/profile/" + gid
				+ "/activity/summary/0/100", null)).getJSONArray("list");
		// The new activity's entry is found by id and stored with the same flags the list sets. If
		// the entry were missing nothing would be stored, but the id would still be returned.
		for (int i = 0; i < list.length(); i++) {
			if (list.getJSONObject(i).getInt("id") == id) {
				ActivityRecord record = new ActivityRecord();
				record.parseJson(list.getJSONObject(i));
				record.setSynced(true);
				record.setNew(true);
				// saveActivity is called on a freshly parsed record, which is how the list leaves
				// it before any detail fetch.
				dao.saveActivity(record);
			}
		}
		return id;
	}

	// driving the screens

	/** Idles the main looper until the condition holds; the cloud and image loads run on threads of their own. */
	private static void waitFor(String what, java.util.function.BooleanSupplier condition) throws InterruptedException {
		// idleUntil idles the main looper while waiting for the condition. One more idle pass then
		// delivers anything posted at the end, and the assertion names what was awaited if the
		// condition still fails.
		CloudSeed.idleUntil(condition);
		ShadowLooper.idleMainLooper();
		assertTrue(what, condition.getAsBoolean());
	}

	/** A handler on the main looper that notes each reply and hands it to the screen's own handler. */
	private Handler recording(final Handler screens) {
		return new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// The reply is noted before the screen's handler runs, so the order in replies is
				// the order of delivery.
				replies.add(msg.what + "/" + msg.arg1);
				// handleMessage is called directly, so the screen handles the reply within this
				// same dispatch.
				screens.handleMessage(msg);
			}
		};
	}

	private Intent tapIntent(Class<? extends Activity> screen, int id) {
		// The tap intent carries only the ActivityID extra.
		return new Intent(app, screen).putExtra("ActivityID", id);
	}

	/** The detail screen as the list opens it, with its cloud fetch finished (the chain's last reply is 20018). */
	private ActivityDetailActivity openDetail(int id) throws InterruptedException {
		ActivityController<ActivityDetailActivity> controller = Robolectric.buildActivity(ActivityDetailActivity.class,
				tapIntent(ActivityDetailActivity.class, id)).create();
		// The handler is swapped after create() and before start, postCreate, resume and visible
		// run.
		controller.get().cloudHandler = recording(controller.get().cloudHandler);
		controller.start().postCreate(null).resume().visible();
		// The wait ends at the 20018 reply that closes a full chain, or at the first reply whose
		// arg1 is 10002 or 10003, so a failed fetch also ends it.
		waitFor("the detail fetch ends", () -> !replies.isEmpty() && replies.get(replies.size() - 1).matches("20018/.*|.*/1000[23]"));
		return controller.get();
	}

	private static <T extends Activity> T follow(Activity from, Class<T> screen) {
		// Takes the intent the previous screen started. The class check fails the test if a click
		// opened some other screen.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		// setup() runs the full lifecycle on the new screen with the app's own intent.
		return Robolectric.buildActivity(screen, next).setup().get();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The text of a view on the pager's page at this position, as the pager shows it there. */
	private static String pageText(ViewPager pager, int position, int id) {
		pager.setCurrentItem(position);
		// Idles so that the pager lays out the chosen page before its view is looked up.
		ShadowLooper.idleMainLooper();
		return ((TextView) pager.findViewById(id)).getText().toString();
	}

	private static List<String> rows(AbsListView list, int... ids) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is built by the adapter itself, so rows that are off screen are read too.
			// The texts of the given views are joined with " | ".
			View row = list.getAdapter().getView(i, null, list);
			StringBuilder s = new StringBuilder();
			for (int id : ids) {
				s.append(s.length() == 0 ? "" : " | ").append(text(row, id));
			}
			rows.add(s.toString());
		}
		return rows;
	}

	private static int width(ImageView view) {
		// Returns the width of the loaded bitmap, or -1 while the view shows any other drawable,
		// such as a placeholder.
		return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() : -1;
	}

	private static List<String> points(Polyline line) {
		List<String> points = new ArrayList<String>();
		for (LatLng p : line.points) {
			// Formats each point as latitude first, to two decimals, so that points compare as
			// fixed strings.
			points.add(String.format("%.2f,%.2f", p.latitude, p.longitude));
		}
		return points;
	}

	// 1. activity detail

	@Test
	public void detailFetchRunsTheChainStoresTheSummaryAndDrawsTheRouteInSegments() throws Exception {
		// The two comments are posted a second apart, and the stored list puts the later one
		// first.
		int id = seed(run(), "Nice run", "See you Sunday");
		ActivityDetailActivity detail = openDetail(id);

		// The full chain is summary, samples, comments and 20018, each answered with 10001.
		assertEquals("[20001/10001, 20002/10001, 20003/10001, 20018/10001]", replies.toString());
		ActivityRecord stored = dao.getActivityById(id);
		// The completed fetch leaves the record not needing sync.
		assertFalse(stored.isSyncRequired());
		assertEquals(2, stored.getLaps().size());
		assertEquals("5:10", stored.getPaceStats().getKmPaces().get(1).getValues().get(1));
		// The run has no swim stats, and its stored stroke type reads -1.
		assertEquals(-1, stored.getSummary().getSwimStats().getStrokeType());
		assertEquals(RES + "photo.png", stored.getMediaList().get(0).getMediaUrl());
		assertEquals("See you Sunday", stored.getComments().get(0).getContent());

		ViewPager pager = (ViewPager) detail.findViewById(R.id.pager_activity_detail);
		// 3000 m shows as 3.00, and 900 s shows as 0:15:00.
		assertEquals("3.00", pageText(pager, 0, R.id.tv_activitydetail_distance));
		assertEquals("0:15:00", pageText(pager, 0, R.id.tv_activitydetail_duration));
		assertEquals("2", pageText(pager, 1, R.id.tv_activitydetail_8th));
		// The page shows the cloud's avgHeartbeats of 150, not the 142 that the five samples
		// average.
		assertEquals("150", pageText(pager, 1, R.id.tv_activitydetail_avg_heartrate));
		assertTrue(text(detail.getWindow().getDecorView(), R.id.tv_activitydetail_comment).endsWith("(2)"));
		assertTrue(text(detail.getWindow().getDecorView(), R.id.tv_activitydetail_photo).endsWith("(1)"));

		// The flag-2 point ends the first line. Points 0 to 2 form the first polyline and points 3
		// to 4 the second, without repeating the break point.
		assertEquals(2, detail.googleMap.polylines.size());
		assertEquals("[25.00,121.50, 25.01,121.51, 25.02,121.52]", points(detail.googleMap.polylines.get(0)).toString());
		assertEquals("[25.03,121.53, 25.04,121.54]", points(detail.googleMap.polylines.get(1)).toString());
		assertEquals(4, detail.googleMap.markers.size());
		// The camera bounds span every sample: the north-east latitude is 25.04 and the south-west
		// longitude is 121.50.
		assertEquals(25.04, detail.googleMap.lastCameraUpdate.bounds.northeast.latitude, 1e-9);
		assertEquals(121.50, detail.googleMap.lastCameraUpdate.bounds.southwest.longitude, 1e-9);
	}

	@Test
	public void failedFetchKeepsTheStoredRecordOnScreen() throws Exception {
		// Id 4242 is stored only locally, so the server has no such activity.
		ActivityRecord local = new ActivityRecord();
		local.parseJson(new JSONObject().put("id", 4242).put("typeID", 1).put("title", "Kept run")
				.put("stats", new JSONObject().put("distance", 5000).put("duration", 1500)));
		local.setNew(true);
		dao.saveActivity(local);

		ActivityDetailActivity detail = openDetail(4242);

		// The chain stops at the failed summary reply, and no further reply arrives.
		assertEquals("[20001/10002]", replies.toString());
		assertEquals("Kept run", text(detail.getWindow().getDecorView(), R.id.tv_activitydetail_title));
		ActivityRecord stored = dao.getActivityById(4242);
		assertEquals(5000f, stored.getSummary().getDistance(), 0f);
		// The stored summary and sync flag are left as they were, and with no samples no route is
		// drawn.
		assertTrue(stored.isSyncRequired());
		assertTrue(detail.googleMap.polylines.isEmpty());
	}

	@Test
	public void secondVisitOnlyReloadsCommentsAndLinkedAccounts() throws Exception {
		int id = seed(run(), "First");
		openDetail(id);
		replies.clear();
		// On the second open of the same id, the summary and samples stored the first time are not
		// fetched again.
		openDetail(id);
		assertEquals("[20003/10001, 20018/10001]", replies.toString());
	}

	/** Types 9 and 11 have no live map: the screen loads the cloud's static map image in its place. */
	@Test
	public void anActivityWithoutALiveMapShowsTheStaticMapImage() throws Exception {
		ActivityDetailActivity detail = openDetail(seed(run().put("typeID", 9)));
		ImageView map = (ImageView) detail.findViewById(R.id.img_activitydatail_map);
		// thumb.png is the run's staticMapUrl, so a 24 px bitmap shows that the static map loaded.
		waitFor("the static map", () -> width(map) == 24);
		assertEquals(View.INVISIBLE, detail.findViewById(R.id.activity_detail_no_map).getVisibility());
	}

	// 2. swimming detail and its splits

	@Test
	public void swimmingDetailShowsTheFetchedStrokeFiguresAndItsSplits() throws Exception {
		int id = seed(swim());
		ActivityController<ActivityDetailForSwimmingActivity> controller = Robolectric.buildActivity(
				ActivityDetailForSwimmingActivity.class, tapIntent(ActivityDetailForSwimmingActivity.class, id)).create();
		// On this screen the fetch replies go to the field named shareHandler, so that is the
		// handler wrapped.
		controller.get().shareHandler = recording(controller.get().shareHandler);
		ActivityDetailForSwimmingActivity detail = controller.start().postCreate(null).resume().visible().get();
		// The wait is for the 20018 reply itself, so a failed reply here would not end it.
		waitFor("the swim fetch ends", () -> replies.contains("20018/10001"));

		assertEquals("[20001/10001, 20002/10001, 20003/10001, 20018/10001]", replies.toString());
		ViewPager pager = (ViewPager) detail.findViewById(R.id.pager_activity_detail);
		assertEquals(app.getString(R.string.STRING_SWIM_STROKE_FREESTYLE), pageText(pager, 0, R.id.tv_swimmingdetail_swim_stroke));
		assertEquals("40", pageText(pager, 1, R.id.tv_swimmingdetaildetail_avg_swolf));
		assertEquals("64", pageText(pager, 2, R.id.tv_swimmingdeatil_stroke_count));
		// maxStrokeRate -1 shows as --.
		assertEquals("--", pageText(pager, 2, R.id.tv_swimmingdeatil_max_stroke_rate));

		detail.onSplitClicked(null);
		ActivitySplitSwimmingActivity splits = follow(detail, ActivitySplitSwimmingActivity.class);
		List<String> rows = rows((AbsListView) splits.findViewById(R.id.lv_activitysplit),
				R.id.tv_swimmingactivitysplit_id, R.id.tv_swimmingactivitysplit_total_strokes, R.id.tv_swimmingactivitysplit_avg_swolf);
		// There are three rows for two lengths, with the lengths at positions 1 and 2.
		assertEquals(3, rows.size());
		assertEquals("1 | 30 | 38", rows.get(1));
		assertEquals("2 | 34 | 42", rows.get(2));
	}

	// 3. triathlon detail

	@Test
	public void triathlonDetailFetchesItsLegsAndEachTabDrawsItsOwnLeg() throws Exception {
		int id = seed(triathlon());
		ActivityController<TriathlonDetailActivity> controller = Robolectric.buildActivity(TriathlonDetailActivity.class,
				tapIntent(TriathlonDetailActivity.class, id)).create();
		// The handler is swapped between create() and start(), as in openDetail.
		controller.get().handler = recording(controller.get().handler);
		TriathlonDetailActivity detail = controller.start().postCreate(null).resume().visible().get();
		waitFor("the triathlon fetch ends", () -> replies.contains("20018/10001"));

		assertEquals("[20001/10001, 20002/10001, 20003/10001, 20018/10001]", replies.toString());
		View root = detail.getWindow().getDecorView();
		// The total of 3600 s shows as 1:00:00, the swim leg of 600 s as 0:10:00 and the bike leg
		// of 1800 s as 0:30:00.
		assertEquals("1:00:00", text(root, R.id.tv_triathlon_all));
		assertEquals("0:10:00", text(root, R.id.tv_triathlon_swim));
		assertEquals("0:30:00", text(root, R.id.tv_triathlon_bike));
		// Before a leg is picked, one line holds all 15 points, three from each of the five legs.
		assertEquals(15, detail.googleMap.polylines.get(0).points.size());

		// Lap 3 is the bike leg. Its 15000 m reads 15.00, and the map is redrawn with only its
		// three points.
		detail.onTriathlonLap3(null);
		ShadowLooper.idleMainLooper();
		ViewPager pager = (ViewPager) detail.findViewById(R.id.pager_triathlondatail);
		assertEquals("15.00", pageText(pager, 1, R.id.tv_triathlondetail_activity_distance));
		assertEquals(1, detail.googleMap.polylines.size());
		assertEquals("[26.00,123.00, 26.00,123.01, 26.00,123.02]", points(detail.googleMap.polylines.get(0)).toString());

		detail.onTriathlonLap1(null);
		ShadowLooper.idleMainLooper();
		// Lap 1 is the swim leg and shows its 300 strokes. Having no stroke rate, it shows --.
		assertEquals("300", pageText(pager, 2, R.id.tv_swimmingdeatil_stroke_count));
		assertEquals("--", pageText(pager, 2, R.id.tv_swimmingdeatil_avg_stroke_rate));
	}

	// 4. traffic detail

	@Test
	public void trafficDetailRunsTheDetailChainAndDrawsItsRoute() throws Exception {
		// Type 32 with the run's data, so the laps, the distance and the two-segment route match
		// the run's.
		JSONObject ride = run().put("typeID", 32).put("title", "Bus to work");
		int id = seed(ride);
		ActivityController<TrafficDetailActivity> controller = Robolectric.buildActivity(TrafficDetailActivity.class,
				tapIntent(TrafficDetailActivity.class, id)).create();
		controller.get().cloudHandler = recording(controller.get().cloudHandler);
		TrafficDetailActivity detail = controller.start().postCreate(null).resume().visible().get();
		waitFor("the traffic fetch ends", () -> replies.contains("20018/10001"));

		assertEquals("[20001/10001, 20002/10001, 20003/10001, 20018/10001]", replies.toString());
		// The chain stored both laps.
		assertEquals(2, dao.getActivityById(id).getLaps().size());
		ViewPager pager = (ViewPager) detail.findViewById(R.id.pager_activity_detail);
		assertEquals("3.00", pageText(pager, 0, R.id.tv_tafficdetail_distance));
		assertEquals(2, detail.googleMap.polylines.size());
	}

	// 5. charts

	@Test
	public void chartsPlotTheSamplesWithAverageLinesAndSelectingAPointHighlightsItInEveryChart() throws Exception {
		// The charts are opened from a detail screen whose fetch has completed.
		ActivityDetailActivity detail = openDetail(seed(run()));
		detail.onChartClicked(null);
		ActivityChartActivity charts = follow(detail, ActivityChartActivity.class);

		LineChart pace = (LineChart) charts.findViewById(R.id.barchar_activitychart_1);
		LineChart heartRate = (LineChart) charts.findViewById(R.id.barchar_activitychart_5);
		// Dataset 0 holds the five samples. The first entry of dataset 1 is 5, which is avgPace
		// 300 s divided by 60.
		assertEquals(5, pace.data.dataSets.get(0).entries.size());
		assertEquals(5f, pace.data.dataSets.get(1).entries.get(0).value, 0.001f);
		// The last sample's heart rate is 140 + 4 = 144, and the second dataset holds
		// avgHeartbeats, 150.
		assertEquals(144f, heartRate.data.dataSets.get(0).entries.get(4).value, 0f);
		assertEquals(150f, heartRate.data.dataSets.get(1).entries.get(1).value, 0f);

		// Highlighting x index 3 on the pace chart moves the highlight to 3 on charts 2 to 4 as
		// well, and fills the selection text.
		pace.highlightValue(new com.github.mikephil.charting.utils.Highlight(3, 0));
		for (int chart : new int[] {R.id.barchar_activitychart_2, R.id.barchar_activitychart_3, R.id.barchar_activitychart_4}) {
			assertEquals(3, ((LineChart) charts.findViewById(chart)).highlighted.xIndex);
		}
		assertFalse(text(charts.getWindow().getDecorView(), R.id.tv_activtychart_1_select).isEmpty());
	}

	// 6. pace, splits, professional analysis, full map

	@Test
	public void paceAndSplitListsShowTheFetchedSummary() throws Exception {
		ActivityDetailActivity detail = openDetail(seed(run()));
		String km = app.getString(R.string.ui_layout_unit_km);

		detail.onPaceClicked(null);
		ActivityPaceActivity pace = follow(detail, ActivityPaceActivity.class);
		// One row per metric pace entry, showing the distance in km and the pace per km.
		assertEquals("[1 " + km + " | 5:00 /" + km + ", 2 " + km + " | 5:10 /" + km + "]",
				rows((AbsListView) pace.findViewById(R.id.lv_activitypace), R.id.tv_activitypace_distance, R.id.tv_activitypace_duration).toString());

		detail.onSplitClicked(null);
		ActivitySplitActivity splits = follow(detail, ActivitySplitActivity.class);
		List<String> rows = rows((AbsListView) splits.findViewById(R.id.lv_activitysplit),
				R.id.tv_activitysplit_id, R.id.tv_activitysplit_distance, R.id.tv_activitypace_time);
		assertEquals(3, rows.size());
		// There are three rows for two laps. The second lap, 1500 m in 450 s, reads 1.50 km and
		// 0:07:30.
		assertEquals("2 | 1.50 " + km + " | 0:07:30", rows.get(2));
	}

	@Test
	public void analysisAndFullMapOpenTheirAddressesWithTheAccountCookie() throws Exception {
		int id = seed(run());
		ActivityDetailActivity detail = openDetail(id);
		// The login token is the AuthToken text before its first semicolon.
		String token = app.getSharedPreferences("CurrentAccount", 0).getString("AuthToken", "").split(";")[0];

		detail.onProfessionalAnalysisClicked(null);
		ActivityProfessionalAnalysisActivity analysis = follow(detail, ActivityProfessionalAnalysisActivity.class);
		String url = "http://run.appvendor.example/activity/view/analytics/" + id;
		assertEquals(url, shadowOf((WebView) analysis.findViewById(R.id.wb_activityfullmap)).getLastLoadedUrl());
		// The WebView's cookie for the analytics page holds the account's token.
		assertTrue(CookieManager.getInstance().getCookie(url).contains(token));

		detail.onActivityMapCilcked(null);
		ActivityFullMapActivity map = follow(detail, ActivityFullMapActivity.class);
		// The full map screen loads the activity's view address.
		assertEquals("http://run.appvendor.example/activity/view/" + id,
				shadowOf((WebView) map.findViewById(R.id.wb_activityfullmap)).getLastLoadedUrl());
	}

	// 7. photos

	@Test
	public void photoGridLoadsThumbnailsAndATapOpensTheFullSizePicture() throws Exception {
		ActivityDetailActivity detail = openDetail(seed(run()));
		detail.onPhotoClicked(null);
		ActivityPhotoActivity photos = follow(detail, ActivityPhotoActivity.class);

		AbsListView grid = (AbsListView) photos.findViewById(R.id.gv_activityphoto);
		View cell = grid.getAdapter().getView(0, null, grid);
		ImageView thumb = (ImageView) cell.findViewById(R.id.img_activityphoto);
		// The adapter's cell starts with a placeholder and swaps in the 24 px thumbnail once it
		// has loaded.
		waitFor("the 24 px thumbnail replaces the placeholder", () -> width(thumb) == 24);

		// Tapping cell 0 opens the full-size screen for the same photo, which loads the 64 px
		// image.
		grid.performItemClick(cell, 0, 0);
		ActivityFullSizePhotoActivity full = follow(photos, ActivityFullSizePhotoActivity.class);
		ImageView picture = (ImageView) full.findViewById(R.id.img_fullphoto);
		waitFor("the 64 px picture replaces the placeholder", () -> width(picture) == 64);
	}

	// 8. comments

	@Test
	public void postingACommentSendsItThenReloadsAndStoresTheCommentsNewestFirst() throws Exception {
		int id = seed(run(), "Nice run");
		ActivityDetailActivity detail = openDetail(id);
		detail.onCommentClicked(null);
		ActivityCommentActivity comments = follow(detail, ActivityCommentActivity.class);
		AbsListView list = (AbsListView) comments.findViewById(R.id.lv_activitycomment);
		// Only the seeded comment is listed before anything is posted.
		assertEquals("[Nice run]", rows(list, R.id.tv_activitycomment_listitem_content).toString());

		replies.clear();
		comments.handler = recording(comments.handler);
		// A gap of more than a second gives the new comment a later timestamp than the seeded one.
		Thread.sleep(1100);
		((EditText) comments.findViewById(R.id.et_activitycomment)).setText("Thanks!");
		comments.onMessageClicked(null);
		waitFor("the comments reload", () -> replies.contains("20003/10001"));

		// Posting sends 20004, then the screen reloads the comments with 20003.
		assertEquals("[20004/10001, 20003/10001]", replies.toString());
		assertEquals("[Thanks!, Nice run]", rows(list, R.id.tv_activitycomment_listitem_content).toString());
		assertEquals("Thanks!", dao.getActivityById(id).getComments().get(0).getContent());
		// The list shows the newest comment first, the store keeps the same order, and the input
		// box is emptied.
		assertEquals("", ((EditText) comments.findViewById(R.id.et_activitycomment)).getText().toString());
	}

	// 9. Facebook share

	@Test
	public void facebookShareOfActivityZeroPostsTheMessageToTheLatestActivity() throws Exception {
		// The swim starts a day after the run, so it is the latest activity.
		seed(run());
		seed(swim());
		// ActivityID 0 is not a seeded id, and the screen shows the latest stored activity.
		FacebookShareActivity share = Robolectric.buildActivity(FacebookShareActivity.class,
				new Intent(app, FacebookShareActivity.class).putExtra("ActivityID", 0)).setup().get();
		assertEquals("Pool swim", text(share.getWindow().getDecorView(), R.id.tv_facebookshare_title));

		share.handler = recording(share.handler);
		((EditText) share.findViewById(R.id.et_facebookshare)).setText("Morning laps");
		share.onShareClicked(null);
		waitFor("the post is answered", () -> !replies.isEmpty());

		// There is a single reply, 20033, which is the type submitActivityResult gets in the cloud
		// queue test.
		assertEquals("[20033/10001]", replies.toString());
		AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
		// Success is shown as a dialog carrying the share-success string.
		assertEquals(app.getString(R.string.STRING_M1_2_SHARE_SUCCESS), shadowOf(done).getMessage().toString());
	}

	// 10. WeChat share

	@Test
	public void wechatShareIsOfferedWhenWeChatIsInstalledAndSharesTheActivityPage() throws Exception {
		PackageInfo wechat = new PackageInfo();
		wechat.packageName = "com.tencent.mm";
		// Installing a package named com.tencent.mm is what makes the screen offer the WeChat
		// share.
		shadowOf(app.getPackageManager()).installPackage(wechat);
		int id = seed(run());
		ActivityDetailActivity detail = openDetail(id);
		assertEquals(View.VISIBLE, detail.findViewById(R.id.img_activtydetal_share).getVisibility());
		assertEquals(View.VISIBLE, detail.findViewById(R.id.img_activitydetail_share_wechat).getVisibility());

		detail.onShareBTNWechatClicked(null);
		// The share is recorded on ShareAction with platform WEIXIN, the activity's view address
		// and the share title string.
		assertEquals(SHARE_MEDIA.WEIXIN, ShareAction.lastShared.platform);
		assertEquals("http://run.appvendor.example/activity/view/" + id, ShareAction.lastShared.targetUrl);
		assertEquals(app.getString(R.string.STRING_M1_2_SHARE_ACTIVITY_TITLE), ShareAction.lastShared.title);
	}

	@Test
	public void withoutWeChatOrALinkedFacebookAccountTheShareButtonIsHidden() throws Exception {
		ActivityDetailActivity detail = openDetail(seed(run()));
		// No com.tencent.mm package is installed in this test, and the share button stays
		// INVISIBLE.
		assertEquals(View.INVISIBLE, detail.findViewById(R.id.img_activtydetal_share).getVisibility());
	}
}
