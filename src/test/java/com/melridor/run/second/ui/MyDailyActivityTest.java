/*
 * Robolectric tests that open MyDailyActivity against a local CloudServer seeded through
 * CloudSeed, then read its views, its charts and the HealthDataDao store. setUp leaves the static
 * RunUtils state that the activities home would leave: an open store holding one member profile of
 * 70 kg and 175 cm, plus a signed-in cloud account. Each test seeds cloud records at time(...)
 * offsets given in days and seconds, opens the screen and then waits with idleUntil, because the
 * screen downloads off the main thread and its results land on the main looper. tearDown waits for
 * app threads, stops the server and clears the two statics.
 */
package com.melridor.run.second.ui;

import static com.melridor.run.second.ui.CloudSeed.idleUntil;
import static com.melridor.run.second.ui.CloudSeed.time;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.BarEntry;
import com.melridor.run.second.R;
import com.melridor.run.second.data.HealthDataDao;
import com.melridor.run.second.data.MemberProfile;
import com.melridor.run.second.data.WeightEntry;
import com.melridor.run.second.util.RunUtils;
import com.melridor.standin.cloud.CloudServer;

import java.net.URLEncoder;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The daily view as the activities home opens it, and the mood screen it opens, against the stand-in cloud. */
@RunWith(RobolectricTestRunner.class)
public class MyDailyActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * A new server per test instance; setUp starts it and tearDown stops it.
	 */
	private final CloudServer server = new CloudServer();
	private CloudSeed cloud;
	private ActivityController<MyDailyActivity> controller;
	/**
	 * Null until open() runs, so text() and every tap need open() first.
	 */
	private MyDailyActivity daily;

	@Before
	public void setUp() throws Exception {
		// Runs first so that static app state left by an earlier test does not leak into this one.
		Screens.resetAppState();
		server.start();
		// as the activities home leaves it
		RunUtils.deviceManager = new HealthDataDao(app);
		RunUtils.deviceManager.open();
		MemberProfile profile = new MemberProfile();
		profile.setWeight(70);
		profile.setHeight(175);
		RunUtils.deviceManager.saveMemberProfile(profile);
		// The copy read back from the store becomes RunUtils.userSettings, not the unsaved object
		// built above.
		RunUtils.userSettings = RunUtils.deviceManager.getMemberProfiles().get(0);
		// The returned CloudSeed writes the records that the screen downloads once it opens.
		cloud = CloudSeed.signedIn(app, "kim@example.com", "password9");
	}

	@After
	public void tearDown() throws InterruptedException {
		// Waits for app threads before stopping the server, so no app thread is still calling it
		// when it goes away.
		Screens.appThreadsDone();
		server.stop();
		RunUtils.userSettings = null;
		RunUtils.deviceManager = null;
	}

	private void open() {
		// setup() takes the activity through create, start and resume, so the first fetch has
		// begun by the time this returns.
		controller = Robolectric.buildActivity(MyDailyActivity.class, new Intent(app, MyDailyActivity.class)).setup();
		daily = controller.get();
	}

	private String text(int id) {
		return ((TextView) daily.findViewById(id)).getText().toString();
	}

	/**
	 * Millis at second 0 of the day offset from today. For example, the range day(-1) to day(0) -
	 * 1 covers all of yesterday.
	 */
	private static long day(int days) {
		return RunUtils.parseDateTime(time(false, days, 0)).getTime();
	}

	@Test
	public void openingFetchesTheTwoWeeksAndShowsTheDaysStepsCaloriesWeightAndMood() throws Exception {
		// Today's step records fall at 01:00:01, 01:30:01 and 09:00:01, so hour 1 gets 300 + 200 =
		// 500, hour 9 gets 1000, and the day totals 1500.
		cloud.steps(time(false, 0, 3600 + 1), 300);
		cloud.steps(time(false, 0, 5400 + 1), 200);
		cloud.steps(time(false, 0, 9 * 3600 + 1), 1000);
		cloud.steps(time(false, -1, 3600 + 1), 800);
		// The only goal is dated yesterday, yet 5000 is expected for today as well, because the
		// shown goal is the latest one on or before the day.
		cloud.stepGoal(time(false, -1, 0).substring(0, 10), 5000);
		cloud.activity(1, "Run", time(false, 0, 6 * 3600 + 1), 5000, 1800);
		cloud.weight(time(false, 0, 7 * 3600 + 1), 72.5f, "Good", "fine");

		open();
		// Waits on both a step value and the mood text, so neither part is still loading when the
		// assertions run.
		idleUntil(() -> text(R.id.tv_my_daily_buttom_step).equals("1500") && text(R.id.tv_mydaily_mood_type_description).equals("Good"));

		assertEquals(daily.getString(R.string.STRING_M1_10_TODAY), text(R.id.tv_mydaily_date));
		assertEquals("1500", text(R.id.tv_mydaily_itemsteps_value));
		assertEquals("5000", text(R.id.tv_mydaily_itemsteps_goal_value));
		// Reads the chart's data fields directly; there is one bar per hour, 24 in all, indexed by
		// the hour.
		List<BarEntry> hours = ((BarChart) daily.findViewById(R.id.barchar_mydaily_steps)).data.dataSets.get(0).entries;
		assertEquals(24, hours.size());
		assertEquals(500f, hours.get(1).value, 0);
		assertEquals(1000f, hours.get(9).value, 0);
		assertEquals("fine", text(R.id.tv_mydaily_mood_user_comment));
		assertEquals("72.5", text(R.id.tv_my_daily_buttom_weight));

		daily.findViewById(R.id.ll_mydaily_calories).performClick();
		// The total is the sum of the two parts below: 100 from running and 75 from walking.
		assertEquals("175", text(R.id.tv_mydaily_itemcalories_total_calories));
		assertEquals("100", text(R.id.tv_mydaily_calories_run));
		assertEquals("75", text(R.id.tv_mydaily_calories_walk));

		daily.findViewById(R.id.ll_mydaily_weight).performClick();
		assertEquals("72.5", text(R.id.tv_mydaily_weight));
		// BMI = 72.5 / 1.75² = 23.67, which shows as 23.7, using the 175 cm height saved in setUp.
		assertEquals("23.7", text(R.id.tv_mydaily_bmi));
		LineChart weights = (LineChart) daily.findViewById(R.id.barchar_mydaily_weight);
		// The last point of the weight line is today's entry.
		assertEquals(72.5f, weights.data.dataSets.get(0).entries.get(weights.data.dataSets.get(0).entries.size() - 1).value, 0);

		// Returns to the steps panel before paging the days.
		daily.findViewById(R.id.ll_mydaily_steps).performClick();
		Screens.tap(daily, R.string.btn_label_previous_day);
		assertEquals(daily.getString(R.string.STRING_M1_10_YESTERDAY), text(R.id.tv_mydaily_date));
		assertEquals("800", text(R.id.tv_my_daily_buttom_step));
		long t = SystemClock.uptimeMillis();
		// A leftward swipe from x 400 to x 50 moves forward one day, from yesterday back to today.
		daily.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 300, 0));
		daily.dispatchTouchEvent(MotionEvent.obtain(t, t + 1, MotionEvent.ACTION_MOVE, 250, 300, 0));
		daily.dispatchTouchEvent(MotionEvent.obtain(t, t + 2, MotionEvent.ACTION_UP, 50, 300, 0));
		assertEquals(daily.getString(R.string.STRING_M1_10_TODAY), text(R.id.tv_mydaily_date));
		assertEquals("1500", text(R.id.tv_my_daily_buttom_step));
	}

	private List<WeightEntry> weightsOn(int days) {
		// Spans the whole day, from its first millisecond to one millisecond before the next day
		// starts.
		return RunUtils.deviceManager.getWeightRecordsBetween(day(days), day(days + 1) - 1);
	}

	/** Waits until the store holds the goal that the last step of the download (20024) brings. */
	private void waitForGoal(int days, int steps) throws InterruptedException {
		// Checks that the list is not empty before get(0), because the goal is absent until the
		// download stores it.
		idleUntil(() -> !RunUtils.deviceManager.getStepGoalsBetween(day(days), day(days)).isEmpty()
				&& RunUtils.deviceManager.getStepGoalsBetween(day(days), day(days)).get(0).getStepGoal() == steps);
	}

	@Test
	public void theWindowReplacesTheStoredDaysAndADayFetchedTwiceIsNotDoubled() throws Exception {
		// A local weight at 09:00 on day -10 that the cloud does not have. After the download only
		// the cloud's 71 kg record at 08:00 may remain.
		WeightEntry stale = new WeightEntry();
		stale.setRecordTime(new Date(day(-10) + 9 * 3600000L));
		stale.setWeight(80);
		RunUtils.deviceManager.saveWeightRecord(stale);
		cloud.weight(time(false, -10, 8 * 3600 + 1), 71f, "", "");
		cloud.steps(time(false, -10, 8 * 3600 + 1), 400);
		cloud.stepGoal(time(false, -10, 0).substring(0, 10), 8000);

		open();
		waitForGoal(-10, 8000);
		assertEquals(1, weightsOn(-10).size());
		assertEquals(71f, weightsOn(-10).get(0).getWeight(), 0);
		assertEquals(400, RunUtils.deviceManager.getStepRecordsBetween(day(-10), day(-9) - 1).get(0).getSteps());

		// Changes the cloud copy of day -10 so that a second fetch of that day can be told apart
		// from the first.
		cloud.weight(time(false, -10, 8 * 3600 + 1), 71.5f, "", "");
		cloud.stepGoal(time(false, -10, 0).substring(0, 10), 9000);
		// Seven steps back show day -7. The 9000 goal arriving then shows that day -10 was fetched
		// again.
		for (int i = 0; i < 7; i++)
			Screens.tap(daily, R.string.btn_label_previous_day);
		waitForGoal(-10, 9000);
		// Still one record, now holding the new value, so the second fetch replaced the day rather
		// than adding to it.
		assertEquals(1, weightsOn(-10).size());
		assertEquals(71.5f, weightsOn(-10).get(0).getWeight(), 0);
	}

	@Test
	public void theGoalShownIsTheLatestOnOrBeforeTheDay() throws Exception {
		cloud.stepGoal(time(false, -5, 0).substring(0, 10), 6000);
		cloud.stepGoal(time(false, -2, 0).substring(0, 10), 9000);
		open();
		waitForGoal(-2, 9000);
		// Switching to calories and back redraws the steps panel with the goal that is now stored.
		daily.findViewById(R.id.ll_mydaily_calories).performClick();
		daily.findViewById(R.id.ll_mydaily_steps).performClick();
		assertEquals("9000", text(R.id.tv_mydaily_itemsteps_goal_value));

		// Expected goals for days -1 to -6: days -1 and -2 take the 9000 set on day -2, days -3 to
		// -5 take the 6000 set on day -5, and day -6 predates every goal, so 10000 shows.
		int[] goals = {9000, 9000, 6000, 6000, 6000, 10000};
		for (int goal : goals) {
			Screens.tap(daily, R.string.btn_label_previous_day);
			assertEquals(goal + "", text(R.id.tv_mydaily_itemsteps_goal_value));
		}
	}

	@Test
	public void theMoodChosenForTheDayIsSentStoredAndShown() throws Exception {
		// Only serves as the sign that the opening download has finished.
		cloud.stepGoal(time(false, 0, 0).substring(0, 10), 7000);
		open();
		waitForGoal(0, 7000);
		daily.findViewById(R.id.img_mydaily_mood).performClick();
		// Robolectric records the started intent without launching it, so the test builds
		// SetMoodActivity from that intent itself.
		Intent setMood = shadowOf(daily).getNextStartedActivity();
		assertEquals(SetMoodActivity.class.getName(), setMood.getComponent().getClassName());

		SetMoodActivity mood = Robolectric.buildActivity(SetMoodActivity.class, setMood).setup().get();
		// The second mood icon is the one expected to send "Good".
		mood.findViewById(R.id.img_setmood_2).performClick();
		((EditText) mood.findViewById(R.id.et_setmood_note)).setText("slept well");
		Screens.tap(mood, R.string.STRING_BUTTON_OK);
		idleUntil(mood::isFinishing);

		// Reads the cloud's weight data from second 0 of today up to one second before tomorrow,
		// with both timestamps URL-encoded for the path.
		JSONArray sent = cloud.get("v20140704/fit/" + cloud.gid + "/weightData/" + URLEncoder.encode(time(false, 0, 0), "UTF-8")
				+ "/" + URLEncoder.encode(time(false, 1, -1), "UTF-8"));
		assertEquals(1, sent.length());
		assertEquals("Good", sent.getJSONObject(0).getString("mood"));
		assertEquals("slept well", sent.getJSONObject(0).getString("comment"));
		// The mood is also stored locally, on today's weight record.
		assertEquals("Good", RunUtils.deviceManager.getWeightRecordOnDate(new Date()).getMood());
		// Pausing and resuming makes the daily screen show the mood it now has.
		controller.pause().resume();
		assertEquals("Good", text(R.id.tv_mydaily_mood_type_description));
		assertEquals("slept well", text(R.id.tv_mydaily_mood_user_comment));
	}
}
