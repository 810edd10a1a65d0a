/*
 * Runs queued JSON requests one at a time, each on a new background thread at minimum priority.
 * enqueue appends a request and its Handler to two lists that move in step, then calls
 * dispatchNext. dispatchNext reads the type of the request at the head and starts the Runnable
 * built for that type. The running flag stops any further dispatch until onConnectionEnd drops the
 * head entries and starts the next request. The constructor sets up two REST clients, each
 * carrying a User-Agent built from package and device details. The remaining package-level helpers
 * send an analytics event, log an HTTP status and turn a client's response into a string.
 */
package com.melridor.run.second.cloud;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.os.Handler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

import tw.com.velrenia.net.AnyRestClient;
import tw.com.velrenia.net.AnyRestClientWithoutSSL;

import com.talribex.config.EnvironmentConfig;
import com.melridor.run.second.R;
import com.melridor.run.second.util.GlobalState;
import com.melridor.run.second.util.RunUtils;

public class CloudConnection {
	private static final String tag = "MelriDor_Cloud_RUN_Connection";
	/**
	 * The field is static, so one value is shared by every instance. Each new CloudConnection
	 * resets it to false, which overrides an earlier setDebugMode(true).
	 */
	private static boolean debugMode;
	
	private final String versionPath20140613 = "v20140613/";
	private final String versionPath20140704 = "v20140704/";
	private final String versionPath20141216 = "v20141216/";
	private final String versionPath20150615 = "v20150615/";
	private final String versionPath20151231 = "v20151231/";
	private final String versionPath20160825 = "v20160825/";
	private final String versionPath20161123 = "v20161123/";
	
	/**
	 * client is set up with EnvironmentConfig.getWsfmsUrl and plainClient with
	 * EnvironmentConfig.getRunHttpUrl. Only plainClient is given the Cookie header in setCookie.
	 */
	AnyRestClient client;
	AnyRestClientWithoutSSL plainClient;
	String cookie, userAgent;
	
	Context context = null;
	/**
	 * queue and handlers are kept in step: index i of each belongs to the same request. Index 0 is
	 * the request now being dispatched.
	 */
	ArrayList<JSONObject> queue = new ArrayList<JSONObject>();
	ArrayList<Handler> handlers = new ArrayList<Handler>();
	/**
	 * While this is true, dispatchNext returns at once. Only onConnectionEnd sets it back to
	 * false.
	 */
	private boolean running = false;
	
