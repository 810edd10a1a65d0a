// Stand-in for the vendor's cloud servers (the accounts, run, wsfms and res hosts), run on this machine.
package com.melridor.standin.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Answers the app's hosts by their Host header: accounts and wsfms over https (port 443), run and res
 * over http (port 80), on the address that the hosts file (-Djdk.net.hosts.file) gives the app's hosts.
 * The TLS key is read from standin.p12 beside that hosts file (password "standin").
 */
public class CloudServer {

	static final String PASSWORD = "standin";

	final CloudStore store = new CloudStore();
	private HttpServer http;
	private HttpsServer https;
	private String maintenancePage;

	/** Arguments: product=latestVersion (goWatch820i ... goWatch790, app), res=folder of resource files. */
	public static void main(String[] args) throws Exception {
		CloudServer server = new CloudServer();
		for (String arg : args) {
			int eq = arg.indexOf('=');
			if (arg.startsWith("res="))
				server.addResources(new File(arg.substring(eq + 1)));
			else
				server.setLatestVersion(arg.substring(0, eq), arg.substring(eq + 1));
		}
		server.start();
		System.out.println("Stand-in cloud on " + InetAddress.getByName("run.appvendor.example").getHostAddress()
				+ " (http 80, https 443)");
	}

	public void start() throws Exception {
		InetAddress address = InetAddress.getByName("run.appvendor.example");
		KeyStore keys = KeyStore.getInstance("PKCS12");
		File hosts = new File(System.getProperty("jdk.net.hosts.file"));
		try (InputStream in = new FileInputStream(new File(hosts.getAbsoluteFile().getParentFile(), "standin.p12"))) {
			keys.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, PASSWORD.toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		http = HttpServer.create(new InetSocketAddress(address, 80), 50);
		https = HttpsServer.create(new InetSocketAddress(address, 443), 50);
		https.setHttpsConfigurator(new HttpsConfigurator(tls));
		http.createContext("/", e -> handle(e, false));
		https.createContext("/", e -> handle(e, true));
		http.start();
		https.start();
	}

	public void stop() {
		http.stop(0);
		https.stop(0);
	}

	/** The newest firmware of a product (goWatch820i, goWatchXPRO, goWatch110i, goWatch110iPlus, careWatch, goWatch790) or of the app ("app", a version code). */
	public synchronized void setLatestVersion(String product, String version) {
		store.latest.put(product, version);
	}

	/** Whether an account has confirmed its e-mail address (new accounts have). */
	public synchronized void setValidated(String username, boolean validated) throws Exception {
		store.setValidated(username, validated);
	}

	/** A file of the res host, under its path (e.g. goliferesources/epos/GOLiFEEPO.epo). */
	public synchronized void putResource(String path, byte[] data) {
		store.resources.put(path, data);
	}

	/** While set, the run host answers every request with this page (status 200), as a captive portal would. */
	public synchronized void setMaintenancePage(String html) {
		maintenancePage = html;
	}

	private void addResources(File dir) throws IOException {
		Path root = dir.toPath();
		try (Stream<Path> files = Files.walk(root)) {
			for (Path p : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator)
				putResource(root.relativize(p).toString().replace(File.separatorChar, '/'), Files.readAllBytes(p));
		}
	}

	/** One request: the host's first label, its domain, the path with each segment decoded, query and body. */
	static final class Req {
		final HttpExchange ex;
		final String method, host, domain, path;
		final Map<String, String> query = new HashMap<String, String>();
		final byte[] body;

		Req(HttpExchange ex) throws IOException {
			this.ex = ex;
			method = ex.getRequestMethod();
			String h = ex.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
			host = h.substring(0, h.indexOf('.'));
			domain = h.substring(h.indexOf('.') + 1);
			StringBuilder p = new StringBuilder();
			for (String s : ex.getRequestURI().getRawPath().substring(1).split("/", -1))
				p.append(p.length() == 0 ? "" : "/").append(decode(s));
			path = p.toString();
			String q = ex.getRequestURI().getRawQuery();
			for (String pair : q == null ? new String[0] : q.split("&"))
				query.put(decode(pair.replaceAll("=.*", "")), decode(pair.replaceAll("^[^=]*=?", "")));
			try (InputStream in = ex.getRequestBody()) {
				body = in.readAllBytes();
			}
		}

		String text() {
			return new String(body, StandardCharsets.UTF_8);
		}

		JSONObject json() throws Exception {
			return new JSONObject(text());
		}

		/** The file of a multipart/form-data upload (its first part). */
		byte[] file() {
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
			String s = new String(body, StandardCharsets.ISO_8859_1);
			int start = s.indexOf("\r\n\r\n", s.indexOf(boundary)) + 4;
			return Arrays.copyOfRange(body, start, s.indexOf("\r\n" + boundary, start));
		}

		/** The session token of the Cookie header, which the app sends back as the login gave it. */
		String session() {
			String cookie = ex.getRequestHeaders().getFirst("Cookie");
			for (String part : cookie == null ? new String[0] : cookie.split(";")) {
				String[] kv = part.trim().split("=", 2);
				if (kv.length == 2 && kv[0].equals("session"))
					return kv[1];
			}
			return null;
		}
	}

	static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	/** A refused request: its status and message. */
	static final class Refusal extends RuntimeException {
		final int status;

		Refusal(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	private synchronized void handle(HttpExchange ex, boolean secure) throws IOException {
		int status = 200;
		Object answer;
		try {
			Req r = new Req(ex);
			if (secure != (r.host.equals("accounts") || r.host.equals("wsfms")))
				throw new Refusal(421, r.host + " is not served over " + (secure ? "https" : "http"));
			answer = answer(r);
		} catch (Refusal e) {
			status = e.status;
			answer = "{\"message\":" + JSONObject.quote(e.getMessage()) + "}";
		} catch (Exception e) {
			status = 400;
			answer = "{\"message\":" + JSONObject.quote(e.toString()) + "}";
		}
		byte[] out = answer instanceof byte[] ? (byte[]) answer : answer.toString().getBytes(StandardCharsets.UTF_8);
		if (!ex.getResponseHeaders().containsKey("Content-Type"))
			ex.getResponseHeaders().set("Content-Type", answer instanceof byte[] ? "application/octet-stream" : "application/json; charset=utf-8");
		ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	private static String[] at(Req r, String pattern) {
		Matcher m = Pattern.compile(pattern.replace("*", "([^/]+)")).matcher(r.method + " " + r.path);
		if (!m.matches())
			return null;
		String[] groups = new String[m.groupCount()];
		for (int i = 0; i < groups.length; i++)
			groups[i] = m.group(i + 1);
		return groups;
	}

	private static String html(Req r, String page) {
		r.ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		return page;
	}

	private Object answer(Req r) throws Exception {
		String[] v;
		if (r.host.equals("res")) {
			if ((v = at(r, "GET app/get/res/(.+)")) != null)
				return store.resource(decode(v[0]));
		} else if (r.host.equals("wsfms")) {
			if ((v = at(r, "GET app/checkMelriDorRunAppVersion")) != null)
				return store.appVersion(r.query.get("version"), r.domain);
			if ((v = at(r, "GET */version")) != null)
				return store.firmware(v[0], r.query.get("version"), r.domain);
		} else if (r.host.equals("accounts")) {
			if ((v = at(r, "POST v20160311/aaa/login")) != null) {
				JSONObject body = r.json();
				return login(r, store.login(body.getString("username"), body.getString("password")));
			}
			if ((v = at(r, "POST v20160311/aaa/register")) != null) {
				JSONObject body = r.json();
				return store.account(store.register(body.getString("username"), body.getString("password")), r.domain);
			}
			if ((v = at(r, "POST v20151123/aaa/loginViaSocialNetwork")) != null)
				return login(r, store.socialLogin(r.json()));
			if ((v = at(r, "GET forget")) != null)
				return html(r, "<html><body><form method=\"post\">E-mail <input name=\"username\"></form></body></html>");
			if ((v = at(r, "POST v20141216/profile/uploadAvatar")) != null)
				return store.uploadAvatar(store.session(r.session()), r.file(), r.domain);
		} else if (r.host.equals("run")) {
			if (maintenancePage != null)
				return html(r, maintenancePage);
			return run(r, store.session(r.session()));
		}
		throw new Refusal(404, "no " + r.method + " " + r.path + " on " + r.host);
	}

	private Object login(Req r, int gid) throws Exception {
		r.ex.getResponseHeaders().add("Set-Cookie", "session=" + store.openSession(gid) + "; Path=/; HttpOnly");
		return store.account(gid, r.domain);
	}

	private Object run(Req r, int gid) throws Exception {
		String[] v;
		CloudStore s = store;
		if ((v = at(r, "GET v20161123/runApp/activity/*/summary")) != null)
			return s.summary(s.activity(v[0]));
		if ((v = at(r, "GET v20160825/runApp/activity/*/gpsDataSample")) != null)
			return s.samples(s.activity(v[0]));
		if ((v = at(r, "GET v20141216/runApp/activity/*/comments")) != null)
			return s.activity(v[0]).getJSONArray("comments");
		if ((v = at(r, "POST v20141216/runApp/activity/*/comment")) != null)
			return s.comment(gid, s.activity(v[0]), r.json().getString("content"));
		if ((v = at(r, "POST v20161123/runApp/activity")) != null)
			return s.createActivity(gid, r.json(), r.domain);
		if ((v = at(r, "DELETE v20141216/runApp/activity/*")) != null)
			return s.deleteActivity(gid, s.activity(v[0]));
		if ((v = at(r, "GET v20161123/runApp/profile/*/activity/summary/lastUpdateTime/*")) != null)
			return s.list(s.own(gid, v[0]), v[1], 0, Integer.MAX_VALUE, r.domain);
		if ((v = at(r, "GET v20161123/runApp/profile/*/activity/summary/*/*")) != null)
			return s.list(s.own(gid, v[0]), "", Integer.parseInt(v[1]), Integer.parseInt(v[2]), r.domain);
		if ((v = at(r, "GET v20141216/runApp/profile/*/activity/report")) != null)
			return s.totals(s.activitiesOf(s.own(gid, v[0]), "", "9"));
		if ((v = at(r, "GET v20150615/runApp/profile/*/activity/report/*/*/*")) != null)
			return s.report(s.own(gid, v[0]), v[1], v[2]);
		if ((v = at(r, "GET v20141216/runApp/profile/*/goal")) != null)
			return new JSONArray(s.between(s.stepGoals, s.own(gid, v[0]), "date", "", "9"));
		if ((v = at(r, "GET v20141216/runApp/activity/deletedList/*")) != null)
			return s.deletedOf(s.own(gid, v[0]));
		if ((v = at(r, "POST v20141216/runApp/activity/*/broadcast")) != null)
			return s.broadcast(s.own(gid, v[0]), new JSONArray(r.text()), !"off".equals(r.query.get("email")),
					r.query.containsKey("facebook") ? r.query.get("facebook") : "on");
		if ((v = at(r, "GET v20141216/runApp/profile/*")) != null)
			return s.profile(s.own(gid, v[0]));
		if ((v = at(r, "PUT v20141216/runApp/profile/*")) != null)
			return s.updateProfile(s.own(gid, v[0]), r.json());
		if ((v = at(r, "GET v20141216/runApp/profile/*/accounts")) != null)
			return s.links(s.own(gid, v[0]));
		if ((v = at(r, "GET v20141216/runApp/buyGoWatch820i")) != null)
			return new JSONObject().put("checkoutUrl", "https://shop." + r.domain + "/checkout/goWatch820i");
		if ((v = at(r, "POST v20140704/fit/*/members/devices")) != null)
			return s.putDevices(s.own(gid, v[0]), r.json().getJSONArray("inputData"));
		if ((v = at(r, "GET v20140704/fit/*/members/devices")) != null)
			return s.devicesOf(s.own(gid, v[0]));
		if ((v = at(r, "POST v20140704/fit/*/members/deleteDevices")) != null)
			return s.deleteDevices(s.own(gid, v[0]), r.json().getJSONArray("inputData"));
		if ((v = at(r, "POST v20150615/fit/*/care/activity")) != null)
			return s.putSteps(s.own(gid, v[0]), r.json().getJSONArray("inputData"));
		if ((v = at(r, "GET v20140613/fit/*/care/activity/*/*")) != null)
			return s.returnData(s.between(s.steps, s.own(gid, v[0]), "timestamp", v[1], v[2]));
		if ((v = at(r, "PUT v20140704/fit/*/care/activity/stepGoals")) != null)
			return s.putStepGoals(s.own(gid, v[0]), r.json().getJSONArray("inputData"));
		if ((v = at(r, "GET v20140704/fit/*/care/activity/stepGoals/*/*")) != null)
			return s.returnData(s.between(s.stepGoals, s.own(gid, v[0]), "date", v[1].substring(0, 10), v[2]));
		if ((v = at(r, "POST v20140704/fit/*/weightData")) != null)
			return s.putWeights(s.own(gid, v[0]), r.json().getJSONArray("inputData"));
		if ((v = at(r, "GET v20140704/fit/*/weightData/*/*")) != null)
			return s.returnData(s.between(s.weights, s.own(gid, v[0]), "timestamp", v[1], v[2]));
		if ((v = at(r, "POST v20150615/runApp/activity/*/postActivityTo/*")) != null)
			return s.post(s.own(gid, v[0]), s.activity(v[1]), r.json());
		if ((v = at(r, "POST v20150615/runApp/activity/import/track")) != null)
			return s.importTrack(gid, r.file(), false, r.domain);
		if ((v = at(r, "POST v20160825/runApp/activity/import/track/GoWatch790")) != null)
			return s.importTrack(gid, r.file(), true, r.domain);
		if ((v = at(r, "GET activity/view/(?:analytics/)?*")) != null)
			return html(r, "<html><body><h1>" + s.activity(v[0]).optString("title") + "</h1><pre>"
					+ s.activity(v[0]).getJSONObject("stats").toString(2) + "</pre></body></html>");
		throw new Refusal(404, "no " + r.method + " " + r.path);
	}
}
