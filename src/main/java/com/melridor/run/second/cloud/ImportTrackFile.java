/*
 * Uploads the file named by the first queued request's filePath to the track import endpoint
 * through the plain client of a CloudConnection. The result is a Message with what 20034. arg1 is
 * 10001 on status 200 with no object attached, 10004 on status 409 with "CONFLICT" as the reported
 * text, 10002 with the status in arg2 on other statuses, and 10003 on an exception. The finally
 * block reports the event, notifies the first handler if present, and ends the connection.
 */
package com.melridor.run.second.cloud;

import android.os.Message;

class ImportTrackFile implements Runnable {

	final CloudConnection task;

	ImportTrackFile(final CloudConnection target) {
		task = target;
	}

	@Override
	public void run() {
		int httpStatusCode = -1;
		String readResponse = "";

		Message message = new Message();
		message.what = 20034;
		String logID = "Import_Track_File";
		try {
			CloudConnection.logMessage(logID + "Start", false);
			String stringURL = "v20150615/";
			// Without arguments, String.format returns the literal unchanged, so the full path is
			// v20150615/runApp/activity/import/track.
			stringURL += String.format("runApp/activity/import/track");
			task.plainClient.postFile(stringURL, task.queue.get(0).getString("filePath"));
			httpStatusCode = task.plainClient.getHttpStatusCode();
			CloudConnection.logMessage(logID + "Server Return Code : "
				+ String.valueOf(httpStatusCode), true);
			task.logDebug(
				String.format(
					"Runnable_Import_Track_File, %d",
					httpStatusCode));
			if (httpStatusCode == 200) {
				message.arg1 = 10001;
			} else if(httpStatusCode == 409){
				message.arg1 = 10004;
				readResponse = "CONFLICT";
			} else {
				message.arg1 = 10002;
				message.arg2 = task.plainClient.getHttpStatusCode();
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
