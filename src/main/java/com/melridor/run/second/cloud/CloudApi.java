/*
 * Turns each server call into a small JSON request, with one public method for each type number
 * from 20001 to 20035. Every method follows the same three steps: make a new JSONObject, put the
 * fixed type and the call's arguments under set keys, then queue it together with the Handler held
 * by this instance. The methods return nothing and come back as soon as the request is queued. No
 * exception reaches the caller: each is caught and passed to logError, except in the 20021 to
 * 20025 methods, which print the stack trace.
 */
package com.melridor.run.second.cloud;

import android.os.Handler;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

import com.melridor.run.second.util.GlobalState;
import com.melridor.run.second.util.RunUtils;

/**
 * Builds JSON requests and hands each one, with this instance's Handler, to
 * GlobalState.sessionInfo. The numeric "type" in each request picks the task that
 * CloudConnection.dispatchNext runs, so a type here must match a case there.
 */
public class CloudApi {
	private final String tag = "MelriDor_Cloud_RUN_API";
	private boolean enabled;
	/**
	 * Every request from this instance is queued with this same Handler. CloudConnection.enqueue
	 * keeps it in a list that runs in step with its request queue.
	 */
	private Handler handler;
	
	/**
	 * The Handler is fixed for the life of the object, so requests that must be paired with a
	 * different Handler need their own CloudApi instance.
	 */
	public CloudApi(Handler handler) {
		this.handler = handler;
		enabled = false;
	}
	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	private void logError(String message, boolean isMajor) {
	}
	
	
	/////////////////////////////////////
	// type: 20001
	/////////////////////////////////////
	public void requestActivity (int activityID) {
		// The try covers the puts and the enqueue call alike. If GlobalState.sessionInfo is null,
		// the NullPointerException is caught below and the request is simply not queued.
		try {
			JSONObject jObject = new JSONObject();
			jObject.put("type", 20001);
			jObject.put("activityID", activityID);
			
			GlobalState.sessionInfo.enqueue(jObject, handler);
		} catch (Exception e) {
			logError(e.toString(), true);
		}
	}
	
	/////////////////////////////////////
	// type: 20002
	/////////////////////////////////////	
	public void joinActivity (int activityID) {
		try {
			JSONObject jObject = new JSONObject();
			jObject.put("type", 20002);
			jObject.put("activityID", activityID);
			
			GlobalState.sessionInfo.enqueue(jObject, handler);
		} catch (Exception e) {
			logError(e.toString(), true);
		}
	}
	
	/////////////////////////////////////
	// type: 20003
	/////////////////////////////////////	
	public void leaveActivity (int activityID) {
		try {
			JSONObject jObject = new JSONObject();
			jObject.put("type", 20003);
			jObject.put("activityID", activityID);
			
			GlobalState.sessionInfo.enqueue(jObject, handler);
		} catch (Exception e) {
			logError(e.toString(), true);
		}
	}

	/////////////////////////////////////
	// type: 20004
	/////////////////////////////////////	
	public void submitActivityData (int activityID, JSONObject body) {
		try {
			JSONObject jObject = new JSONObject();
			jObject.put("type", 20004);
			jObject.put("activityID", activityID);
			// The caller's object is nested whole under "jobj". With org.json, putting a null
			// value removes the key, so a null body yields a request that has only type and
			// activityID.
			jObject.put("jobj", body);
			
			GlobalState.sessionInfo.enqueue(jObject, handler);
		} catch (Exception e) {
			logError(e.toString(), true);
		}
	}
	
	/////////////////////////////////////
	// type: 20005
	/////////////////////////////////////	
	public void submitData (JSONObject body) {
		try {
			JSONObject jObject = new JSONObject();
			jObject.put("type", 20005);
			// Unlike 20004, no activityID goes with the body, so the request holds only type and
			// "jobj".
			jObject.put("jobj", body);
			
			GlobalState.sessionInfo.enqueue(jObject, handler);
		} catch (Exception e) {
			logError(e.toString(), true);
		}
	}
	