	public CloudConnection(Context context) {
		
		this.context = context;
		debugMode = false;
		
		userAgent = "";
		// If building the User-Agent fails, the header is sent with the empty string set just
		// above.
		try {
			userAgent = buildUserAgent(context, "MelriDor RUN");
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		
		// Both clients are built in one try. If any step throws, the steps after it are skipped.
		// For example, a failure in plainClient.initialize leaves client null.
		try {
			plainClient = new AnyRestClientWithoutSSL(context);
			plainClient.initialize(EnvironmentConfig.getRunHttpUrl(context));
			plainClient.SetTimeout(120);
			plainClient.addHeader("User-Agent", userAgent);
			
			client = new AnyRestClient(context);
			client.initialize(EnvironmentConfig.getWsfmsUrl(context));
			client.SetTimeout(120);
			client.addHeader("User-Agent", userAgent);
			
		} catch (Exception e) {
			logMessage(e.toString(), true);
		}
	}
	
	private static String buildUserAgent(Context context, String model)
            throws NameNotFoundException
    {
    	// Stays empty if the package lookup throws NameNotFoundException, since that exception is
    	// caught below and the empty string is returned.
    	String userAgent = "";
        try
        {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(
                context.getPackageName(), 0);
            int str_len = 0, _index = 0;
            int versionCode = info.versionCode;
            String versionName = info.versionName;
            str_len = versionName.length();
            for(_index=0; _index <str_len; _index++)
            {
            	if(versionName.substring(_index, _index+1).equalsIgnoreCase(".") == true){
            		break;
            	}
            }
            // This produces, for example, "GOLIFERUN MelriDor RUN <package> <device model> <app
            // name> r12 V1.2.3 (23; en_US)".
            userAgent = "GOLIFERUN " + model + " "
                + context.getApplicationContext().getPackageName() + " " + Build.MODEL + " " + context.getResources().getString(R.string.run_app_name) + " r" + versionCode + " V" + versionName
                + " (" + Build.VERSION.SDK_INT + "; " + Locale.getDefault().toString() + ")";
        }
        catch (NameNotFoundException e)
        {
        }
        return userAgent;
    }
	
	/**
	 * The value is stored in GlobalState.accountToken and in the cookie field. It becomes a header
	 * on plainClient only, and the null check covers a constructor that failed before plainClient
	 * was created.
	 */
	public void setCookie (String value) {
		GlobalState.accountToken = value;
		
		cookie = value;
		if (plainClient != null) {
			plainClient.addHeader("Cookie", value);
		}
	}
	
	public void setDebugMode (boolean enabled) {
		debugMode = enabled;
	}
	
	static void logMessage(String message, boolean isError) {
	}
	
	 /**
	  * These run as field initializers, before the constructor body, so each task gets this before
	  * context and the clients are assigned. Each Runnable is made once and reused by every thread
	  * started for its type.
	  */
	 private Runnable taskForType20001 = new ActivitySummaryTask(this);
	 private Runnable taskForType20002 = new GetGpsSampleTask(this);
	 private Runnable taskForType20003 = new GetActivityCommentsTask(this);
	 private Runnable taskForType20004 = new PostActivityCommentsTask(this);
	 private Runnable taskForType20005 = new CreateActivityTask(this);
	 private Runnable taskForType20006 = new ListActivitySummariesTask(this);
	 private Runnable taskForType20007 = new GetPersonalActivityStatisticsTask(this);
	 private Runnable taskForType20008 = new GetGoalsTask(this);
	 private Runnable taskForType20009 = new GetDeletedActivityIdsTask(this);
	 private Runnable taskForType20010 = new BroadcastActivitiesTask(this);
	 private Runnable taskForType20011 = new ProfileFetchTask(this);
	 private Runnable taskForType20012 = new AvatarUploadTask(this);
	 private Runnable taskForType20013 = new ProfileUpdateTask(this);
	 private Runnable taskForType20014 = new FamilyDeviceTask(this);
	 private Runnable taskForType20015 = new GetFamilyDevicesTask(this);
	 private Runnable taskForType20016 = new DeleteFamilyDevicesTask(this);
	 private Runnable taskForType20017 = new GetPurchaseUrlTask(this);
	 private Runnable taskForType20018 = new ListAccountsTask(this);
	 private Runnable taskForType20019 = new PostFitnessDataTask(this);
	 private Runnable taskForType20020 = new GetPersonalStatisticsTask(this);
	 private Runnable taskForType20021 = new GetActivityDataRunnable(this);
	 private Runnable taskForType20022 = new CreateOrUpdateActivityMetadataRunnable(this);
	 private Runnable taskForType20023 = new GetWeightDataRunnable(this);
	 private Runnable taskForType20024 = new GetStepGoalsRunnable(this);
	 private Runnable taskForType20025 = new SendWeightDataRunnable(this);
	 private Runnable taskForType20026 = new ListActivitySummariesRunnable(this);
	 private Runnable taskForType20027 = new Check820iFirmwareTask(this);
	 private Runnable taskForType20028 = new CheckXProFirmwareTask(this);
	 private Runnable taskForType20029 = new Check110iFirmwareTask(this);
	 private Runnable taskForType20030 = new GoWatch110iPlusFirmwareCheck(this);
	 private Runnable taskForType20031 = new CareWatchFirmwareCheck(this);
	 private Runnable taskForType20032 = new GoWatch790FirmwareCheck(this);
	 private Runnable taskForType20033 = new PostActivityToSocialNetwork(this);
	 private Runnable taskForType20034 = new ImportTrackFile(this);
	 private Runnable taskForType20035 = new ImportFitFileTask(this);
	
	/**
	 * The request and its Handler are appended together, which keeps the two lists in step.
	 * Requests are then served in the order they were enqueued.
	 */
	public void enqueue (JSONObject request, Handler handler) {
		queue.add(request);
		handlers.add(handler);
		dispatchNext();
	}
	
	private void dispatchNext() {
		if (running) {
			return;
		}
		running = true;
		
		try {
			// The head is only read here, not removed. onConnectionEnd removes it, so it stays at
			// index 0 while its task runs.
			int type = queue.get(0).getInt("type");
			
			Thread thread = null;
			// Type N maps to taskForTypeN, and a new Thread is made for each dispatch. A type with
			// no case starts no thread and leaves running set to true.
			switch (type) {
			
			case 20001:
				thread = new Thread(taskForType20001);
				break;
			case 20002:
				thread = new Thread(taskForType20002);
				break;
			case 20003:
				thread = new Thread(taskForType20003);
				break;
			case 20004:
				thread = new Thread(taskForType20004);
				break;
			case 20005:
				thread = new Thread(taskForType20005);
				break;
			case 20006:
				thread = new Thread(taskForType20006);
				break;
			case 20007:
				thread = new Thread(taskForType20007);
				break;
			case 20008:
				thread = new Thread(taskForType20008);
				break;
			case 20009:
				thread = new Thread(taskForType20009);
				break;
			case 20010:
				thread = new Thread(taskForType20010);
				break;
			case 20011:
				thread = new Thread(taskForType20011);
				break;
			case 20012:
				thread = new Thread(taskForType20012);
				break;
			case 20013:
				thread = new Thread(taskForType20013);
				break;
			case 20014:
				thread = new Thread(taskForType20014);
				break;
			case 20015:
				thread = new Thread(taskForType20015);
				break;
			case 20016:
				thread = new Thread(taskForType20016);
				break;
			case 20017:
				thread = new Thread(taskForType20017);
				break;
			case 20018:
				thread = new Thread(taskForType20018);
				break;
			case 20019:
				thread = new Thread(taskForType20019);
				break;
			case 20020:
				thread = new Thread(taskForType20020);
				break;
			case 20021:
				thread = new Thread(taskForType20021);
				break;
			case 20022:
				thread = new Thread(taskForType20022);
				break;
			case 20023:
				thread = new Thread(taskForType20023);
				break;
			case 20024:
				thread = new Thread(taskForType20024);
				break;
			case 20025:
				thread = new Thread(taskForType20025);
				break;
			case 20026:
				thread = new Thread(taskForType20026);
				break;
			case 20027:
				thread = new Thread(taskForType20027);
				break;
			case 20028:
				thread = new Thread(taskForType20028);
				break;
			case 20029:
				thread = new Thread(taskForType20029);
				break;
			case 20030:
				thread = new Thread(taskForType20030);
				break;
			case 20031:
				thread = new Thread(taskForType20031);
				break;
			case 20032:
				thread = new Thread(taskForType20032);
				break;
			case 20033:
				thread = new Thread(taskForType20033);
				break;
			case 20034:
				thread = new Thread(taskForType20034);
				break;
			case 20035:
				thread = new Thread(taskForType20035);
				break;
				
			}
			
			// set thread priority to minimum
			if (thread != null) {
				thread.setPriority(Thread.MIN_PRIORITY);
				thread.start();
			}
		} catch (Exception e) {
			CloudConnection.logMessage(e.toString(), true);
		}
	}
	
	/**
	 * Ends the current request: it removes index 0 from both lists, clears running and starts the
	 * next request if one is waiting. The size checks keep a call on empty lists from throwing.
	 */
	final void onConnectionEnd() {
		logMessage("ConnectionEnd()", false);
		if (queue.size() != 0)
		queue.remove(0);
		
		if (handlers.size() != 0)
			handlers.remove(0);
		
		running = false;
		if (queue.size() != 0) {
			dispatchNext();
		}
	}
	
	/**
	 * Sends an event to the Umeng analytics agent. The status code is sent as a string, and
	 * detalMessage is added only when it is non-empty. For example, ("e", 500, "") sends
	 * {"httpStatusCode":"500"}.
	 */
	final void reportEvent(String eventName, int HttpStatusCode, String detalMessage) {
		HashMap<String, String> tmpMap = new HashMap<String, String>();
		tmpMap.put("httpStatusCode", String.valueOf(HttpStatusCode));
		if (detalMessage != null && detalMessage.length() > 0) {
			tmpMap.put("detalMessage", detalMessage);
		}
		com.umeng.analytics.MobclickAgent.onEvent(context, eventName, tmpMap);
	}
	
	/**
	 * Does nothing when context is null. Otherwise it passes the message to
	 * RunUtils.logHttpStatus.
	 */
	void logDebug(String message) {
		if (context != null) {
			RunUtils.logHttpStatus(context, message);
		}
	}
	
	/**
	 * For a 301 or 302, this returns the redirect target instead of the body. Otherwise it returns
	 * the body. If reading throws an IOException, the exception text is appended to whatever
	 * content already holds.
	 */
	static String readResponse(AnyRestClientWithoutSSL pC) {
		String content = "";
		try {
			if(pC.getHttpStatusCode()==301 || pC.getHttpStatusCode()==302 ){ // handle re-direction
				Map<String, List<String>> headers = pC.getHeaderFields();
				List<String> getLocation = null;
				// Looks up the header name without regard to case and skips null keys, so
				// "location" and "LOCATION" match as well.
				for(String key : headers.keySet()){
					if(key !=null && key.compareToIgnoreCase("Location")==0 ){
						getLocation = headers.get(key);
						break;
					}
				}
				// The last value is used: a Location list of [a, b] gives "redirection occur, b".
				// With no Location header, content stays "".
				if(getLocation !=null )
					content = "redirection occur, " + getLocation.get(getLocation.size()-1);
			} else
				content = pC.getBody();
		} catch (IOException e) {
			content = content + "Exception : " + e.toString();
		}
		CloudConnection.logMessage(content, false);
		return content;
	}
	
	/**
	 * Works like the overload above, but RunUtils.getRedirectLocation finds the redirect target
	 * for this client type.
	 */
	static String readResponse(AnyRestClient c) {
		String content = "";
		try {
			if (c.getHttpStatusCode() == 301 || c.getHttpStatusCode() == 302)
				content = "redirection occur, " + RunUtils.getRedirectLocation(c);
			else
				content = c.getBody();
		} catch (IOException e) {
			// Here the exception text replaces content rather than being appended to it.
			content = "Exception : " + e.toString();
		}
		CloudConnection.logMessage(content, false);
		return content;
	}
}
