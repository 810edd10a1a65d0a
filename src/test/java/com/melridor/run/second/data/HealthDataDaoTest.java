/*
 * Exercises HealthDataDao on the Robolectric application's database. It covers activities saved in
 * stages and read back by id, the newest start date, hourly step records and step goals by time
 * range, paired devices keyed by MAC, and the member profile. Each test opens the store in
 * openStore and closes it with close2 afterwards. Most steps read the stored record, change it and
 * save it again, so the assertions show what each save keeps from the saves before it.
 */
package com.melridor.run.second.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melridor.run.second.ui.data.ActivitySamples;
import com.melridor.run.second.ui.data.ActivitySummary;
import com.melridor.run.second.ui.data.Comment;
import com.melridor.run.second.ui.data.GroupShowcase;
import com.melridor.run.second.ui.data.PaceStats;
import com.melridor.run.second.ui.data.PaceStatsData;
import com.melridor.run.second.ui.data.SwimStats;
import com.melridor.run.second.ui.data.TrackPoint;
import com.melridor.run.second.ui.data.UserInfo;
import com.melridor.run.second.ui.data.WorkoutRecord;
import com.melridor.run.second.util.RunUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HealthDataDaoTest {

	private HealthDataDao dao;

	@Before
	public void openStore() {
		// As SplashActivity opens RunUtils.deviceManager.
		dao = new HealthDataDao(RuntimeEnvironment.getApplication());
		dao.open();
	}

	@After
	public void closeStore() {
		dao.close2();
	}

	/**
	 * Builds a track point with only its position and heart rate set.
	 */
	private static TrackPoint point(double x, double y, int heartRate) {
		TrackPoint point = new TrackPoint();
		point.setX(x);
		point.setY(y);
		point.setHeartRate(heartRate);
		return point;
	}

	/**
	 * The list item (20006), then its summary (20001), samples (20002), comments (20003) and a list
	 * update: each step reads the stored record back and saves it again, as the handlers do.
	 */
	@Test
	public void activityKeepsItsSummaryLapsSamplesAndCommentsById() {
		// A second activity, saved first and never marked synced, so that the total and committed
		// counts at the end can tell the two records apart.
		ActivityRecord other = new ActivityRecord();
		other.setId(502);
		other.setStartTime("2024-05-03 07:00:00");
		dao.saveActivities(Collections.singletonList(other));

		// The test relies on getActivityById returning a usable record for an id that is not yet
		// stored. The id is set on it anyway.
		ActivityRecord record = dao.getActivityById(501);
		record.setId(501);
		record.setTitle("Swim");
		record.setTypeId(3);
		record.setStartTime("2024-05-02 06:30:00");
		WorkoutRecord stats = new WorkoutRecord();
		stats.setDistance(1500f);
		// A value missing from the reply comes as NaN and must not cost the rest of the record.
		stats.setAvgPressure((float) new JSONObject().optDouble("avgPressure"));
		SwimStats swim = new SwimStats();
		swim.setSwimStroke(1);
		stats.setSwimStats(swim);
		record.setStats(stats);
		// Only this record is marked synced, unlike record 502, which is why just one activity
		// counts as committed at the end.
		record.setSynced(true);
		record.setNew(true);
		// The first save goes through saveActivities, the path the list takes. Later steps use
		// saveActivity on the record read back.
		dao.saveActivities(Collections.singletonList(record));

		record = dao.getActivityById(501);
		// A second NaN, this time set on the record itself rather than on its stats.
		record.setTemperature((float) new JSONObject().optDouble("temperature"));
		record.setMapViewUrl("https://maps.example/501");
		ArrayList<ActivitySummary> laps = new ArrayList<ActivitySummary>();
		for (String distance : new String[] {"800", "700"}) {
			ActivitySummary lap = new ActivitySummary();
			lap.setDistance(distance);
			laps.add(lap);
		}
		record.setLapStats(laps);
		PaceStatsData row = new PaceStatsData();
		row.setValues(new ArrayList<String>(Arrays.asList("1", "5:10")));
		PaceStats pace = new PaceStats();
		pace.setMetric(new ArrayList<PaceStatsData>(Collections.singletonList(row)));
		record.setPaceStats(pace);
		// This save adds the laps, pace rows and map address. The summary saved before must
		// survive it.
		dao.saveActivity(record);

		record = dao.getActivityById(501);
		ActivitySamples samples = new ActivitySamples();
		samples.setSample(new ArrayList<TrackPoint>(Arrays.asList(point(121.50, 25.01, 120), point(121.51, 25.02, 130), point(121.52, 25.03, 140))));
		samples.setSampley(25.02);
		// Lap-1 points are stored apart from the full sample list. Here lap 1 holds only the last
		// point.
		samples.setSampleLap1(new ArrayList<TrackPoint>(Collections.singletonList(point(121.52, 25.03, 140))));
		record.setSamples(samples);
		// The flag is cleared before this save. The final record then reads isSyncRequired() as
		// false.
		record.setNew(false);
		dao.saveActivity(record);

		record = dao.getActivityById(501);
		Comment comment = new Comment();
		comment.setContent("Nice pace");
		UserInfo account = new UserInfo();
		account.setUsername("amy");
		GroupShowcase poster = new GroupShowcase();
		poster.setGoose(account);
		comment.setPosterProfile(poster);
		// The poster's account carries the username, which reads back as the nickname.
		record.setComments(Collections.singletonList(comment));
		dao.saveActivity(record);

		// A later list fetch (20026) renames it.
		record = dao.getActivityById(501);
		record.setTitle("Morning swim");
		// Back through saveActivities with only the title changed. The assertions check that the
		// samples, laps and comments stored by saveActivity are kept.
		dao.saveActivities(Collections.singletonList(record));

		ActivityRecord stored = dao.getActivityById(501);
		// Two rows, 502 and 501. The repeated saves of 501 replace its row rather than adding new
		// ones.
		assertEquals(2, dao.countActivities());
		assertEquals("Morning swim", stored.getTitle());
		assertEquals(3, stored.getSportType());
		assertTrue(stored.isCommitted());
		assertFalse(stored.isSyncRequired());
		assertEquals("https://maps.example/501", stored.getMapUrl());
		assertEquals(1500f, stored.getSummary().getDistance(), 0f);
		// The NaN average pressure set earlier comes back as 0.
		assertEquals(0f, stored.getSummary().getAvgPressure(), 0f);
		assertEquals(1, stored.getSummary().getSwimStats().getStrokeType());
		assertEquals(2, stored.getLaps().size());
		assertEquals("700", stored.getLaps().get(1).getDistance());
		assertEquals("5:10", stored.getPaceStats().getKmPaces().get(0).getValues().get(1));
		// There are three sample points. The third has heart rate 140, and the lap-1 point has
		// longitude 121.52.
		assertEquals(3, stored.getTrack().getPoints().size());
		assertEquals(140, stored.getTrack().getPoints().get(2).getHeartRate());
		assertEquals(25.02, stored.getTrack().getLatitude(), 1e-9);
		assertEquals(121.52, stored.getTrack().getLap1Points().get(0).getLongitude(), 1e-9);
		assertEquals("Nice pace", stored.getComments().get(0).getContent());
		assertEquals("amy", stored.getComments().get(0).getPosterProfile().getAccount().getNickname());
		// Only 501 was saved as synced.
		assertEquals(1, dao.countCommittedActivities());
	}

	/** The newest stored start, which the list handlers take as the line for new records. */
	@Test
	public void latestActivityDateIsTheNewestStoredStart() {
		int id = 601;
		// The starts are saved out of order, and the newest is the second one saved. The result
		// must therefore be the maximum start, not the last one inserted.
		for (String start : new String[] {"2024-05-01 07:00:00", "2024-05-03 07:00:00", "2024-05-02 07:00:00"}) {
			ActivityRecord record = new ActivityRecord();
			record.setId(id++);
			record.setStartTime(start);
			record.setSynced(true);
			dao.saveActivities(Collections.singletonList(record));
		}
		assertEquals("2024-05-03 07:00:00", dao.getLatestActivityDate());
	}

	/** Hourly steps (20021) for a day's chart, and the goal in force on a day (20024, the goal dialog). */
	@Test
	public void stepRecordsAndGoalsAreFoundByDate() {
		ArrayList<ActivityRecord2> records = new ArrayList<ActivityRecord2>();
		// Four hourly records: one late on the day before, two on the target day, and one at
		// midnight after it.
		String[][] hours = {{"2024-05-01 23:00:00", "2300"}, {"2024-05-02 08:00:00", "800"}, {"2024-05-02 21:00:00", "2100"}, {"2024-05-03 00:00:00", "1"}};
		for (String[] hour : hours) {
			ActivityRecord2 record = new ActivityRecord2();
			record.setSteps(Integer.parseInt(hour[1]));
			record.setGroupId(7);
			record.setRecordTime(RunUtils.parseDateTime(hour[0]));
			records.add(record);
		}
		dao.saveStepRecords(records);
		// The same hour fetched again replaces the stored one.
		records.get(1).setSteps(1500);
		// Only the 08:00 record is passed this time, now with 1500 steps.
		dao.saveStepRecords(records.subList(1, 2));

		// The window runs from the target day's start to its end. The 23:00 record of the day
		// before and the midnight record after it fall outside, leaving two records, earliest
		// first.
		List<ActivityRecord2> day = dao.getStepRecordsBetween(RunUtils.startOfDay(RunUtils.parseDate("2024-05-02")).getTime(),
				RunUtils.endOfDay(RunUtils.parseDate("2024-05-02")).getTime());
		assertEquals(2, day.size());
		assertEquals(1500, day.get(0).getSteps());
		assertEquals(RunUtils.parseDateTime("2024-05-02 21:00:00"), day.get(1).getRecordTime());

		ArrayList<StepGoalRecord> goals = new ArrayList<StepGoalRecord>();
		// Two goals, dated two days before the target day and one day after it.
		String[][] cloudGoals = {{"2024-04-30", "6000"}, {"2024-05-03", "9000"}};
		for (String[] cloudGoal : cloudGoals) {
			StepGoalRecord goal = new StepGoalRecord();
			goal.setGroupId(7);
			goal.setStepGoal(Integer.parseInt(cloudGoal[1]));
			goal.setRecordTime(RunUtils.parseDate(cloudGoal[0]));
			goals.add(goal);
		}
		dao.saveStepGoals(goals);
		// The goal in force at the end of the target day is the last one dated on or before it,
		// which is 6000. Before the first goal there is none, so the result is null.
		assertEquals(6000, dao.getStepGoalBefore(RunUtils.endOfDay(RunUtils.parseDate("2024-05-02"))).getStepGoal());
		assertNull(dao.getStepGoalBefore(RunUtils.endOfDay(RunUtils.parseDate("2024-04-29"))));

		// Set on the watch screen later that day: it replaces the day's goal.
		StepGoalRecord dialogGoal = new StepGoalRecord();
		// No group id is set on this goal.
		dialogGoal.setStepGoal(8000);
		dialogGoal.setRecordTime(RunUtils.parseDateTime("2024-05-03 15:20:00"));
		dao.saveStepGoal(dialogGoal);
		assertEquals(8000, dao.getLatestStepGoal().getStepGoal());
		// There are still two goals, because the dialog's goal replaced the 9000 goal of the same
		// day.
		assertEquals(2, dao.getStepGoals().size());

		// The range spans three days. It removes the 8000 goal and leaves only the earlier 6000
		// one.
		dao.deleteStepGoalsBetween(RunUtils.startOfDay(RunUtils.parseDate("2024-05-01")).getTime(),
				RunUtils.endOfDay(RunUtils.parseDate("2024-05-03")).getTime());
		assertEquals(6000, dao.getLatestStepGoal().getStepGoal());
	}

	/** Paired watches are kept under their MAC (ProfileHandler 20015, unpairing); one profile row is updated in place. */
	@Test
	public void devicesAreKeptByMacAndTheProfileIsUpdatedInPlace() {
		// Two devices, each saved with its MAC as the key.
		String[][] pairs = {{"GoWatch820i", "00:11:22:33:44:01"}, {"CareWatch", "00:11:22:33:44:02"}};
		for (String[] pair : pairs) {
			DeviceInfo device = new DeviceInfo();
			device.setProductLine(pair[0]);
			device.setMacAddress(pair[1]);
			device.setDetails("{}");
			dao.saveDeviceInfo(device, device.getMacAddress());
		}
		DeviceInfo watch = dao.getDeviceInfos().get(0);
		watch.setDetails("{\"connectState\":2}");
		// Saved again under the same MAC, the first device has its details updated, and no third
		// row is added.
		dao.saveDeviceInfo(watch, watch.getMacAddress());
		dao.deleteDeviceInfo("00:11:22:33:44:02");

		List<DeviceInfo> devices = dao.getDeviceInfos();
		assertEquals(1, devices.size());
		assertEquals("GoWatch820i", devices.get(0).getProductLine());
		assertEquals("00:11:22:33:44:01", devices.get(0).getMacAddress());
		assertEquals("{\"connectState\":2}", devices.get(0).getDetails());

		MemberProfile profile = new MemberProfile();
		profile.setGid(7);
		profile.setFullname("Amy");
		profile.setUnitSetting(RunUtils.UNIT_IMPERIAL);
		profile.setHeight(168.5f);
		// The first save inserts a new row.
		dao.saveMemberProfile(profile);
		// ProfileActivity takes the stored row's key, so the next save overwrites it.
		profile.setPrimaryKey(dao.getMemberProfiles().get(0).getPrimaryKey());
		profile.setFullname("Amy Lin");
		// With the stored key copied over, this save overwrites the row. One profile remains,
		// holding the new name and the gid, unit setting and height set before.
		dao.saveMemberProfile(profile);

		List<MemberProfile> profiles = dao.getMemberProfiles();
		assertEquals(1, profiles.size());
		assertEquals("Amy Lin", profiles.get(0).getFullname());
		assertEquals(7, profiles.get(0).getGid());
		assertEquals(RunUtils.UNIT_IMPERIAL, profiles.get(0).getUnitSetting());
		assertEquals(168.5f, profiles.get(0).getHeight(), 0f);
	}
}
