/*
 * Asks the cloud for the GoWatch 790 firmware version, using the version and lang values of the
 * first queued request on the client shared by a CloudConnection. It reports through a Message
 * with what 20032. arg1 is 10001 with the parsed JSON on status 200, 10002 with the status in arg2
 * on other statuses, and 10003 on an exception. The finally block reports the event, sends the
 * message to the first handler when present, and ends the connection.
 */
package com.melridor.run.second.cloud;

import android.os.Message;

import org.json.JSONObject;

class GoWatch790FirmwareCheck implements Runnable {

	final CloudConnection task;

	GoWatch790FirmwareCheck(final CloudConnection target) {
		task = target;
	}

	@Override
	public void run() {
		int httpStatusCode = -1;
		String readResponse = "";

		Message message = new Message();
		message.what = 20032;
		String logID = "Check_GoWatch_790_firmware_version";
		try {
			CloudConnection.logMessage(logID + "Start", false);
			// With version "1.5" and lang "en" the path is goWatch790/version?version=1.5&lang=en.
			// A missing version or lang key throws and gives 10003.
			String stringURL = String
				.format(
					"%s/version?version=%s&lang=%s",
					"goWatch790",
					task.queue.get(0).getString("version"),
					task.queue.get(0).getString("lang"));

			task.client.get(stringURL);

			httpStatusCode = task.client.getHttpStatusCode();
			CloudConnection.logMessage(logID + "Server Return Code : "
				+ String.valueOf(httpStatusCode), true);
			task.logDebug(
				String.format(
					"Runnable_Check_GoWatch_790_firmware_version, %d",
					httpStatusCode));
			if (httpStatusCode == 200) {
				JSONObject jObj = new JSONObject(task.client.getBody());
				message.arg1 = 10001;
				message.obj = jObj;
			} else {
				message.arg1 = 10002;
				message.arg2 = task.client.getHttpStatusCode();
				readResponse = CloudConnection.readResponse(task.client);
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
