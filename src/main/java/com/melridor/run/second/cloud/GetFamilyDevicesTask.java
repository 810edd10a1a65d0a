/*
 * Fetches the device list for the group id in the first queued JSONObject and sends the parsed
 * reply to the first registered Handler with what 20015. It follows the same run shape as the
 * other cloud tasks: a GET through the shared plainClient, then the status sorted into arg1. The
 * finally block then reports, notifies and ends the connection.
 */
package com.melridor.run.second.cloud;

import android.os.Handler;
import android.os.Message;

import org.json.JSONObject;

class GetFamilyDevicesTask
implements Runnable
{
  GetFamilyDevicesTask(CloudConnection cloudConnection) {
    this.cloudApi = cloudConnection;
  }

  @Override
  public void run() {
    Message message = new Message();
    message.what = 20015;
    int n = -1;
    String response = "";
    try {
      try {
        CloudConnection.logMessage(String.valueOf("Get_Family_Member_Devices") + "Start", false);
        // Only gid is read from queue index 0; with gid "g1" the path becomes
        // "v20140704/fit/g1/members/devices".
        String string2 = "v20140704/" + String.format("fit/%s/members/devices", ((JSONObject)this.cloudApi.queue.get(0)).getString("gid"));
        this.cloudApi.plainClient.get(string2);
        n = this.cloudApi.plainClient.getHttpStatusCode();
        CloudConnection.logMessage(String.valueOf("Get_Family_Member_Devices") + "Server Return Code : " + String.valueOf(n), true);
        this.cloudApi.logDebug(String.format("Runnable_Get_Family_Member_Devices, %d", n));
        if (n == 200) {
          // A 200 whose body is not a JSON object throws here after n was already set to 200, so
          // the catch resets n to -1 and arg1 becomes 10003.
          JSONObject jSONObject = new JSONObject(this.cloudApi.plainClient.getBody());
          message.arg1 = 10001;
          message.obj = jSONObject;
        } else {
          message.arg1 = 10002;
          message.arg2 = this.cloudApi.plainClient.getHttpStatusCode();
          response = CloudConnection.readResponse(this.cloudApi.plainClient);
        }
      }
      catch (Exception exception) {
        CloudConnection.logMessage(String.valueOf("Get_Family_Member_Devices") + "Exception : " + exception.toString(), true);
        message.arg1 = 10003;
        n = -1;
        response = exception.toString();
      }
    }
    finally {
      // the result is reported and the handler notified on every path
      this.cloudApi.reportEvent("Get_Family_Member_Devices", n, response);
      if (this.cloudApi.handlers.size() != 0) {
        if (this.cloudApi.handlers.get(0) != null) {
          ((Handler)this.cloudApi.handlers.get(0)).sendMessage(message);
        }
      }
      this.cloudApi.onConnectionEnd();
    }
  }

  final CloudConnection cloudApi;
}
