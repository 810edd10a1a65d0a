/*
 * Drives ListActivitiesActivity under Robolectric against a local CloudServer that CloudSeed
 * fills, and checks three things: which rows the list shows, which detail screen a tap starts, and
 * how pulling the list up or down pages and refreshes it. Each test seeds the cloud and the local
 * HealthDataDao first, then calls open, which builds the screen and waits until the adapter holds
 * the expected row count. pull, title and tap then work on the list field that open stored. setUp
 * puts the static RunUtils.deviceManager and userSettings in place before any screen is built, and
 * tearDown waits for app threads before it stops the server and clears both statics.
 */
package com.melridor.run.second.ui;

import static com.melridor.run.second.ui.CloudSeed.idleUntil;
import static com.melridor.run.second.ui.CloudSeed.time;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import com.melridor.run.second.R;
import com.melridor.run.second.data.ActivityRecord;
import com.melridor.run.second.data.HealthDataDao;
import com.melridor.run.second.data.MemberProfile;
import com.melridor.run.second.util.RunUtils;
import com.melridor.standin.cloud.CloudServer;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The activity list as the activities home opens it, against the stand-in cloud. */
@RunWith(RobolectricTestRunner.class)
public class ListActivitiesActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * A new server comes with each test instance; setUp starts it and tearDown stops it.
	 */
	private final CloudServer server = new CloudServer();
	private CloudSeed cloud;
	/**
	 * screen and list stay null until open runs, so every helper below needs open first.
	 */
	private ListActivitiesActivity screen;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		// Clears state left by earlier tests before this test's server starts.
		Screens.resetAppState();
		server.start();
		// as the activities home leaves it
		RunUtils.deviceManager = new HealthDataDao(app);
		// The store is opened before the screen is built, so the screen can read stored activities
		// and the first test can save one directly.
		RunUtils.deviceManager.open();
		RunUtils.userSettings = new MemberProfile();
		// Signs the account in and keeps the handle that each test uses to seed activities on the
		// cloud.
		cloud = CloudSeed.signedIn(app, "kim@example.com", "password9");
	}

	@After
	public void tearDown() throws InterruptedException {
		// Waits for the app's background work before the server goes down, so no request lands on
		// a stopped server.
		Screens.appThreadsDone();
		server.stop();
		// These are statics, so without clearing them they would carry into the next test.
		RunUtils.userSettings = null;
		RunUtils.deviceManager = null;
	}

	/** Opens the list and waits until it shows this many activities. */
	private void open(int shown) throws Exception {
		// setup() takes the activity through creation and resume, so the list view exists and its
		// first load has begun.
		screen = Robolectric.buildActivity(ListActivitiesActivity.class, new Intent(app, ListActivitiesActivity.class)).setup().get();
		list = (ListView) screen.findViewById(R.id.lv_list_activities);
		waitFor(shown);
	}

	private void waitFor(int shown) throws Exception {
		// Rows arrive from background work, so this idles until an adapter exists and holds
		// exactly this count. The assert repeats the check so that a mismatch is reported as
		// counts.
		idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == shown);
		assertEquals(shown, list.getAdapter().getCount());
	}

	/** A finger pulls the list from one height to another and lets go. */
	private void pull(float from, float to) {
		// Down and a first move at from, then a move and up at to, make a single drag of to minus
		// from. For example, pull(300, 100) drags 200 pixels upward and pull(20, 200) drags 180
		// downward.
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
		float[] heights = {from, from, to, to};
		// All four events share the down time t and carry event times t to t+3, so the list treats
		// them as one gesture; x stays at 10.
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < actions.length; i++)
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i, actions[i], 10, heights[i], 0));
		// Runs what the gesture posted to the main thread before the caller checks the result.
		ShadowLooper.idleMainLooper();
	}

	private String title(int position) {
		// Assumes every adapter item is an ActivityRecord.
		return ((ActivityRecord) list.getAdapter().getItem(position)).getTitle();
	}

	/** Taps the row with this title and returns the screen it opens. */
	private Intent tap(String title) {
		// The first row with a matching title wins, so a duplicated title would only ever reach
		// the earlier row.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (title(i).equals(title)) {
				shadowOf(list).performItemClick(i);
				// Returns the intent that the item click started, or null if it started nothing.
				return shadowOf(screen).getNextStartedActivity();
			}
		throw new AssertionError("no row " + title);
	}

	@Test
	public void storedAndFetchedActivitiesShowAndATapOpensTheDetailThatFitsTheActivity() throws Exception {
		// The returned id is kept so the test can compare it with the ActivityID extra of the
		// intent that the tap starts.
		int run = cloud.activity(1, "Run", time(true, 0, 3600), 5000, 1800);
		int tri = cloud.activity(4, "Triathlon", time(true, 0, 2 * 3600), 51500, 9000);
		// Has the same type as tri but adds a product line and details, and this one is expected
		// to open the general detail screen rather than the triathlon one.
		cloud.activity(4, "Triathlon of a 110i", time(true, 0, 3 * 3600), "GoWatch110i", new JSONObject().put("distance", 100));
		int drive = cloud.activity(32, "Drive", time(true, 0, 4 * 3600), 30000, 1800);
		// The swimming detail screen is expected only for this swim, whose details carry
		// swimStats.swimStroke; the swim seeded next without details opens the general screen.
		int swim = cloud.activity(3, "Swim", time(true, 0, 5 * 3600), "GoWatchXPRO",
				new JSONObject().put("distance", 1500).put("swimStats", new JSONObject().put("swimStroke", 1)));
		cloud.activity(3, "Swim without strokes", time(true, 0, 6 * 3600), 1000, 1800);
		ActivityRecord stored = new ActivityRecord();
		stored.setId(777);
		stored.setTitle("Stored walk");
		// The stored start time gets "+0000" appended to the string that time returns.
		stored.setStartTime(time(true, -40, 0) + "+0000");
		RunUtils.deviceManager.saveActivity(stored);

		// Six cloud activities plus the stored walk make seven rows.
		open(7);

		// The row seeded with the largest time offset comes first, and the stored walk, seeded at
		// -40, comes last.
		assertEquals("Swim without strokes", title(0));
		assertEquals("Stored walk", title(6));
		Intent detail = tap("Run");
		assertEquals(ActivityDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(run, detail.getIntExtra("ActivityID", 0));
		detail = tap("Triathlon");
		assertEquals(TriathlonDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(tri, detail.getIntExtra("ActivityID", 0));
		assertEquals(ActivityDetailActivity.class.getName(), tap("Triathlon of a 110i").getComponent().getClassName());
		detail = tap("Drive");
		assertEquals(TrafficDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(drive, detail.getIntExtra("ActivityID", 0));
		detail = tap("Swim");
		assertEquals(ActivityDetailForSwimmingActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(swim, detail.getIntExtra("ActivityID", 0));
		assertEquals(ActivityDetailActivity.class.getName(), tap("Swim without strokes").getComponent().getClassName());
	}

	@Test
	public void pullingUpAtTheEndLoadsTheNextPageOnce() throws Exception {
		// 103 activities are seeded but the first load shows 100, which leaves 3 for the next
		// page.
		for (int i = 0; i < 103; i++)
			cloud.activity(1, "Run " + i, time(false, -i, 3600), 5000, 1800);
		open(100);
		assertEquals("Run 99", title(99));

		// Selects the last row so that the pull starts at the end of the list.
		list.setSelection(99);
		ShadowLooper.idleMainLooper();
		pull(300, 100);
		waitFor(103);

		// Counting distinct titles catches a page whose rows replace or repeat others even when
		// the total is right.
		Set<String> titles = new HashSet<String>();
		for (int i = 0; i < 103; i++)
			titles.add(title(i));
		assertEquals(103, titles.size());
		assertEquals("Run 102", title(102));
	}

	@Test
	public void pullingDownFetchesWhatChangedAndDeletedActivitiesLeave() throws Exception {
		cloud.activity(1, "Run", time(false, -2, 3600), 5000, 1800);
		int ride = cloud.activity(2, "Ride", time(false, -1, 3600), 20000, 3600);
		open(2);

		// Both changes happen after the list is open, so only the downward pull can bring them in.
		cloud.deleteActivity(ride);
		cloud.activity(8, "Walk", time(false, 0, 1), 3000, 2400);
		pull(20, 200);
		// Waits for the new row at the top and for the count to be back at 2.
		idleUntil(() -> title(0).equals("Walk") && list.getAdapter().getCount() == 2);

		assertEquals("Walk", title(0));
		assertEquals("Run", title(1));
		// The store still returns a record for the deleted id, and the test requires its title to
		// be empty.
		assertTrue(RunUtils.deviceManager.getActivityById(ride).getTitle().isEmpty());
		// A row that the pull fetched is marked as needing sync.
		assertTrue(((ActivityRecord) list.getAdapter().getItem(0)).isSyncRequired());
	}
}