	/////////////////////////////////////
	// type: 20006
	/////////////////////////////////////	
	public void fetchRecordPage (String gid, int offset ,int size) {
		try {
			JSONObject jObject = new JSONObject();
			jObject.put("type", 20006);
			jObject.put("gid", gid);
			jObject.put("offset", offset);
			jObject.put("size", size);
			
			GlobalState.sessionInfo.enqueue(jObject, handler);
		} catch (Exception e) {
			logError(e.toString(), true);
		}
	}
	
	/////////////////////////////////////
	// type: 20007
	/////////////////////////////////////
	
	public void fetchGroup (String gid) {
		try {
			JSONObject jObject = new JSONObject();
			jObject.put("type", 20007);
			// A null gid removes the "gid" key rather than storing a JSON null, so the request
			// holds only the type.
			jObject.put("gid", gid);
			
			GlobalState.sessionInfo.enqueue(jObject, handler);
		} catch (Exception e) {
			logError(e.toString(), true);
		}
	}
	
	/////////////////////////////////////
	// type: 20008
	/////////////////////////////////////	
	public void loadGroupDetail (String gid) {
		try {
			JSONObject jObject = new JSONObject();
			jObject.put("type", 20008);
			jObject.put("gid", gid);
			
			GlobalState.sessionInfo.enqueue(jObject, handler);
		} catch (Exception e) {
			logError(e.toString(), true);
		}
	}
	
	/////////////////////////////////////
	// type: 20009
	/////////////////////////////////////	
	public void loadGroupSettings (String gid) {
		try {
			JSONObject jObject = new JSONObject();
			jObject.put("type", 20009);
			jObject.put("gid", gid);
			
			GlobalState.sessionInfo.enqueue(jObject, handler);
		} catch (Exception e) {
			logError(e.toString(), true);
		}
	}
	
	/////////////////////////////////////
	// type: 20010
	/////////////////////////////////////	
	public void shareWithGroup (String gid,JSONArray jarray, boolean isMail, boolean isFacebook, boolean isFacebookForce) {
		try {
			JSONObject jObject = new JSONObject();
			jObject.put("type", 20010);
			jObject.put("gid", gid);
			// The array is nested as is, and the three flags travel as JSON booleans. 20020, by
			// contrast, sends its flag as the string "1" or "0".
			jObject.put("jarray", jarray);
			jObject.put("isMail", isMail);
			jObject.put("isFacebook", isFacebook);
			jObject.put("isFacebookForce", isFacebookForce);
			
			GlobalState.sessionInfo.enqueue(jObject, handler);
		} catch (Exception e) {
			logError(e.toString(), true);
		}
	}
	
	/////////////////////////////////////
	// type: 20011
	/////////////////////////////////////	
	public void leaveGroup (String gid) {
		try {
			JSONObject jObject = new JSONObject();
			jObject.put("type", 20011);
			jObject.put("gid", gid);
			
			GlobalState.sessionInfo.enqueue(jObject, handler);
		} catch (Exception e) {
			logError(e.toString(), true);
		}
	}
	
	/////////////////////////////////////
	// type: 20012
	/////////////////////////////////////	
	public void uploadFile (String gid, String filePath) {
		try {
			JSONObject jObject = new JSONObject();
			jObject.put("type", 20012);
			jObject.put("gid", gid);
			// Only the path string is queued. The file itself is not opened or read in this
			// method.
			jObject.put("filePath", filePath);
			
			GlobalState.sessionInfo.enqueue(jObject, handler);
		} catch (Exception e) {
			logError(e.toString(), true);
		}
	}
	
	/////////////////////////////////////
	// type: 20013
	/////////////////////////////////////	
	public void saveGroupData (String gid, JSONObject body) {
		try {
			JSONObject jObject = new JSONObject();
			jObject.put("type", 20013);
			jObject.put("gid", gid);
			jObject.put("jobj", body);
			
			GlobalState.sessionInfo.enqueue(jObject, handler);
		} catch (Exception e) {
			logError(e.toString(), true);
		}
	}
	
