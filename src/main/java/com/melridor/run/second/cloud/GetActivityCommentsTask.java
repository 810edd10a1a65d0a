/*
 * Fetches the comments of one activity. It reads the integer "activityID" from the request at
 * queue.get(0), sends a GET through plainClient rather than client and parses a 200 body as a
 * JSONArray placed in message.obj. Other statuses and exceptions are signalled through arg1, and
 * the finally block reports the event, messages the first handler and calls onConnectionEnd.
 */
package com.melridor.run.second.cloud;

import android.os.Handler;
import android.os.Message;

import org.json.JSONArray;
import org.json.JSONObject;

class GetActivityCommentsTask implements
  Runnable
{
  final CloudConnection manager;

  GetActivityCommentsTask(CloudConnection connection)
  {
    this.manager = connection;
  }

  @Override
  public void run()
  {
    Message message = new Message();
    message.what = 20003;
    int statusCode = -1;
    String detail = "";
    try {
        CloudConnection.logMessage("Get_Activity_Comments" + "Start", false);
      // An activityID of 57 gives "v20141216/runApp/activity/57/comments"; getInt throws if the
      // key is missing or not numeric.
      String url = "v20141216/" + String.format("runApp/activity/%d/comments", new Object[] { Integer.valueOf(((JSONObject)this.manager.queue.get(0)).getInt("activityID")) });
      this.manager.plainClient.get(url);
      statusCode = this.manager.plainClient.getHttpStatusCode();
      CloudConnection.logMessage("Get_Activity_Comments" + "Server Return Code : " + String.valueOf(statusCode), true);
      this.manager.logDebug(String.format("Runnable_Get_Activity_Comments" + ", %d", new Object[] { Integer.valueOf(statusCode) }));
      if (statusCode == 200) {
        // The body must be a JSON array; an object or malformed text throws and lands in the catch
        // branch.
        JSONArray json = new JSONArray(this.manager.plainClient.getBody());
        message.arg1 = 10001;
        message.obj = json;
      }
      else {

        message.arg1 = 10002;
        // Reads the status from plainClient again for arg2.
        message.arg2 = this.manager.plainClient.getHttpStatusCode();
        detail = CloudConnection.readResponse(this.manager.plainClient);
      }
    }catch (Exception e) {
        CloudConnection.logMessage("Get_Activity_Comments"+"Exception : " + e.toString(), true);
      message.arg1 = 10003;
      // failures are reported without a status code
      statusCode = -1;
      detail = e.toString();
    }
    finally {
      this.manager.reportEvent("Get_Activity_Comments", statusCode, detail);
      // Without a registered first handler the message is dropped, but reporting and
      // onConnectionEnd still run.
      if ((this.manager.handlers.size() != 0) && (this.manager.handlers.get(0) != null)) {
          ((Handler)this.manager.handlers.get(0)).sendMessage(message);
      }
      this.manager.onConnectionEnd();
    }
  }
}
