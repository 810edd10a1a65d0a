/*
 * Asks the server for one profile's activity report over a period and posts the resulting
 * JSONArray to the first Handler with what 20020. All four path segments come from the JSONObject
 * at queue index 0 of the shared CloudConnection. The request, the status sorting and the
 * reporting in finally follow the pattern of the sibling tasks.
 */
package com.melridor.run.second.cloud;

import android.os.Handler;
import android.os.Message;

import org.json.JSONArray;
import org.json.JSONObject;

class GetPersonalStatisticsTask
implements Runnable
{
  GetPersonalStatisticsTask(CloudConnection cloudConnection) {
    this.cloudApi = cloudConnection;
  }

  @Override
  public void run() {
    Message message = new Message();
    message.what = 20020;
    int n = -1;
    String response = "";
    try {
      try {
        CloudConnection.logMessage(String.valueOf("Get_Personal_Activity_Statistics_By_A_Period") + "Start", false);
        // String.format puts the values into the path unchanged, in the order gid, startTime,
        // endTime, isMerge: "g1", "s", "e", "m" gives
        // "v20150615/runApp/profile/g1/activity/report/s/e/m". If any of the four keys is missing,
        // getString throws before the request is sent.
        String string2 = "v20150615/" + String.format("runApp/profile/%s/activity/report/%s/%s/%s", ((JSONObject)this.cloudApi.queue.get(0)).getString("gid"), ((JSONObject)this.cloudApi.queue.get(0)).getString("startTime"), ((JSONObject)this.cloudApi.queue.get(0)).getString("endTime"), ((JSONObject)this.cloudApi.queue.get(0)).getString("isMerge"));
        this.cloudApi.plainClient.get(string2);
        n = this.cloudApi.plainClient.getHttpStatusCode();
        CloudConnection.logMessage(String.valueOf("Get_Personal_Activity_Statistics_By_A_Period") + "Server Return Code : " + String.valueOf(n), true);
        this.cloudApi.logDebug(String.format("Runnable_Get_Personal_Activity_Statistics_By_A_Period, %d", n));
        if (n == 200) {
          // The body must be a JSON array; an object body throws here and is reported as 10003,
          // with n reset to -1.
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
        CloudConnection.logMessage(String.valueOf("Get_Personal_Activity_Statistics_By_A_Period") + "Exception : " + exception.toString(), true);
        message.arg1 = 10003;
        n = -1;
        response = exception.toString();
      }
    }
    finally {
      // the result is reported and the handler notified on every path
      this.cloudApi.reportEvent("Get_Personal_Activity_Statistics_By_A_Period", n, response);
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
