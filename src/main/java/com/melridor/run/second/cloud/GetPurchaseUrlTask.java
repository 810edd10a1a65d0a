/*
 * Fetches a purchase link from a fixed endpoint and sends the parsed JSONObject to the first
 * Handler under what 20017. Unlike the sibling tasks it reads nothing from the queue, so it does
 * not depend on a queued job. The shared plainClient, handler list and reportEvent then
 * onConnectionEnd sequence are used as in the others.
 */
package com.melridor.run.second.cloud;

import android.os.Handler;
import android.os.Message;

import org.json.JSONObject;

class GetPurchaseUrlTask
implements Runnable
{
  GetPurchaseUrlTask(CloudConnection cloudConnection) {
    this.cloudApi = cloudConnection;
  }

  @Override
  public void run() {
    Message message = new Message();
    message.what = 20017;
    // string2 holds the error text for reportEvent and stays empty on success.
    String string2 = "";
    int n = -1;
    try {
      try {
        CloudConnection.logMessage(String.valueOf("Get_Purchase_URL") + "Start", false);
        this.cloudApi.plainClient.get("v20141216/runApp/buyGoWatch820i");
        n = this.cloudApi.plainClient.getHttpStatusCode();
        CloudConnection.logMessage(String.valueOf("Get_Purchase_URL") + "Server Return Code : " + String.valueOf(n), true);
        this.cloudApi.logDebug(String.format("Runnable_Get_Purchase_URL, %d", n));
        if (n == 200) {
          // A 200 with a body that is not a JSON object throws here and becomes 10003, with n
          // reset to -1.
          JSONObject jSONObject = new JSONObject(this.cloudApi.plainClient.getBody());
          message.arg1 = 10001;
          message.obj = jSONObject;
        } else {
          message.arg1 = 10002;
          message.arg2 = this.cloudApi.plainClient.getHttpStatusCode();
          string2 = CloudConnection.readResponse(this.cloudApi.plainClient);
        }
      }
      catch (Exception exception) {
        CloudConnection.logMessage(String.valueOf("Get_Purchase_URL") + "Exception : " + exception.toString(), true);
        message.arg1 = 10003;
        n = -1;
        string2 = exception.toString();
      }
    }
    finally {
      // the result is reported and the handler notified on every path
      this.cloudApi.reportEvent("Get_Purchase_URL", n, string2);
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
