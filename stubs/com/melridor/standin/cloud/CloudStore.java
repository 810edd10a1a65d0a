// Stand-in for the vendor's cloud servers: what they keep, and the answers worked out from it.
package com.melridor.standin.cloud;

import com.melridor.standin.cloud.CloudServer.Refusal;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class CloudStore {

	static final String[] SPORTS = {"running", "cycling", "swimming", "triathlon", "hiking", "climbing", "others", "traffic"};

	/** gid -> {username, password, links: [{serviceProvider: {id}, serviceUID}]} */
	private final Map<Integer, JSONObject> accounts = new TreeMap<Integer, JSONObject>();
	private final Map<String, Integer> sessions = new HashMap<String, Integer>();
	/** gid -> the member profile (goose, runProfileSettings, runMemberProfile ...) */
	private final Map<Integer, JSONObject> profiles = new HashMap<Integer, JSONObject>();
	final Map<String, byte[]> resources = new HashMap<String, byte[]>();
	/** Latest firmware per product, and of the app under "app". */
	final Map<String, String> latest = new HashMap<String, String>();
	/** id -> activity as uploaded (stats, lapStatsData, sample or lapSample) with id, ownerGID, times, comments. */
	private final Map<Integer, JSONObject> activities = new TreeMap<Integer, JSONObject>();
	private final Map<Integer, JSONArray> deleted = new HashMap<Integer, JSONArray>();
	/** Imported track files by their SHA-256. */
	private final Map<String, byte[]> imports = new HashMap<String, byte[]>();
	/** Per gid: rows keyed by member and time or date. */
	final Map<Integer, Map<String, JSONObject>> devices = new HashMap<Integer, Map<String, JSONObject>>();
	final Map<Integer, Map<String, JSONObject>> steps = new HashMap<Integer, Map<String, JSONObject>>();
	final Map<Integer, Map<String, JSONObject>> stepGoals = new HashMap<Integer, Map<String, JSONObject>>();
	final Map<Integer, Map<String, JSONObject>> weights = new HashMap<Integer, Map<String, JSONObject>>();
	private int nextGid = 1001, nextActivity = 1, nextComment = 1;

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	static String resUrl(String domain, String path) {
		try {
			return "http://res." + domain + "/app/get/res/" + URLEncoder.encode(URLEncoder.encode(path, "UTF-8"), "UTF-8");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// accounts and sessions

	private Integer byName(String username) {
		for (Map.Entry<Integer, JSONObject> e : accounts.entrySet())
			if (e.getValue().optString("username").equalsIgnoreCase(username))
				return e.getKey();
		return null;
	}

	private int newAccount(String username, String password) throws JSONException {
		int gid = nextGid++;
		accounts.put(gid, new JSONObject().put("username", username).put("password", password).put("links", new JSONArray()));
		profiles.put(gid, new JSONObject().put("gid", gid)
				.put("goose", new JSONObject().put("username", username).put("fullname", ""))
				.put("runProfileSettings", new JSONObject().put("gid", gid).put("unit", "METRIC"))
				.put("runMemberProfile", new JSONObject().put("name", "")));
		return gid;
	}

	int register(String username, String password) throws JSONException {
		if (byName(username) != null)
			throw new Refusal(403, "account " + username + " is already registered");
		return newAccount(username, password);
	}

	void setValidated(String username, boolean validated) throws JSONException {
		accounts.get(byName(username)).put("validated", validated ? 1 : 0);
	}

	int login(String username, String password) {
		Integer gid = byName(username);
		if (gid == null || !password.equals(accounts.get(gid).optString("password")))
			throw new Refusal(403, "wrong username or password");
		return gid;
	}

	int socialLogin(JSONObject body) throws JSONException {
		String provider = body.optString("serviceProviderID"), uid = body.optString("serviceUID");
		if (provider.isEmpty() || uid.isEmpty() || body.optString("serviceAccessToken").isEmpty())
			throw new Refusal(403, "social network login needs serviceProviderID, serviceUID and serviceAccessToken");
		for (Map.Entry<Integer, JSONObject> e : accounts.entrySet()) {
			JSONArray links = e.getValue().getJSONArray("links");
			for (int i = 0; i < links.length(); i++)
				if (links.getJSONObject(i).getString("serviceUID").equals(uid)
						&& links.getJSONObject(i).getJSONObject("serviceProvider").getString("id").equals(provider))
					return e.getKey();
		}
		int gid = newAccount(uid + "@provider" + provider, null);
		accounts.get(gid).getJSONArray("links").put(new JSONObject()
				.put("serviceProvider", new JSONObject().put("id", provider)).put("serviceUID", uid));
		return gid;
	}

	String openSession(int gid) {
		String token = UUID.randomUUID().toString().replace("-", "");
		sessions.put(token, gid);
		return token;
	}

	int session(String token) {
		Integer gid = token == null ? null : sessions.get(token);
		if (gid == null)
			throw new Refusal(401, "login required");
		return gid;
	}

	/** The gid of a path when it is the session's own, else refused. */
	int own(int gid, String pathGid) {
		if (!String.valueOf(gid).equals(pathGid))
			throw new Refusal(403, "gid " + pathGid + " is not the signed-in account");
		return gid;
	}

	JSONObject account(int gid, String domain) throws JSONException {
		return new JSONObject().put("gid", gid).put("goose", profiles.get(gid).getJSONObject("goose"))
				.put("showPhotoUrl", photoUrl(gid, domain)).put("validated", accounts.get(gid).optInt("validated", 1));
	}

	JSONArray links(int gid) throws JSONException {
		return accounts.get(gid).getJSONArray("links");
	}

	private String photoUrl(int gid, String domain) {
		return resources.containsKey("profiles/" + gid + "/photo.thumb.jpg") ? resUrl(domain, "profiles/" + gid + "/photo.thumb.jpg") : "";
	}

	// profile, avatar and resources

	JSONObject profile(int gid) {
		return profiles.get(gid);
	}

	JSONObject updateProfile(int gid, JSONObject body) throws JSONException {
		body.remove("gid");
		merge(profiles.get(gid), body);
		return profiles.get(gid);
	}

	private static void merge(JSONObject into, JSONObject from) throws JSONException {
		for (String key : keys(from)) {
			Object old = into.opt(key), value = from.get(key);
			if (old instanceof JSONObject && value instanceof JSONObject)
				merge((JSONObject) old, (JSONObject) value);
			else
				into.put(key, value);
		}
	}

	private static List<String> keys(JSONObject o) {
		List<String> keys = new ArrayList<String>();
		for (java.util.Iterator<String> it = o.keys(); it.hasNext();)
			keys.add(it.next());
		return keys;
	}

	JSONObject uploadAvatar(int gid, byte[] image, String domain) throws JSONException {
		resources.put("profiles/" + gid + "/photo.thumb.jpg", image);
		return new JSONObject().put("showPhotoUrl", photoUrl(gid, domain));
	}

	byte[] resource(String path) {
		byte[] data = resources.get(path);
		if (data == null)
			throw new Refusal(404, "no resource " + path);
		return data;
	}

	// versions

	/** Compares the numbers in two versions, part by part ("1.10" is newer than "1.9"). */
	static int compareVersions(String a, String b) {
		String[] x = a.replaceAll("^\\D+", "").split("\\D+"), y = b.replaceAll("^\\D+", "").split("\\D+");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			long p = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0, q = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0;
			if (p != q)
				return p < q ? -1 : 1;
		}
		return 0;
	}

	private String latestOf(String product) {
		String version = latest.get(product);
		if (version == null)
			throw new Refusal(404, "no release known for " + product);
		return version;
	}

	JSONObject firmware(String product, String version, String domain) throws JSONException {
		String newest = latestOf(product);
		boolean update = compareVersions(version, newest) < 0;
		String file = "firmware/" + product + "/" + newest;
		return new JSONObject().put("number", newest).put("url", update ? resUrl(domain, file) : "")
				.put("changeLog", update ? resUrl(domain, file + "/changeLog.html") : "");
	}

	JSONObject appVersion(String versionCode, String domain) throws JSONException {
		String newest = latestOf("app");
		JSONObject reply = new JSONObject().put("number", newest);
		return compareVersions(versionCode, newest) < 0 ? reply.put("url", resUrl(domain, "apps/" + newest + "/MelriDor_Run.apk")) : reply;
	}

	// activities

	JSONObject activity(String id) {
		JSONObject a = activities.get(Integer.valueOf(id));
		if (a == null)
			throw new Refusal(404, "no activity " + id);
		return a;
	}

	private JSONObject owned(int gid, JSONObject a) {
		if (a.optInt("ownerGID") != gid)
			throw new Refusal(403, "activity " + a.optInt("id") + " belongs to another account");
		return a;
	}

	JSONObject createActivity(int gid, JSONObject a, String domain) throws JSONException {
		// the cloud answers a start time in local time with its zone (yyyy-MM-dd HH:mm:ssZ), as the app reads it
		String start = a.optString("startTime");
		try {
			if (start.length() == 19)
				a.put("startTime", start + new SimpleDateFormat("Z").format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(start)));
		} catch (ParseException e) {
		}
		for (JSONObject old : activities.values())
			if (old.optInt("ownerGID") == gid && old.optInt("typeID") == a.optInt("typeID")
					&& old.optString("startTime").equals(a.optString("startTime")))
				throw new Refusal(409, "activity " + old.optInt("id") + " was already uploaded");
		int id = nextActivity++;
		String view = "http://run." + domain + "/activity/view/" + id;
		if (a.optJSONObject("stats") == null)
			a.put("stats", new JSONObject());
		a.getJSONObject("stats").put("id", id);
		a.put("id", id).put("ownerGID", gid).put("postTime", now()).put("updateTime", now())
				.put("visibility", a.optInt("visibility")).put("actionUrl", view).put("mapViewUrl", view)
				.put("comments", new JSONArray());
		activities.put(id, a);
		return new JSONObject().put("id", id);
	}

	JSONArray deleteActivity(int gid, JSONObject a) throws JSONException {
		activities.remove(owned(gid, a).getInt("id"));
		return deletedOf(gid).put(a.getInt("id"));
	}

	JSONArray deletedOf(int gid) {
		if (!deleted.containsKey(gid))
			deleted.put(gid, new JSONArray());
		return deleted.get(gid);
	}

	JSONObject summary(JSONObject a) throws JSONException {
		JSONObject s = new JSONObject(a.toString());
		for (String key : new String[] {"sample", "lapSample", "comments", "posts", "broadcast"})
			s.remove(key);
		if (!s.has("images"))
			s.put("images", new JSONArray());
		return s;
	}

	JSONObject samples(JSONObject a) throws JSONException {
		JSONArray sample = a.optJSONArray("sample"), laps = a.optJSONArray("lapSample");
		if (sample == null) {
			sample = new JSONArray();
			for (int i = 0; laps != null && i < laps.length(); i++)
				for (int j = 0; j < laps.getJSONArray(i).length(); j++)
					sample.put(laps.getJSONArray(i).get(j));
		}
		if (laps == null) {
			Map<Integer, JSONArray> byLap = new TreeMap<Integer, JSONArray>();
			for (int i = 0; i < sample.length(); i++) {
				int lap = sample.getJSONObject(i).optInt("lap");
				if (!byLap.containsKey(lap))
					byLap.put(lap, new JSONArray());
				byLap.get(lap).put(sample.get(i));
			}
			laps = new JSONArray(byLap.values());
		}
		JSONArray lapBounds = new JSONArray();
		for (int i = 0; i < laps.length(); i++)
			lapBounds.put(bounds(laps.getJSONArray(i)));
		return new JSONObject().put("id", a.getInt("id")).put("elevationCompleted", true).put("sample", sample)
				.put("boundingInfo", bounds(sample)).put("lapSample", laps).put("lapBoundingInfo", lapBounds);
	}

	/** {center: {x, y}}: the middle of the points' longitudes (x) and latitudes (y). */
	private static JSONObject bounds(JSONArray points) throws JSONException {
		double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
		for (int i = 0; i < points.length(); i++) {
			JSONObject p = points.getJSONObject(i);
			minX = Math.min(minX, p.optDouble("x", 0));
			maxX = Math.max(maxX, p.optDouble("x", 0));
			minY = Math.min(minY, p.optDouble("y", 0));
			maxY = Math.max(maxY, p.optDouble("y", 0));
		}
		return new JSONObject().put("center", points.length() == 0 ? new JSONObject().put("x", 0).put("y", 0)
				: new JSONObject().put("x", (minX + maxX) / 2).put("y", (minY + maxY) / 2));
	}

	JSONObject comment(int gid, JSONObject a, String content) throws JSONException {
		JSONObject c = new JSONObject().put("id", nextComment++).put("refID", a.getInt("id"))
				.put("posterProfile", new JSONObject().put("gid", gid).put("goose", profiles.get(gid).getJSONObject("goose")))
				.put("content", content).put("postTime", now());
		a.getJSONArray("comments").put(c);
		a.put("updateTime", now());
		return c;
	}

	JSONObject post(int gid, JSONObject a, JSONObject body) throws JSONException {
		JSONObject p = new JSONObject().put("id", owned(gid, a).getInt("id")).put("message", body.optString("message"))
				.put("broadcast", body.optString("broadcast")).put("postTime", now());
		if (!a.has("posts"))
			a.put("posts", new JSONArray());
		a.getJSONArray("posts").put(p);
		return p;
	}

	JSONArray broadcast(int gid, JSONArray ids, boolean email, String facebook) throws JSONException {
		for (int i = 0; i < ids.length(); i++)
			owned(gid, activity(ids.getString(i))).put("broadcast", new JSONObject().put("email", email).put("facebook", facebook));
		return ids;
	}

	/** The account's activities whose start date lies from..to (inclusive), oldest first. */
	List<JSONObject> activitiesOf(int gid, String from, String to) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject a : activities.values()) {
			String day = a.optString("startTime");
			day = day.length() < 10 ? day : day.substring(0, 10);
			if (a.optInt("ownerGID") == gid && day.compareTo(from) >= 0 && day.compareTo(to) <= 0)
				list.add(a);
		}
		list.sort((x, y) -> x.optString("startTime").compareTo(y.optString("startTime")));
		return list;
	}

	/** The newest activities first from offset on, at most size; only those updated since a time when it is given. */
	JSONObject list(int gid, String since, int offset, int size, String domain) throws JSONException {
		List<JSONObject> all = activitiesOf(gid, "", "9");
		JSONArray page = new JSONArray();
		for (int i = all.size() - 1 - offset; i >= 0 && page.length() < size; i--) {
			JSONObject a = all.get(i);
			if (a.optString("updateTime").compareTo(since) < 0)
				continue;
			JSONObject owner = profiles.get(gid);
			JSONObject item = new JSONObject().put("ownerProfile", new JSONObject().put("gid", gid)
					.put("photoUrl", photoUrl(gid, domain))
					.put("goose", owner.getJSONObject("goose")));
			for (String key : new String[] {"id", "title", "timezone", "startTime", "updateTime", "staticMapUrl",
					"visibility", "typeID", "actionUrl", "sourceName", "stats"})
				item.put(key, a.opt(key));
			page.put(item);
		}
		return new JSONObject().put("lastUpdateTime", now()).put("list", page);
	}

	static String sport(int typeID) {
		switch (typeID) {
		case 1: case 5: case 6: case 9: return "running";
		case 2: case 11: return "cycling";
		case 3: return "swimming";
		case 4: return "triathlon";
		case 7: return "climbing";
		case 8: return "hiking";
		case 32: return "traffic";
		default: return "others";
		}
	}

	/** Per sport: number of activities, distance and calories summed over the activities. */
	JSONObject totals(List<JSONObject> list) throws JSONException {
		JSONObject report = new JSONObject();
		for (String sport : SPORTS)
			report.put(sport, new JSONObject().put("totalActivities", 0).put("totalDistance", 0.0).put("totalCalories", 0));
		for (JSONObject a : list) {
			JSONObject t = report.getJSONObject(sport(a.optInt("typeID"))), stats = a.getJSONObject("stats");
			t.put("totalActivities", t.getInt("totalActivities") + 1)
					.put("totalDistance", t.getDouble("totalDistance") + stats.optDouble("distance", 0))
					.put("totalCalories", t.getInt("totalCalories") + stats.optInt("calories"));
		}
		return report;
	}

	/** One row per date with activities from..to, then the "total" row of the whole period. */
	JSONArray report(int gid, String from, String to) throws JSONException {
		Map<String, List<JSONObject>> byDate = new LinkedHashMap<String, List<JSONObject>>();
		List<JSONObject> all = activitiesOf(gid, from, to);
		for (JSONObject a : all) {
			String day = a.optString("startTime").substring(0, 10);
			if (!byDate.containsKey(day))
				byDate.put(day, new ArrayList<JSONObject>());
			byDate.get(day).add(a);
		}
		JSONArray rows = new JSONArray();
		for (Map.Entry<String, List<JSONObject>> e : byDate.entrySet())
			rows.put(new JSONObject().put("item", e.getKey()).put("report", totals(e.getValue())));
		return rows.put(new JSONObject().put("item", "total").put("report", totals(all)));
	}

	JSONObject importTrack(int gid, byte[] file, boolean fit, String domain) throws Exception {
		String sum = String.format("%064x", new java.math.BigInteger(1, MessageDigest.getInstance("SHA-256").digest(file)));
		if (imports.containsKey(sum))
			throw new Refusal(409, "this track was already imported");
		JSONObject a = null;
		try {
			a = fit ? TrackFiles.fromFit(file) : TrackFiles.fromGpx(file);
		} catch (Exception e) {
			if (!fit)
				throw new Refusal(400, "not a GPX track: " + e);
		}
		JSONObject reply = a == null ? new JSONObject() : createActivity(gid, a, domain);
		imports.put(sum, file);
		return reply;
	}

	// devices, steps, step goals, weight and mood

	private static Map<String, JSONObject> rows(Map<Integer, Map<String, JSONObject>> table, int gid) {
		if (!table.containsKey(gid))
			table.put(gid, new TreeMap<String, JSONObject>());
		return table.get(gid);
	}

	/** The rows whose field lies from..to (compared as text: dates and "yyyy-MM-dd HH:mm:ss" times). */
	List<JSONObject> between(Map<Integer, Map<String, JSONObject>> table, int gid, String field, String from, String to) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject row : rows(table, gid).values())
			if (row.optString(field).compareTo(from) >= 0 && row.optString(field).compareTo(to) <= 0)
				list.add(row);
		return list;
	}

	JSONObject returnData(List<JSONObject> list) throws JSONException {
		return new JSONObject().put("returnData", new JSONArray(list));
	}

	JSONObject putDevices(int gid, JSONArray input) throws JSONException {
		for (int i = 0; i < input.length(); i++) {
			JSONObject d = new JSONObject(input.getJSONObject(i).toString()).put("gid", String.valueOf(gid));
			rows(devices, gid).put(d.optString("productLine") + " " + d.optString("macAddress"), d);
		}
		return devicesOf(gid);
	}

	JSONObject devicesOf(int gid) throws JSONException {
		return returnData(new ArrayList<JSONObject>(rows(devices, gid).values()));
	}

	JSONObject deleteDevices(int gid, JSONArray input) throws JSONException {
		for (int i = 0; i < input.length(); i++) {
			JSONObject d = input.getJSONObject(i);
			rows(devices, gid).values().removeIf(old -> old.optString("productLine").equals(d.optString("productLine"))
					&& (!d.has("macAddress") || old.optString("macAddress").equals(d.optString("macAddress"))));
		}
		return devicesOf(gid);
	}

	JSONObject putSteps(int gid, JSONArray input) throws JSONException {
		List<JSONObject> stored = new ArrayList<JSONObject>();
		for (int i = 0; i < input.length(); i++) {
			JSONObject member = input.getJSONObject(i);
			JSONArray data = member.getJSONArray("data");
			for (int j = 0; j < data.length(); j++) {
				JSONObject d = data.getJSONObject(j), row = new JSONObject().put("gid", String.valueOf(gid))
						.put("memberID", member.optString("memberID")).put("sourceName", member.optString("sourceName"));
				for (String key : new String[] {"steps", "calories", "distance", "timestamp"})
					row.put(key, d.optString(key));
				rows(steps, gid).put(row.getString("memberID") + " " + row.getString("timestamp"), row);
				stored.add(row);
			}
		}
		return returnData(stored);
	}

	JSONObject putStepGoals(int gid, JSONArray input) throws JSONException {
		List<JSONObject> stored = new ArrayList<JSONObject>();
		for (int i = 0; i < input.length(); i++) {
			JSONObject g = input.getJSONObject(i), row = new JSONObject().put("gid", String.valueOf(gid))
					.put("memberID", g.optString("memberID")).put("date", g.getString("date")).put("steps", g.optString("steps"));
			rows(stepGoals, gid).put(row.getString("memberID") + " " + row.getString("date"), row);
			stored.add(row);
		}
		return returnData(stored);
	}

	JSONObject putWeights(int gid, JSONArray input) throws JSONException {
		List<JSONObject> stored = new ArrayList<JSONObject>();
		for (int i = 0; i < input.length(); i++) {
			JSONObject w = input.getJSONObject(i), row = new JSONObject().put("memberID", w.optString("memberID"))
					.put("timestamp", w.getString("timestamp")).put("weight", w.optString("weight"))
					.put("comment", w.optString("comment")).put("inputsource", w.optString("inputSource"))
					.put("mood", w.optString("mood")).put("timezone", w.optString("timezone"));
			rows(weights, gid).put(row.getString("memberID") + " " + row.getString("timestamp"), row);
			stored.add(row);
		}
		return returnData(stored);
	}
}
