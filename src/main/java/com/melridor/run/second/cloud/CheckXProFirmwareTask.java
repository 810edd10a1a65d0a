/*
 * Runs the same version lookup for a third watch model. The "version" and "lang" fields of the
 * queued request at index 0 fill in the query, and the client's status code picks the branch. A
 * 200 response puts its parsed JSON object into message.obj, any other status puts the code into
 * arg2, and an exception sets arg1 to 10003. The finally block then reports, posts to the first
 * handler and ends the connection.
 */
package com.melridor.run.second.cloud;

import android.os.Handler;
import android.os.Message;

import org.json.JSONObject;

class CheckXProFirmwareTask implements
  Runnable
{
  final CloudConnection manager;

  CheckXProFirmwareTask(CloudConnection connection)
  {
    this.manager = connection;
  }

  @Override
  public void run()
  {
    Message message;
    int statusCode;
    String detail;
    message = new Message();
    message.what = 20028;
    statusCode = -1;
    detail = "";
    try {
        CloudConnection.logMessage("Check_" + "GoWatch_X_PRO" + "_firmware_version" + "Start", false);

      // Example: version "2.1" and lang "fr" give "goWatchXPRO/version?version=2.1&lang=fr".
      String url = String.format("%s/version?version=%s&lang=%s", "goWatchXPRO",((JSONObject)this.manager.queue.get(0)).getString("version"),((JSONObject)this.manager.queue.get(0)).getString("lang"));

      this.manager.client.get(url);
      statusCode = this.manager.client.getHttpStatusCode();
      CloudConnection.logMessage("Check_" + "GoWatch_X_PRO" + "_firmware_version" + "Server Return Code : " + String.valueOf(statusCode), true);
      this.manager.logDebug(String.format("Runnable_Check_GoWatch_X_PRO_firmware_version" + ", %d", new Object[] { Integer.valueOf(statusCode) }));

      if (statusCode == 200) {
        JSONObject json = null;
        // Parsing can throw, which moves a 200 response into the exception outcome.
        json = new JSONObject(this.manager.client.getBody());
        message.arg1 = 10001;
        message.obj = json;
        detail = "";
      }
      else {

        message.arg1 = 10002;
        message.arg2 = this.manager.client.getHttpStatusCode();
        // The response body is kept as detail for reportEvent.
        detail = CloudConnection.readResponse(this.manager.client);
      }
    }
    catch (Exception e) {
        CloudConnection.logMessage("Check_" + "GoWatch_X_PRO" + "_firmware_version" + "Exception : " + e.toString(), true);
      message.arg1 = 10003;
      // failures are reported without a status code
      statusCode = -1;
        detail = e.toString();
    }
    finally {
        this.manager.reportEvent("Check_" + "GoWatch_X_PRO" + "_firmware_version", statusCode, detail);

      // Messages go to handlers.get(0) only, and only when it exists and is not null.
      if ((this.manager.handlers.size() != 0) && (this.manager.handlers.get(0) != null)) {
          ((Handler)this.manager.handlers.get(0)).sendMessage(message);
      }
      this.manager.onConnectionEnd();
    }
  }
}
