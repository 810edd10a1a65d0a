/*
 * Fetches the profile for the first queue entry's "gid" with a GET through the shared
 * api.plainClient and hands it to the first handler as a parsed JSONObject. Status 200 yields arg1
 * 10001 with the object in obj. Other statuses yield 10002 with the status in arg2. Any exception,
 * including a body that is not valid JSON, yields 10003.
 */
package com.melridor.run.second.cloud;

import android.os.Handler;
import android.os.Message;

import org.json.JSONObject;

/** Runnable 取得使用者的個人資訊 **/
class ProfileFetchTask implements Runnable {
    final CloudConnection api;

    ProfileFetchTask(CloudConnection api) {
        this.api = api;
    }

    public void run() {

        // Server Return Code
        int nRetCode = -1;
        String strErrorMsg = "";

        // 建立 Message 物件
        Message msg = new Message();
        msg.what = 20011;

        try {

            // Logging
            CloudConnection.logMessage("Get_Profile" + "Start", false);

            // 取得使用者的個人資訊
            String strMember = api.queue.get(0).getString("gid");
            // For example, gid "u42" gives "v20141216/runApp/profile/u42", the same path that
            // ProfileUpdateTask writes with PUT.
            String strMethod = String.format("runApp/profile/%s", strMember);
            String strURL = "v20141216/" + strMethod;
            api.plainClient.get(strURL);

            // 經由 RestClient 拿取相關的回傳代碼以及類別
            nRetCode = api.plainClient.getHttpStatusCode();

            // Logging
            CloudConnection.logMessage("Get_Profile" + "Server Return Code : "
                            + String.valueOf(nRetCode),
                    true);

            // Update log (Runnable Result)
            api.logDebug(
                    String.format("Runnable_Get_Profile, %d",
                            nRetCode));

            // 依據回傳的代碼與後續狀況決定執行結果
            if (nRetCode == 200) {
                // Parsing happens before arg1 is set, so a 200 reply with malformed JSON throws
                // into the catch. The message then ends as 10003 and nRetCode is reset to -1,
                // which hides the 200 from reportEvent.
                JSONObject jobjProfile = new JSONObject(api.plainClient.getBody());
                msg.arg1 = 10001;
                msg.obj = jobjProfile;
            } else {
                msg.arg1 = 10002;
                msg.arg2 = api.plainClient.getHttpStatusCode();
                // The readResponse text is kept only for reportEvent; the message carries just the
                // status.
                strErrorMsg = CloudConnection.readResponse(api.plainClient);
            }
        } catch (Exception ex) {
            // Exception
            CloudConnection.logMessage(
                    "Get_Profile"
                            + "Exception : "
                            + ex.toString(),
                    true);
            msg.arg1 = 10003;
            // 例外時一律以 -1 作為回傳代碼
            nRetCode = -1;
            strErrorMsg = ex.toString();
        } finally {
            // In finally so every outcome is traced, delivered to the first handler if one exists,
            // and followed by onConnectionEnd.
            api.reportEvent("Get_Profile", nRetCode, strErrorMsg);
            // 傳送 Message 物件 該Message執行狀態
            // 成功、失敗、例外
            if (api.handlers.size() != 0 && api.handlers.get(0) != null) {
                ((Handler) api.handlers.get(0)).sendMessage(msg);
            }
            api.onConnectionEnd();
        }

    }

};
