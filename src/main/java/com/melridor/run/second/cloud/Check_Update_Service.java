/*
 * Background service that asks the server whether a newer app build exists. Each start command
 * launches a new thread running CheckUpdateRunnable, which checks isNetworkAvailable and then
 * calls checkForUpdate. checkForUpdate sends the installed versionCode with a User-Agent from
 * buildUserAgent. It answers only through broadcasts: ACTION_UPDATE_NEED_UPDATE with a url extra
 * when the reply has one, then ACTION_UPDATE_COMPLETED on every path. onBind returns null, so the
 * service is used only through start commands.
 */
package com.melridor.run.second.cloud;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.IBinder;

import com.talribex.config.EnvironmentConfig;
import com.melridor.run.second.R;

import java.util.Locale;

import org.json.JSONObject;

import tw.com.velrenia.net.AnyRestClient;

public class Check_Update_Service extends Service {

	public static final String ACTION_UPDATE_COMPLETED = "_ACTION_UPDATE_COMPLETED";
	
	public static final String ACTION_UPDATE_NEED_UPDATE = "_ACTION_UPDATE_NEED_UPDATE";
	
	public static final String ACTION_UPDATE_CHECK_VERSION = "_ACTION_UPDATE_CHECK_VERSION";
	
	public static final String ACTION_UPDATE_NO_NEWVERSION = "_ACTION_UPDATE_NO_NEWVERSION";
	
	public static final String ACTION_TRY_TO_TIME_OUT = "_ACTION_TRY_TO_TIME_OUT";
	
	public static final String APK_FILE_NAME = "MelriDor_Run.apk";
	/**
	 * Replaced by a new client on every checkForUpdate call and not reused between checks.
	 */
	private AnyRestClient restClient;

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		// Every start command gets its own thread, so repeated starts run separate checks in
		// parallel, and the network call stays off the main thread.
		Thread t = new Thread(new CheckUpdateRunnable(this));
		t.start();
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	final boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// Gives true only when an active network exists, is connected and reports itself
		// available; no active network gives false.
		if (ni != null && ni.isConnected())
			return ni.isAvailable();
		return false;
	}

	/**
	 * Runs on the worker thread; every exception is caught and printed, and then reported as
	 * completion.
	 */
	final void checkForUpdate() {
		try {

			// Build userAgent
			String userAgent = buildUserAgent(this, "MelriDor RUN");

			// Setup request arguments to fetch a version string
			String urlBase = EnvironmentConfig.getDefaultUrl(this);

			// Prepare restClient
			restClient = new AnyRestClient(this);
			restClient.initialize(urlBase);
			restClient.SetTimeout(120);
			restClient.addHeader("User-Agent", userAgent);
			// Stays 0 when the package lookup fails, and 0 is then sent as the version.
			int appVersion = 0;
			try {
				PackageInfo info = getPackageManager().getPackageInfo(
					this.getPackageName(), 0);
				appVersion = info.versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			// Request the current version
			restClient.get(
				String.format("app/checkMelriDorRunAppVersion?version=%s&lang=zh_TW",
					appVersion));
			// A non-200 status sends completion alone, with no update broadcast.
			if (restClient.getHttpStatusCode() == 200) {
				JSONObject jObj = new JSONObject(restClient.getBody());

				// Read url. Completion is reported once, after the update broadcast if there is one.
				String url = jObj.optString("url", null);
				// optString returns the null fallback when the reply has no url key, so the update
				// broadcast is skipped and only completion follows.
				if (url != null) {
					Intent intentNeedToUpdate = new Intent(ACTION_UPDATE_NEED_UPDATE);
					intentNeedToUpdate.putExtra("url", url);
					sendBroadcast(intentNeedToUpdate);
				}

				sendBroadcast(new Intent(ACTION_UPDATE_COMPLETED));
			} else {
				sendBroadcast(new Intent(ACTION_UPDATE_COMPLETED));
			}
		} catch (Exception e) {
			// Any failure, including a body that is not valid JSON, ends in exactly one completion
			// broadcast.
			e.printStackTrace();
			sendBroadcast(new Intent(ACTION_UPDATE_COMPLETED));
		}
	}

	/**
	 * Assembles a one-line agent string from the package version data, device model, app name, SDK
	 * level and default locale. For role "MelriDor RUN", versionCode 12, versionName "1.2.0" and
	 * SDK 23 it gives "GOLIFERUN MelriDor RUN <package> <model> <app name> r12 V1.2.0 (23;
	 * <locale>)".
	 */
	private static String buildUserAgent(Context context, String role)
			throws PackageManager.NameNotFoundException {
		String userAgent = "";
		try {

			PackageInfo pInfo = context.getPackageManager().getPackageInfo(
				context.getPackageName(), 0);
			int versionCode = pInfo.versionCode;
			String versionName = pInfo.versionName;

			for (int i = 0, size = versionName.length(); i < size; i++) {
				String subStr = versionName.substring(i, i + 1);
				if (subStr.equalsIgnoreCase(".")) {
					break;
				}
			}
			String osVersion = String.valueOf(android.os.Build.VERSION.SDK_INT);
			String deviceInfo = android.os.Build.MODEL;
			String appVersionCode = versionCode + "";
			Locale loc = Locale.getDefault();
			String locString = loc.toString();
			String userAgentStr = "GOLIFERUN " + role + " "
				+ context.getApplicationContext().getPackageName() + " "
				+ deviceInfo + " "
				+ context.getResources().getString(R.string.app_name) + " r"
				+ appVersionCode + " V" + versionName + " (" + osVersion
				+ "; " + locString + ")";
			return userAgentStr;
		} catch (PackageManager.NameNotFoundException e) {
			// fall through and return the empty user agent
		}
		// Reached only when the package lookup throws; the caller then sends an empty User-Agent
		// header.
		return userAgent;
	}
}
