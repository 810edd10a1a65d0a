package com.melridor.run.second.ui;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowLooper;

/** An account on the stand-in cloud, filled through the cloud's own endpoints as a watch sync or another phone would. */
final class CloudSeed {
	final String gid;
	final String cookie;

	private CloudSeed(String gid, String cookie) {
		this.gid = gid;
		this.cookie = cookie;
	}

	/** Registers and signs in; the phone keeps the account as a login leaves it (prefs CurrentAccount). */
	static CloudSeed signedIn(Context context, String username, String password) throws Exception {
		JSONObject account = new JSONObject().put("username", username).put("password", password);
		// The register answer is not read, but call still fails the test unless it answers 200.
		call("POST", "https://accounts.appvendor.example/v20160311/aaa/register", null, account);
		HttpURLConnection login = call("POST", "https://accounts.appvendor.example/v20160311/aaa/login", null, account);
		// Keeps only the name=value pair before the first ';'. For example, "SID=ab; Path=/"
		// becomes "SID=ab", which is what the Cookie request header takes.
		String cookie = login.getHeaderField("Set-Cookie").split(";")[0];
		CloudSeed seed = new CloudSeed(new JSONObject(read(login)).getString("gid"), cookie);
		// commit writes before it returns, so the app finds the account as soon as it looks.
		context.getSharedPreferences("CurrentAccount", 0).edit().putBoolean("isMelriDorAccount", true)
				.putString("gid", seed.gid).putString("username", username).putString("password", password)
				.putString("AuthToken", cookie).commit();
		return seed;
	}

	/** An activity as a watch sync uploads it (20005); returns its cloud id. */
	int activity(int typeId, String title, String startTime, double distance, int duration) throws Exception {
		return activity(typeId, title, startTime, "GoWatchXPRO", new JSONObject().put("distance", distance)
				.put("duration", duration).put("calories", 100));
	}

	int activity(int typeId, String title, String startTime, String sourceName, JSONObject stats) throws Exception {
		// The offset is the local zone's on that start date, daylight time included. "2026-01-05
		// 08:00:00" becomes "2026-01-05 08:00:00+0800" where the zone is eight hours ahead.
		String zone = new SimpleDateFormat("Z").format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(startTime));
		JSONObject body = new JSONObject().put("typeID", typeId).put("title", title).put("startTime", startTime + zone)
				.put("sourceName", sourceName).put("stats", stats);
		return new JSONObject(read(run("POST", "v20161123/runApp/activity", body))).getInt("id");
	}

	void deleteActivity(int id) throws Exception {
		read(run("DELETE", "v20141216/runApp/activity/" + id, null));
	}

	/** An hourly step record as a step-counting watch uploads it (20019). */
	void steps(String timestamp, int steps) throws Exception {
		// Integer arithmetic: 1000 steps give 50 calories and a distance of 700.
		JSONObject data = new JSONObject().put("steps", steps).put("calories", steps / 20).put("distance", steps * 7 / 10)
				.put("timestamp", timestamp);
		run("POST", "v20150615/fit/" + gid + "/care/activity", inputData(new JSONObject().put("gid", gid)
				.put("memberID", 1).put("sourceName", "GoWatchXPRO").put("data", new JSONArray().put(data))));
	}

	/** A step goal from a date on (20022). */
	void stepGoal(String date, int steps) throws Exception {
		run("PUT", "v20140704/fit/" + gid + "/care/activity/stepGoals", inputData(new JSONObject().put("gid", gid)
				.put("memberID", "1").put("date", date).put("steps", steps)));
	}

	/** A weight (and mood) record (20025). */
	void weight(String timestamp, float weight, String mood, String comment) throws Exception {
		run("POST", "v20140704/fit/" + gid + "/weightData", inputData(new JSONObject().put("memberID", "1")
				.put("timestamp", timestamp).put("weight", String.valueOf(weight)).put("mood", mood).put("comment", comment)));
	}

	/** A watch's record as its pairing uploads it (20014). */
	void device(String productLine, String macAddress) throws Exception {
		run("POST", "v20140704/fit/" + gid + "/members/devices", inputData(new JSONObject().put("gid", gid).put("memberID", "1")
				.put("productLine", productLine).put("uuid", "").put("macAddress", macAddress).put("details", new JSONObject())
				.put("lastSyncTime", "2026-01-01 00:00:00")));
	}

	/** What the cloud keeps between two times or dates, as the app fetches it. */
	JSONArray get(String path) throws Exception {
		return new JSONObject(read(run("GET", path, null))).getJSONArray("returnData");
	}

	/** An answer of the run host that isn't a returnData list. */
	JSONObject object(String path) throws Exception {
		return new JSONObject(read(run("GET", path, null)));
	}

	/** Idles the main looper, where the cloud's answers arrive, until the condition holds or 60 s have passed. */
	static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		// Returns without failing when 60 s (1200 × 50 ms) pass, so the caller has to check the
		// condition itself.
		for (int i = 0; i < 1200 && !condition.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
	}

	/** Local time as the cloud writes it, days and seconds from the start of today (or of this month). */
	static String time(boolean month, int days, int seconds) {
		Calendar c = Calendar.getInstance();
		if (month)
			c.set(Calendar.DAY_OF_MONTH, 1);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, seconds);
		c.add(Calendar.DATE, days);
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(c.getTime());
	}

	private static JSONObject inputData(JSONObject row) throws Exception {
		// The fit endpoints take rows wrapped as {"inputData":[row]}.
		return new JSONObject().put("inputData", new JSONArray().put(row));
	}

	private HttpURLConnection run(String method, String path, JSONObject body) throws Exception {
		return call(method, "http://run.appvendor.example/" + path, cookie, body);
	}

	/** A request to the stand-in cloud as another phone of the account makes it; it must succeed. */
	static HttpURLConnection call(String method, String url, String cookie, Object body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestMethod(method);
		if (cookie != null)
			c.setRequestProperty("Cookie", cookie);
		if (body != null) {
			c.setDoOutput(true);
			c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		// getResponseCode sends the request; the URL names the call that failed.
		assertEquals(url, 200, c.getResponseCode());
		return c;
	}

	static String read(HttpURLConnection c) throws Exception {
		// The stream is closed once read, and the answer is decoded as UTF-8.
		try (InputStream in = c.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toString("UTF-8");
		}
	}
}
