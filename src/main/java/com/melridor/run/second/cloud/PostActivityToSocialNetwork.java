/*
 * Posts an activity to a social network: the first queued request supplies the gid, the activityID
 * and a jobj body, which the plain client of a CloudConnection sends as JSON. The reply becomes a
 * Message with what 20033. arg1 is 10001 with the parsed JSON body on status 200, and 10002 on
 * other statuses, with the status in arg2 and the raw body string in obj. An exception gives
 * 10003. The finally block reports the event, notifies the first handler if any, and ends the
 * connection.
 */
package com.melridor.run.second.cloud;

import android.os.Message;

import org.json.JSONObject;

class PostActivityToSocialNetwork implements Runnable {

	final CloudConnection task;

	PostActivityToSocialNetwork(final CloudConnection target) {
		task = target;
	}

	@Override
	public void run() {
		int httpStatusCode = -1;
		String readResponse = "";

		Message message = new Message();
		message.what = 20033;
		String logID = "Post_Activity_to_Social_Network";
		try {
			CloudConnection.logMessage(logID + "Start", false);
			String stringURL = "v20150615/";
			// With gid "abc" and activityID 7 the path is
			// v20150615/runApp/activity/abc/postActivityTo/7. A non-integer activityID makes
			// getInt throw and leads to 10003.
			stringURL += String.format("runApp/activity/%s/postActivityTo/%d",
				task.queue.get(0).getString("gid"),
				task.queue.get(0).getInt("activityID"));
			task.plainClient.postJSON(stringURL, task.queue.get(0).get("jobj"));
			httpStatusCode = task.plainClient.getHttpStatusCode();
			CloudConnection.logMessage(logID + "Server Return Code : "
				+ String.valueOf(httpStatusCode), true);
			task.logDebug(
				String.format(
					"Runnable_Post_Activity_to_Social_Network, %d",
					httpStatusCode));
			if (httpStatusCode == 200) {
				JSONObject jObj = new JSONObject(task.plainClient.getBody());
				message.arg1 = 10001;
				message.obj = jObj;
			} else {
				String errString = task.plainClient.getBody();
				message.arg1 = 10002;
				message.arg2 = task.plainClient.getHttpStatusCode();
				// Unlike the firmware checks, the error reply's body text goes to the handler in
				// obj.
				message.obj = errString;
				readResponse = CloudConnection.readResponse(task.plainClient);
			}
		} catch (Exception e) {
			CloudConnection.logMessage(logID + "Exception : " + e.toString(),
				true);
			message.arg1 = 10003;
			// failures are reported without a status code
			httpStatusCode = -1;
			readResponse = e.toString();
		} finally {
			task.reportEvent(logID, httpStatusCode, readResponse);
			if (task.handlers.size() != 0) {
				if (task.handlers.get(0) != null) {
					task.handlers.get(0).sendMessage(message);
				}
			}
			task.onConnectionEnd();
		}
	}
}
