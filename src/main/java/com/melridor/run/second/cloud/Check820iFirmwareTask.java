/*
 * Asks the server for the firmware version of a second watch model. It reads "version" and "lang"
 * from the request at queue.get(0), sends a GET under a model-specific path and wraps the outcome
 * in a Message whose arg1 tells three cases apart: a 200 with a parsed JSON object, another status
 * with the code in arg2, or an exception. The finally block records the event, notifies the first
 * handler and calls onConnectionEnd, whatever the outcome.
 */
package com.melridor.run.second.cloud;

import android.os.Handler;
import android.os.Message;

import org.json.JSONObject;

class Check820iFirmwareTask implements
  Runnable
{
  final CloudConnection manager;

  Check820iFirmwareTask(CloudConnection connection)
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
    message.what = 20027;
    // -1 stays the reported code if the GET itself throws.
    statusCode = -1;
    detail = "";
    try {
        CloudConnection.logMessage("Check_" + "GoWatch_820i" + "_firmware_version" + "Start", false);

      // For version "3.0" and lang "de" the path is "goWatch820i/version?version=3.0&lang=de".
      String url = String.format("%s/version?version=%s&lang=%s", "goWatch820i",((JSONObject)this.manager.queue.get(0)).getString("version"),((JSONObject)this.manager.queue.get(0)).getString("lang"));

      this.manager.client.get(url);

      statusCode = this.manager.client.getHttpStatusCode();
      CloudConnection.logMessage("Check_" + "GoWatch_820i" + "_firmware_version" + "Server Return Code : " + String.valueOf(statusCode), true);
      this.manager.logDebug(String.format("Runnable_Check_GoWatch_820i_firmware_version" + ", %d", new Object[] { Integer.valueOf(statusCode) }));

      if (statusCode == 200) {
        JSONObject json = null;
        // A non-JSON body throws here, so a 200 response can still end in the catch branch with
        // arg1 10003.
        json = new JSONObject(this.manager.client.getBody());
        message.arg1 = 10001;
        message.obj = json;
        detail = "";
      }
      else {

        message.arg1 = 10002;
        message.arg2 = this.manager.client.getHttpStatusCode();
        detail = CloudConnection.readResponse(this.manager.client);
      }
    }
    catch (Exception e) {
        CloudConnection.logMessage("Check_" + "GoWatch_820i" + "_firmware_version" + "Exception : " + e.toString(), true);
      message.arg1 = 10003;
      // failures are reported without a status code
      statusCode = -1;
        detail = e.toString();
    }
    finally {
        this.manager.reportEvent("Check_" + "GoWatch_820i" + "_firmware_version", statusCode, detail);

      // The message is sent only when at least one handler is registered and the first slot is not
      // null.
      if ((this.manager.handlers.size() != 0) && (this.manager.handlers.get(0) != null)) {
          ((Handler)this.manager.handlers.get(0)).sendMessage(message);
      }
      this.manager.onConnectionEnd();
    }
  }
}
