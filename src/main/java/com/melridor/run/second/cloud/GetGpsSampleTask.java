/*
 * Requests the GPS data sample of one activity and delivers the parsed JSONObject to the first
 * Handler under what 20002. The activity id comes from the first queued JSONObject, and the shared
 * CloudConnection supplies the client, queue and handler list. Every run ends by calling
 * reportEvent and then onConnectionEnd.
 */
package com.melridor.run.second.cloud;

import android.os.Handler;
import android.os.Message;

import org.json.JSONObject;

class GetGpsSampleTask
implements Runnable
{
  GetGpsSampleTask(CloudConnection cloudConnection) {
    this.cloudApi = cloudConnection;
  }

  @Override
  public void run() {
    Message message = new Message();
    message.what = 20002;
    int n = -1;
    String response = "";
    try {
      try {
        CloudConnection.logMessage(String.valueOf("Get_Activity_GpsData_Sample") + "Start", false);
        // getInt accepts a number or a numeric string; activityID 42 yields
        // "v20160825/runApp/activity/42/gpsDataSample", while a missing or non-numeric value
        // throws JSONException and ends as 10003.
        String string2 = "v20160825/" + String.format("runApp/activity/%d/gpsDataSample", ((JSONObject)this.cloudApi.queue.get(0)).getInt("activityID"));
        this.cloudApi.plainClient.get(string2);
        n = this.cloudApi.plainClient.getHttpStatusCode();
        CloudConnection.logMessage(String.valueOf("Get_Activity_GpsData_Sample") + "Server Return Code : " + String.valueOf(n), true);
        this.cloudApi.logDebug(String.format("Runnable_Get_Activity_GpsData_Sample, %d", n));
        if (n == 200) {
          JSONObject jSONObject = new JSONObject(this.cloudApi.plainClient.getBody());
          message.arg1 = 10001;
          message.obj = jSONObject;
        } else {
          // On a non-200 reply arg2 carries the status and obj stays null; the text from
          // readResponse goes only to reportEvent.
          message.arg1 = 10002;
          message.arg2 = this.cloudApi.plainClient.getHttpStatusCode();
          response = CloudConnection.readResponse(this.cloudApi.plainClient);
        }
      }
      catch (Exception exception) {
        CloudConnection.logMessage(String.valueOf("Get_Activity_GpsData_Sample") + "Exception : " + exception.toString(), true);
        message.arg1 = 10003;
        n = -1;
        response = exception.toString();
      }
    }
    finally {
      // the result is reported and the handler notified on every path
      this.cloudApi.reportEvent("Get_Activity_GpsData_Sample", n, response);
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
