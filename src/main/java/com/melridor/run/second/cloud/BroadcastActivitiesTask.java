/*
 * Posts the JSON array under "jarray" of the first queue entry to the broadcast route for its
 * "gid". The query string adds email=off, facebook=off or facebook=force. The request goes through
 * the shared api.plainClient. arg1 is 10001 with the body in obj, 10002 with the status in arg2,
 * or 10003 after an exception. Finally traces the event, notifies the first handler and calls
 * api.onConnectionEnd.
 */
package com.melridor.run.second.cloud;

import android.os.Handler;
import android.os.Message;

/** 執行緒 : 廣播活動資訊(Json) **/
class BroadcastActivitiesTask implements Runnable {
    final CloudConnection api;

    BroadcastActivitiesTask(CloudConnection api) {
        this.api = api;
    }

    public void run() {
        // Server Return Code
        int nRetCode = -1;
        String strErrorMsg = "";

        // 建立 Message 物件
        Message msg = new Message();
        msg.what = 20010;

        try {

            // Logging
            CloudConnection.logMessage("Broadcast_Activities" + "Start", false);

            // 廣播活動資訊(Json)
            String strMember = api.queue.get(0).getString("gid");
            String strMethod = String.format("runApp/activity/%s/broadcast", strMember);
            // optBoolean yields false for a missing key, so an entry without "isMail" gets
            // "?email=off" appended.
            boolean isEmail = api.queue.get(0).optBoolean("isMail");
            String strURL = "v20141216/" + strMethod;
            if (isEmail == false) {
                strURL = strURL + "?email=off";
            }
            boolean isFacebookForce = api.queue.get(0).optBoolean("isFacebookForce");

            // The separator depends on whether "?email=off" is already present: isMail false with
            // force true gives ".../broadcast?email=off&facebook=force", while isMail true gives
            // ".../broadcast?facebook=force".
            if (isFacebookForce == true) {
                strURL = String.format(
                        "%s%s%s",
                        strURL,
                        isEmail == false ? "&" : "?",
                        "facebook=force");
            } else {
                // The variable is reused for "isFacebook". When it is false or absent,
                // "facebook=off" is appended; when it is true, no Facebook flag is sent.
                isFacebookForce = api.queue.get(0).optBoolean("isFacebook");
                if (isFacebookForce == false) {
                    strURL = String.format(
                            "%s%s%s",
                            strURL,
                            isEmail == false ? "&" : "?",
                            "facebook=off");
                }
            }
            // get throws when "jarray" is absent, so the run reaches the 10003 branch before
            // postJSON is called.
            api.plainClient.postJSON(strURL, api.queue.get(0).get("jarray"));

            // 經由 RestClient 拿取相關的回傳代碼以及類別
            nRetCode = api.plainClient.getHttpStatusCode();

            // Logging
            CloudConnection.logMessage(
                    "Broadcast_Activities"
                            + "Server Return Code : "
                            + String.valueOf(nRetCode),
                    true);

            // Update log (Runnable Result)
            api.logDebug(
                    String.format("Runnable_Broadcast_Activities, %d",
                            nRetCode));

            // 依據回傳的代碼與後續狀況決定執行結果
            if (nRetCode == 200) {
                String strEncryptedText = api.plainClient.getBody();
                msg.arg1 = 10001;
                // The body is passed on as a raw string, not parsed, so the handler does any
                // decoding.
                msg.obj = strEncryptedText;
            } else {
                msg.arg1 = 10002;
                msg.arg2 = api.plainClient.getHttpStatusCode();
                strErrorMsg = CloudConnection.readResponse(api.plainClient);
            }
        } catch (Exception ex) {
            // Exception
            CloudConnection.logMessage(
                    "Broadcast_Activities"
                            + "Exception : " + ex.toString(),
                    true);
            msg.arg1 = 10003;
            // 例外時一律以 -1 作為回傳代碼
            nRetCode = -1;
            strErrorMsg = ex.toString();
        } finally {
            api.reportEvent("Broadcast_Activities", nRetCode, strErrorMsg);
            // 傳送 Message 物件 該Message執行狀態
            // 成功、失敗、例外
            if (api.handlers.size() != 0 && api.handlers.get(0) != null) {
                ((Handler) api.handlers.get(0)).sendMessage(msg);
            }
            api.onConnectionEnd();
        }
    }

}
