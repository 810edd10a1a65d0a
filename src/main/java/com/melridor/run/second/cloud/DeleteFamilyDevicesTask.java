/*
 * Sends one delete-devices request for the first queued job and reports the outcome. run reads gid
 * and jobj from the JSONObject at queue index 0 of the shared CloudConnection and posts jobj
 * through plainClient. It then sets arg1 to mark success, a non-200 status or an exception, and
 * the finally block reports the result and sends the Message to the first handler before
 * onConnectionEnd.
 */
package com.melridor.run.second.cloud;

import android.os.Handler;
import android.os.Message;

import org.json.JSONObject;

class DeleteFamilyDevicesTask
implements Runnable
{
  DeleteFamilyDevicesTask(CloudConnection cloudConnection) {
    this.cloudApi = cloudConnection;
  }

  @Override
  public void run() {
    Message message = new Message();
    message.what = 20016;
    int n = -1;
    String response = "";
    try {
      try {
        CloudConnection.logMessage(String.valueOf("Delete_Family_Member_Devices") + "Start", false);
        // With gid "g1" the path is "v20140704/fit/g1/members/deleteDevices"; a missing gid makes
        // getString throw, which lands in the catch below.
        String string2 = "v20140704/" + String.format("fit/%s/members/deleteDevices", ((JSONObject)this.cloudApi.queue.get(0)).getString("gid"));
        this.cloudApi.plainClient.postJSON(string2, ((JSONObject)this.cloudApi.queue.get(0)).get("jobj"));
        n = this.cloudApi.plainClient.getHttpStatusCode();
        CloudConnection.logMessage(String.valueOf("Delete_Family_Member_Devices") + "Server Return Code : " + String.valueOf(n), true);
        this.cloudApi.logDebug(String.format("Runnable_Delete_Family_Member_Devices, %d", n));
        if (n == 200) {
          String string3 = this.cloudApi.plainClient.getBody();
          message.arg1 = 10001;
          // On 200 the raw body string is passed on unparsed.
          message.obj = string3;
        } else {
          message.arg1 = 10002;
          message.arg2 = this.cloudApi.plainClient.getHttpStatusCode();
          response = CloudConnection.readResponse(this.cloudApi.plainClient);
        }
      }
      catch (Exception exception) {
        CloudConnection.logMessage(String.valueOf("Delete_Family_Member_Devices") + "Exception : " + exception.toString(), true);
        message.arg1 = 10003;
        // n is reset so reportEvent sees -1 even if the exception came after the status was read.
        n = -1;
        response = exception.toString();
      }
    }
    finally {
      // the result is reported and the handler notified on every path
      this.cloudApi.reportEvent("Delete_Family_Member_Devices", n, response);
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
