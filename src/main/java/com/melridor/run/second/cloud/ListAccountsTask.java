/*
 * Lists the accounts of one profile and delivers them as a JSONArray to the first Handler with
 * what 20018. The profile id is gid from the first queued JSONObject. Results and errors flow
 * through the same arg1 codes, reportEvent call and onConnectionEnd step as in the other tasks.
 */
package com.melridor.run.second.cloud;

import android.os.Handler;
import android.os.Message;

import org.json.JSONArray;
import org.json.JSONObject;

class ListAccountsTask
implements Runnable
{
  ListAccountsTask(CloudConnection cloudConnection) {
    this.cloudApi = cloudConnection;
  }

  @Override
  public void run() {
    Message message = new Message();
    message.what = 20018;
    int n = -1;
    String response = "";
    try {
      try {
        CloudConnection.logMessage(String.valueOf("List_Accounts") + "Start", false);
        // With gid "g1" the GET path is "v20141216/runApp/profile/g1/accounts".
        String string2 = "v20141216/" + String.format("runApp/profile/%s/accounts", ((JSONObject)this.cloudApi.queue.get(0)).getString("gid"));
        this.cloudApi.plainClient.get(string2);
        n = this.cloudApi.plainClient.getHttpStatusCode();
        CloudConnection.logMessage(String.valueOf("List_Accounts") + "Server Return Code : " + String.valueOf(n), true);
        this.cloudApi.logDebug(String.format("Runnable_List_Accounts, %d", n));
        if (n == 200) {
          // The reply is parsed as an array, so a 200 carrying an object or invalid JSON is
          // reported as 10003, not 10001.
          JSONArray jSONArray = new JSONArray(this.cloudApi.plainClient.getBody());
          message.arg1 = 10001;
          message.obj = jSONArray;
        } else {
          message.arg1 = 10002;
          message.arg2 = this.cloudApi.plainClient.getHttpStatusCode();
          response = CloudConnection.readResponse(this.cloudApi.plainClient);
        }
      }
      catch (Exception exception) {
        CloudConnection.logMessage(String.valueOf("List_Accounts") + "Exception : " + exception.toString(), true);
        message.arg1 = 10003;
        n = -1;
        response = exception.toString();
      }
    }
    finally {
      // the result is reported and the handler notified on every path
      this.cloudApi.reportEvent("List_Accounts", n, response);
      // If the list is empty or its first entry is null, the Message is dropped; reportEvent has
      // already run and onConnectionEnd still follows.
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
