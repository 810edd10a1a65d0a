/*
 * Drives CloudApi requests against a local CloudServer and checks the Message each request posts
 * back to a main-looper handler. Each test starts the server and puts a fresh CloudConnection and
 * CloudApi into GlobalState. Most tests then sign an account in through AccountManager2 and copy
 * the stored login token into the connection as its cookie. Requests are queued on the API and
 * their replies are collected in arrival order, and await idles the main looper until the expected
 * count has come. The static GlobalState fields are cleared after every test so that no session
 * carries over to the next one.
 */
package com.melridor.run.second.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.melridor.run.second.auth.callback.AuthCallbacks;
import com.melridor.run.second.cloud.login.AccountManager2;
import com.melridor.run.second.ui.Screens;
import com.melridor.run.second.util.GlobalState;
import com.melridor.standin.cloud.CloudServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The cloud request queue as the screens use it (CloudApi on GlobalState.sessionInfo), against the stand-in
 * cloud on this machine, reached through the hosts file and trust store that the build sets.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudConnectionTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * One server per test instance. setUp starts it and tearDown stops it.
	 */
	private final CloudServer server = new CloudServer();
	/**
	 * Holds the replies in arrival order. await and the assertions share this list, and a test
	 * clears it to restart the indexing.
	 */
	private final List<Message> replies = new ArrayList<Message>();
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// The message is copied with Message.obtain because the looper recycles it once
			// handleMessage returns, which would wipe what, arg1, arg2 and obj.
			replies.add(Message.obtain(msg));
		}
	};
	/**
	 * Today's date, so that activity start times and sample timestamps fall on the day the test
	 * runs.
	 */
	private final String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	private Context context;

	@Before
	public void setUp() throws Exception {
		server.start();
		context = RuntimeEnvironment.getApplication();
		// A new connection carries no cookie until useStoredCookie sets one. CloudApi is built
		// with the collecting handler, so every reply lands in replies.
		GlobalState.sessionInfo = new CloudConnection(context);
		GlobalState.userInfo = new CloudApi(handler);
	}

	@After
	public void tearDown() throws InterruptedException {
		// Screens.appThreadsDone runs before the server stops. The static fields and the token are
		// then cleared so that a login from one test cannot reach the next.
		Screens.appThreadsDone();
		server.stop();
		GlobalState.sessionInfo = null;
		GlobalState.userInfo = null;
		GlobalState.accountToken = "";
	}

	private List<Message> await(int count) throws InterruptedException {
		// Polls for up to 60 seconds. Each pass idles the main looper so that replies posted from
		// request threads reach handleMessage, then sleeps 5 ms.
		long end = System.currentTimeMillis() + 60000;
		while (replies.size() < count && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		// The count must match exactly, so a missing reply and an extra one both fail. The live
		// list is returned, so a later replies.clear() empties it as well.
		assertEquals(count, replies.size());
		return replies;
	}

	/** Registers and signs in through the account threads; returns the gid that login stored. */
	private String signIn(String user, String password) throws Exception {
		final List<String> results = new ArrayList<String>();
		// A one-slot array lets the anonymous callback count down whichever latch is current after
		// the swap below.
		final CountDownLatch[] done = {new CountDownLatch(1)};
		AuthCallbacks.LoginCallback callback = new AuthCallbacks.LoginCallback() {
			public void onResult(boolean result) {
				results.add("result " + result);
				done[0].countDown();
			}

			public void onFailure(int code, String message) {
				results.add("failure " + code + " " + message);
				done[0].countDown();
			}
		};
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// register is given an Activity, while login below only needs a Context.
		new AccountManager2().register(activity, user, password, callback);
		assertTrue(done[0].await(30, TimeUnit.SECONDS));
		done[0] = new CountDownLatch(1);
		new AccountManager2().login(context, user, password, callback);
		assertTrue(done[0].await(30, TimeUnit.SECONDS));
		// Expects register's callback to report false and login's to report true. Any onFailure
		// call would add a failure entry and break this match.
		assertEquals("[result false, result true]", results.toString());
		// The gid that login saved in the CurrentAccount preferences, or an empty string if none
		// was saved.
		return context.getSharedPreferences("CurrentAccount", 0).getString("gid", "");
	}

	private void useStoredCookie() {
		// Without this step the connection sends no login token, and the second half of the first
		// test shows that this ends in a 401.
		GlobalState.sessionInfo.setCookie(context.getSharedPreferences("CurrentAccount", 0).getString("AuthToken", ""));
	}

	private JSONObject run(String startTime) throws Exception {
		// Builds a run of 5000 m in 1500 s with two track points on lap 1 and no lap stats. The
		// caller picks the start time, and the conflict test reuses one start time twice.
		return new JSONObject().put("typeID", 1).put("title", "Morning run").put("startTime", startTime)
				.put("sourceName", "GoWatch820i").put("stats", new JSONObject().put("distance", 5000).put("duration", 1500).put("calories", 320))
				.put("lapStatsData", new JSONArray()).put("sample", new JSONArray()
						.put(new JSONObject().put("x", 121.5).put("y", 25.0).put("lap", 1))
						.put(new JSONObject().put("x", 121.52).put("y", 25.02).put("lap", 1)));
	}

	@Test
	public void loginSetsTheCookieThatLaterRequestsCarry() throws Exception {
		String gid = signIn("ann@example.com", "password1");
		useStoredCookie();
		GlobalState.userInfo.leaveGroup(gid);
		Message profile = await(1).get(0);
		// The reply to leaveGroup has type 20011 and carries the account's profile, matched here
		// by gid.
		assertEquals(20011, profile.what);
		assertEquals(10001, profile.arg1);
		assertEquals(gid, ((JSONObject) profile.obj).getString("gid"));
		assertTrue(((JSONObject) profile.obj).has("runMemberProfile"));

		// A fresh connection drops the cookie, so the same request now comes back with arg1 10002
		// and 401 in arg2.
		GlobalState.sessionInfo = new CloudConnection(context);
		GlobalState.userInfo.leaveGroup(gid);
		Message refused = await(2).get(1);
		assertEquals(20011, refused.what);
		assertEquals(10002, refused.arg1);
		assertEquals(401, refused.arg2);
	}

	@Test
	public void queuedRequestsRunInOrderEachThroughTheTaskOfItsType() throws Exception {
		String gid = signIn("bob@example.com", "password2");
		useStoredCookie();
		// Registers a release for each product line so that the version, config and resource calls
		// find one. Without it the server answers 404, as the last test shows.
		for (String product : new String[] {"goWatch820i", "goWatchXPRO", "goWatch110i", "goWatch110iPlus", "careWatch", "goWatch790"})
			server.setLatestVersion(product, "2.0");
		GlobalState.userInfo.submitData(run(today + " 07:00:00"));
		// The first upload's id is reused by the activity, comment and share calls below. Clearing
		// replies makes the next await count from zero.
		int id = ((JSONObject) await(1).get(0).obj).getInt("id");
		replies.clear();

		File avatar = folder.newFile("avatar.jpg");
		Files.write(avatar.toPath(), new byte[] {(byte) 0xff, (byte) 0xd8, 1, 2, 3});
		File gpx = folder.newFile("track.gpx");
		Files.write(gpx.toPath(), ("<gpx xmlns=\"http://www.topografix.com/GPX/1/1\"><trk><name>Evening</name><trkseg>"
				+ "<trkpt lat=\"25.0\" lon=\"121.5\"><time>" + today + "T18:00:00Z</time></trkpt>"
				+ "<trkpt lat=\"25.01\" lon=\"121.5\"><time>" + today + "T18:06:00Z</time></trkpt>"
				+ "</trkseg></trk></gpx>").getBytes(StandardCharsets.UTF_8));
		File fit = folder.newFile("watch.fit");
		Files.write(fit.toPath(), new byte[] {14, 16, 0, 0});
		Date now = new Date();
		JSONObject device = new JSONObject().put("gid", gid).put("memberID", "1").put("productLine", "GoWatch820i")
				.put("uuid", "u-1").put("macAddress", "00:11:22:33:44:55").put("details", new JSONObject()).put("lastSyncTime", today + " 08:00:00");

		// All 35 calls are queued at once without waiting between them.
		CloudApi api = GlobalState.userInfo;
		api.requestActivity(id);
		api.joinActivity(id);
		api.submitActivityData(id, new JSONObject().put("refID", id).put("content", "Nice pace"));
		api.leaveActivity(id);
		api.submitData(run(today + " 17:00:00"));
		api.fetchRecordPage(gid, 0, 10);
		api.fetchGroup(gid);
		api.loadGroupDetail(gid);
		api.loadGroupSettings(gid);
		api.shareWithGroup(gid, new JSONArray().put(id), true, false, false);
		api.saveGroupData(gid, new JSONObject().put("gid", gid).put("goose", new JSONObject().put("fullname", "Bob Runner")));
		api.leaveGroup(gid);
		api.uploadFile(gid, avatar.getPath());
		api.updateGroupData(gid, new JSONObject().put("inputData", new JSONArray().put(device)));
		api.deleteGroupItem(gid);
		api.saveGroupSettings(gid, new JSONObject().put("inputData", new JSONArray().put(new JSONObject().put("gid", gid).put("memberID", "1").put("productLine", "GoWatch820i"))));
		api.fetchAll();
		api.fetchItem(gid);
		api.updateItem(gid, new JSONObject().put("inputData", new JSONArray().put(new JSONObject().put("gid", gid).put("memberID", 1).put("sourceName", "GoWatch110i")
				.put("data", new JSONArray().put(new JSONObject().put("steps", "4000").put("calories", "150").put("distance", "3000").put("timestamp", today + " 09:00:00"))))));
		api.fetchMergedRecords(gid, now, now, true);
		api.fetchRecordsByDate(gid, now, now);
		api.submitInputData(gid, new JSONObject().put("inputData", new JSONArray().put(new JSONObject().put("gid", gid).put("memberID", "1").put("date", today).put("steps", "8000"))));
		api.fetchRecordsByDateRange(gid, now, now);
		api.fetchSummaryByDate(gid, now, now);
		api.submitWeightData(gid, new JSONObject().put("inputData", new JSONArray().put(new JSONObject().put("memberID", "1").put("weight", "70.5")
				.put("mood", "2").put("comment", "").put("inputSource", "app").put("timestamp", today + " 10:00:00").put("timezone", "+0800"))));
		api.fetchUpdatesSince(gid, "2000-01-01 00:00:00");
		api.checkVersion("1.0", "en_US");
		api.fetchVersionInfo("1.0", "en_US");
		api.fetchConfig("1.0", "en_US");
		api.fetchResources("1.0", "en_US");
		api.fetchTranslations("1.0", "en_US");
		api.fetchStrings("1.0", "en_US");
		api.submitActivityResult(gid, id, new JSONObject().put("message", "Done").put("broadcast", "facebook"));
		api.uploadImage(gid, gpx.getPath());
		api.fetchFile(fit.getPath());

		// Expected reply types, in call order. leaveActivity's 20003 comes after
		// submitActivityData's 20004 because replies follow the call order, not numeric order.
		int[] types = {20001, 20002, 20004, 20003, 20005, 20006, 20007, 20008, 20009, 20010, 20013, 20011, 20012, 20014, 20015, 20016,
				20017, 20018, 20019, 20020, 20021, 20022, 20023, 20024, 20025, 20026, 20027, 20028, 20029, 20030, 20031, 20032, 20033,
				20034, 20035};
		List<Message> got = await(types.length);
		for (int i = 0; i < types.length; i++) {
			assertEquals("reply " + i, types[i], got.get(i).what);
			assertEquals("reply to " + types[i], 10001, got.get(i).arg1);
		}
		// each request ran after the one before it had been answered
		assertEquals("Nice pace", ((JSONArray) got.get(3).obj).getJSONObject(0).getString("content"));
		// Reply 11 answers leaveGroup and already shows the full name that saveGroupData stored in
		// the call just before it, which is reply 10.
		assertEquals("Bob Runner", ((JSONObject) got.get(11).obj).getJSONObject("goose").getString("fullname"));
	}

	@Test
	public void anActivityUploadedTwiceIsAConflict() throws Exception {
		signIn("cat@example.com", "password3");
		useStoredCookie();
		// Both uploads have the same start time. The first succeeds, and the second is answered
		// with type 20005 and arg1 10004.
		GlobalState.userInfo.submitData(run(today + " 06:30:00"));
		GlobalState.userInfo.submitData(run(today + " 06:30:00"));
		List<Message> got = await(2);
		assertEquals(10001, got.get(0).arg1);
		assertEquals(20005, got.get(1).what);
		assertEquals(10004, got.get(1).arg1);
	}

	@Test
	public void aReplyThatIsNotJsonIsReportedAsBroken() throws Exception {
		// The server returns an HTML page instead of JSON, and the reply's arg1 is 10003. No
		// sign-in is done in this test.
		server.setMaintenancePage("<html><body>Back soon</body></html>");
		GlobalState.userInfo.leaveGroup("1001");
		Message broken = await(1).get(0);
		assertEquals(20011, broken.what);
		assertEquals(10003, broken.arg1);
	}

	@Test
	public void anErrorIsReadFromTheClientThatMadeTheRequest() throws Exception {
		File avatar = folder.newFile("avatar.jpg");
		// There is no sign-in and no release is set. checkVersion therefore gets 404 and
		// uploadFile gets 401, each reported as arg1 10002 with the status in arg2.
		GlobalState.userInfo.checkVersion("1.0", "en_US");
		GlobalState.userInfo.uploadFile("1001", avatar.getPath());
		List<Message> got = await(2);
		assertEquals(10002, got.get(0).arg1);
		assertEquals(404, got.get(0).arg2);
		assertEquals(10002, got.get(1).arg1);
		assertEquals(401, got.get(1).arg2);
		// The last two analytics events each hold their own call's response body under the
		// detalMessage key, so the second failure does not overwrite the first.
		List<Map.Entry<String, Map<String, String>>> events = com.umeng.analytics.MobclickAgent.recentEvents();
		Map<String, String> firmware = events.get(events.size() - 2).getValue();
		assertEquals("{\"message\":\"no release known for goWatch820i\"}", firmware.get("detalMessage"));
		assertEquals("{\"message\":\"login required\"}", events.get(events.size() - 1).getValue().get("detalMessage"));
	}
}