	/////////////////////////////////////
	// type: 20014
	/////////////////////////////////////	
	public void updateGroupData (String gid, JSONObject body) {
		try {
			JSONObject jObject = new JSONObject();
			jObject.put("type", 20014);
			jObject.put("gid", gid);
			jObject.put("jobj", body);
			
			GlobalState.sessionInfo.enqueue(jObject, handler);
		} catch (Exception e) {
			logError(e.toString(), true);
		}
	}
	
	/////////////////////////////////////
	// type: 20015
	/////////////////////////////////////	
	public void deleteGroupItem (String gid) {
		try {
			JSONObject jObject = new JSONObject();
			jObject.put("type", 20015);
			jObject.put("gid", gid);
			
			GlobalState.sessionInfo.enqueue(jObject, handler);
		} catch (Exception e) {
			logError(e.toString(), true);
		}
	}

	
	/////////////////////////////////////
	// type: 20016
	/////////////////////////////////////	
	public void saveGroupSettings (String gid, JSONObject body) {
		try {
			JSONObject jObject = new JSONObject();
			jObject.put("type", 20016);
			jObject.put("gid", gid);
			jObject.put("jobj", body);
			
			GlobalState.sessionInfo.enqueue(jObject, handler);
		} catch (Exception e) {
			logError(e.toString(), true);
		}
	}
	
	
	/////////////////////////////////////
	// type: 20017
	/////////////////////////////////////	
	public void fetchAll () {
		try {
			JSONObject jObject = new JSONObject();
			// This request carries the type alone, with no other keys.
			jObject.put("type", 20017);
	
			GlobalState.sessionInfo.enqueue(jObject, handler);
		} catch (Exception e) {
			logError(e.toString(), true);
		}
	}
	
	/////////////////////////////////////
	// type: 20018
	/////////////////////////////////////	
	public void fetchItem (String itemID) {
		try {
			JSONObject jObject = new JSONObject();
			jObject.put("type", 20018);
			// The itemID argument is sent under the key "gid", the same key the group methods use.
			jObject.put("gid", itemID);
	
			GlobalState.sessionInfo.enqueue(jObject, handler);
		} catch (Exception e) {
			logError(e.toString(), true);
		}
	}
	
	/////////////////////////////////////
	// type: 20019
	/////////////////////////////////////	
	public void updateItem (String itemID,JSONObject body) {
		try {
			JSONObject jObject = new JSONObject();
			jObject.put("type", 20019);
			// As in 20018, the item id goes under "gid", and the body is nested under "jobj".
			jObject.put("gid", itemID);
			jObject.put("jobj", body);
			
			GlobalState.sessionInfo.enqueue(jObject, handler);
		} catch (Exception e) {
			logError(e.toString(), true);
		}
	}
	
	/////////////////////////////////////
	// type: 20020
	/////////////////////////////////////
	public void fetchMergedRecords (String gid, Date startTime, Date endTime, boolean isMerge) {
		try {
			JSONObject jObject = new JSONObject();
			jObject.put("type", 20020);
			jObject.put("gid", gid);
			// Both dates go through RunUtils.formatDate with no time suffix added, unlike the
			// 20021, 20023 and 20024 requests.
			jObject.put("startTime",RunUtils.formatDate(startTime));
			jObject.put("endTime",RunUtils.formatDate(endTime));
			// The flag becomes a string: true gives "1" and false gives "0".
			jObject.put("isMerge", isMerge==true?"1":"0");
			
			GlobalState.sessionInfo.enqueue(jObject, handler);
		} catch (Exception e) {
			logError(e.toString(), true);
		}
	}
	
