/*
 * Uploads the fitness payload of the first queued job and passes the server's reply text to the
 * first Handler under what 20019. It reads gid and jobj from queue index 0 and posts jobj through
 * the shared plainClient. Like the delete-devices task it leaves the body unparsed, and finally
 * reports and calls onConnectionEnd on every path.
 */
package com.melridor.run.second.cloud;

import android.os.Handler;
import android.os.Message;

import org.json.JSONObject;

class PostFitnessDataTask
implements Runnable
{
  PostFitnessDataTask(CloudConnection cloudConnection) {
    this.cloudApi = cloudConnection;
  }

  @Override
  public void run() {
    Message message = new Message();
    message.what = 20019;
    int n = -1;
    String response = "";
    try {
      try {
        CloudConnection.logMessage(String.valueOf("Post_FitnessData") + "Start", false);
        // With gid "g1" the target is "v20150615/fit/g1/care/activity".
        String string2 = "v20150615/" + String.format("fit/%s/care/activity", ((JSONObject)this.cloudApi.queue.get(0)).getString("gid"));
        // get throws JSONException when jobj is absent, so a job without a payload is never posted
        // and ends as 10003.
        this.cloudApi.plainClient.postJSON(string2, ((JSONObject)this.cloudApi.queue.get(0)).get("jobj"));
        n = this.cloudApi.plainClient.getHttpStatusCode();
        CloudConnection.logMessage(String.valueOf("Post_FitnessData") + "Server Return Code : " + String.valueOf(n), true);
        this.cloudApi.logDebug(String.format("Runnable_Post_FitnessData, %d", n));
        if (n == 200) {
          String string3 = this.cloudApi.plainClient.getBody();
          message.arg1 = 10001;
          message.obj = string3;
        } else {
          message.arg1 = 10002;
          message.arg2 = this.cloudApi.plainClient.getHttpStatusCode();
          response = CloudConnection.readResponse(this.cloudApi.plainClient);
        }
      }
      catch (Exception exception) {
        CloudConnection.logMessage(String.valueOf("Post_FitnessData") + "Exception : " + exception.toString(), true);
        message.arg1 = 10003;
        // n goes back to -1 even if the status had already been read.
        n = -1;
        response = exception.toString();
      }
    }
    finally {
      // the result is reported and the handler notified on every path
      this.cloudApi.reportEvent("Post_FitnessData", n, response);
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