	/////////////////////////////////////
	// type: 20021
	/////////////////////////////////////	
	public void fetchRecordsByDate (String gid, Date startTime, Date endTime) {
		try {
			JSONObject jObject = new JSONObject();
			jObject.put("type", 20021);
			jObject.put("gid", gid);
			// The fixed suffixes are added to whatever RunUtils.formatDate returns. The start gets
			// " 00:00:00" and the end gets " 23:59:59", so the end bound reaches the last second
			// of its time string.
			jObject.put("startTime", RunUtils.formatDate(startTime) + " 00:00:00");
			jObject.put("endTime", RunUtils.formatDate(endTime) + " 23:59:59");
			
			GlobalState.sessionInfo.enqueue(jObject, handler);
		} catch (Exception e) {
			// From 20021 through 20025, a failure prints the stack trace rather than going to
			// logError.
			e.printStackTrace();
		}
	}
	
	/////////////////////////////////////
	// type: 20022
	/////////////////////////////////////	
	public void submitInputData (String gid, JSONObject body) {
		try {
			JSONObject jObject = new JSONObject();
			jObject.put("type", 20022);
			jObject.put("gid", gid);
			// The body goes under "inputData", not "jobj", so code that reads this request must
			// look for that key.
			jObject.put("inputData", body);
			
			GlobalState.sessionInfo.enqueue(jObject, handler);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/////////////////////////////////////
	// type: 20023
	/////////////////////////////////////	
	public void fetchRecordsByDateRange (String phoneNum, Date startTime, Date endTime) {
		try {
			JSONObject jObject = new JSONObject();
			jObject.put("type", 20023);
			// The phoneNum argument is sent under "gid", and the range is widened with the same
			// start and end suffixes as in 20021.
			jObject.put("gid", phoneNum);
			jObject.put("startTime", RunUtils.formatDate(startTime) + " 00:00:00");
			jObject.put("endTime", RunUtils.formatDate(endTime) + " 23:59:59");
			
			GlobalState.sessionInfo.enqueue(jObject, handler);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/////////////////////////////////////
	// type: 20024
	/////////////////////////////////////	
	public void fetchSummaryByDate (String gid, Date startTime, Date endTime) {
		try {
			JSONObject jObject = new JSONObject();
			jObject.put("type", 20024);
			jObject.put("gid", gid);
			// The time window is built exactly as in 20021. Only the type differs.
			jObject.put("startTime", RunUtils.formatDate(startTime) + " 00:00:00");
			jObject.put("endTime", RunUtils.formatDate(endTime) + " 23:59:59");

			GlobalState.sessionInfo.enqueue(jObject, handler);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/////////////////////////////////////
	// type: 20025
	/////////////////////////////////////	
	public void submitWeightData (String gid, JSONObject body) {
		try {
			JSONObject jObject = new JSONObject();
			jObject.put("type", 20025);
			jObject.put("gid", gid);
			// The body goes under "weightData", another key of its own besides "jobj" and
			// "inputData".
			jObject.put("weightData", body);
			
			GlobalState.sessionInfo.enqueue(jObject, handler);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/////////////////////////////////////
	// type: 20026
	/////////////////////////////////////	
	public void fetchUpdatesSince (String gid, String lastUpdateTime) {
		try {
			JSONObject jObject = new JSONObject();
			jObject.put("type", 20026);
			jObject.put("gid", gid);
			// lastUpdateTime is passed on as the caller's string, with no date formatting.
			jObject.put("lastUpdateTime", lastUpdateTime);
			
			GlobalState.sessionInfo.enqueue(jObject, handler);
		} catch (Exception e) {
			logError(e.toString(), true);
		}
	}
	
	/////////////////////////////////////
	// type: 20027
	/////////////////////////////////////	
	public void checkVersion (String gid, String lastUpdateTime) {
		try {
			JSONObject jObject = new JSONObject();
			jObject.put("type", 20027);
			// The first argument is stored under "version" and the second under "lang", whatever
			// the parameters are named.
			jObject.put("version", gid);
			jObject.put("lang", lastUpdateTime);
			
			GlobalState.sessionInfo.enqueue(jObject, handler);
		} catch (Exception e) {
			logError(e.toString(), true);
		}
	}
	
	/////////////////////////////////////
	// type: 20028
	/////////////////////////////////////	
	public void fetchVersionInfo (String gid, String lastUpdateTime) {
		try {
			JSONObject jObject = new JSONObject();
			jObject.put("type", 20028);
			// Same key mapping as 20027: the first argument under "version", the second under
			// "lang".
			jObject.put("version", gid);
			jObject.put("lang", lastUpdateTime);
			
			GlobalState.sessionInfo.enqueue(jObject, handler);
		} catch (Exception e) {
			logError(e.toString(), true);
		}
	}
	
	/////////////////////////////////////
	// type: 20029
	/////////////////////////////////////	
	public void fetchConfig (String version, String lang) {
		try {
			JSONObject jObject = new JSONObject();
			jObject.put("type", 20029);
			// Types 20027 through 20032 all build the same two-key shape, {"version":...,
			// "lang":...}. Only the type number tells them apart.
			jObject.put("version", version);
			jObject.put("lang", lang);
			
			GlobalState.sessionInfo.enqueue(jObject, handler);
		} catch (Exception e) {
			logError(e.toString(), true);
		}
	}
	
	/////////////////////////////////////
	// type: 20030
	/////////////////////////////////////	
	public void fetchResources (String version, String lang) {
		try {
			JSONObject jObject = new JSONObject();
			jObject.put("type", 20030);
			jObject.put("version", version);
			jObject.put("lang", lang);
			
			GlobalState.sessionInfo.enqueue(jObject, handler);
		} catch (Exception e) {
			logError(e.toString(), true);
		}
	}
	
	/////////////////////////////////////
	// type: 20031
	/////////////////////////////////////	
	public void fetchTranslations (String version, String lang) {
		try {
			JSONObject jObject = new JSONObject();
			jObject.put("type", 20031);
			jObject.put("version", version);
			jObject.put("lang", lang);
			
			GlobalState.sessionInfo.enqueue(jObject, handler);
		} catch (Exception e) {
			logError(e.toString(), true);
		}
	}
	
	/////////////////////////////////////
	// type: 20032
	/////////////////////////////////////	
	public void fetchStrings (String version, String lang) {
		try {
			JSONObject jObject = new JSONObject();
			jObject.put("type", 20032);
			jObject.put("version", version);
			jObject.put("lang", lang);
			
			GlobalState.sessionInfo.enqueue(jObject, handler);
		} catch (Exception e) {
			logError(e.toString(), true);
		}
	}
	
	/////////////////////////////////////
	// type: 20033
	/////////////////////////////////////	
	public void submitActivityResult (String gid,int activityID, JSONObject body) {
		try {
			JSONObject jObject = new JSONObject();
			jObject.put("type", 20033);
			jObject.put("gid", gid);
			jObject.put("activityID", activityID);
			// This is the only request that carries gid, activityID and a nested "jobj" together.
			jObject.put("jobj", body);
			GlobalState.sessionInfo.enqueue(jObject, handler);
		} catch (Exception e) {
			logError(e.toString(), true);
		}
	}
	
	/////////////////////////////////////
	// type: 20034
	/////////////////////////////////////	
	public void uploadImage (String gid, String filePath) {
		try {
			JSONObject jObject = new JSONObject();
			jObject.put("type", 20034);
			jObject.put("gid", gid);
			// The shape matches 20012, a gid plus a "filePath" string. Only the type number
			// differs.
			jObject.put("filePath", filePath);
			GlobalState.sessionInfo.enqueue(jObject, handler);
		} catch (Exception e) {
			logError(e.toString(), true);
		}
	}
	
	/////////////////////////////////////
	// type: 20035
	/////////////////////////////////////	
	public void fetchFile (String filePath) {
		try {
			JSONObject jObject = new JSONObject();
			jObject.put("type", 20035);
			// Only a path is sent, with no gid, so this request is not tied to any group id.
			jObject.put("filePath", filePath);
			
			GlobalState.sessionInfo.enqueue(jObject, handler);
		} catch (Exception e) {
			logError(e.toString(), true);
		}
	}
}
