/*
 * Updates the profile for the first queue entry's "gid" by sending that entry's "jobj" as a PUT
 * through the shared api.plainClient. The first handler gets 10001 with the unparsed body in obj
 * on status 200, or 10002 with the status in arg2 otherwise. If anything throws it gets 10003, and
 * the traced return code is -1.
 */
package com.melridor.run.second.cloud;

import android.os.Handler;
import android.os.Message;

/** Runnable 更新使用者的個人資訊 **/
class ProfileUpdateTask implements Runnable {
    final CloudConnection api;

    ProfileUpdateTask(CloudConnection api) {
        this.api = api;
    }

    public void run() {

        // Server Return Code
        int nRetCode = -1;
        String strErrorMsg = "";

        // 建立 Message 物件
        Message msg = new Message();
        msg.what = 20013;

        try {

            // Logging
            CloudConnection.logMessage(
                    "Update_Profile" + "Start", false);

            // 更新使用者的個人資訊
            String strMember = api.queue.get(0).getString("gid");
            // This is the same path ProfileFetchTask reads; only the HTTP verb differs.
            String strMethod = String.format("runApp/profile/%s", strMember);
            String strURL = "v20141216/" + strMethod;
            // get fails when "jobj" is absent, so nothing is sent and the run ends in the 10003
            // branch.
            api.plainClient.putJSON(strURL, api.queue.get(0).get("jobj"));

            // 經由 RestClient 拿取相關的回傳代碼以及類別
            nRetCode = api.plainClient.getHttpStatusCode();

            // Logging
            CloudConnection.logMessage(
                    "Update_Profile"
                            + "Server Return Code : "
                            + String.valueOf(nRetCode),
                    true);

            // Update log (Runnable Result)
            api.logDebug(
                    String.format("Runnable_Update_Profile, %d",
                            nRetCode));

            // 依據回傳的代碼與後續狀況決定執行結果
            if (nRetCode == 200) {
                String strEncryptedText = api.plainClient.getBody();
                msg.arg1 = 10001;
                // Unlike ProfileFetchTask, the body is not parsed here, so a 200 reply that is not
                // JSON still reports success.
                msg.obj = strEncryptedText;
            } else {
                msg.arg1 = 10002;
                // Holds the same value as nRetCode, for example 500, for the handler.
                msg.arg2 = api.plainClient.getHttpStatusCode();
                strErrorMsg = CloudConnection.readResponse(api.plainClient);
            }
        } catch (Exception ex) {
            // Exception
            CloudConnection.logMessage(
                    "Update_Profile"
                            + "Exception : "
                            + ex.toString(),
                    true);
            msg.arg1 = 10003;
            // 例外時一律以 -1 作為回傳代碼
            nRetCode = -1;
            strErrorMsg = ex.toString();
        } finally {
            // Trace, callback and onConnectionEnd run on every outcome; without a first handler the
            // result is only traced.
            api.reportEvent("Update_Profile", nRetCode, strErrorMsg);
            // 傳送 Message 物件 該Message執行狀態
            // 成功、失敗、例外
            if (api.handlers.size() != 0 && api.handlers.get(0) != null) {
                ((Handler) api.handlers.get(0)).sendMessage(msg);
            }
            api.onConnectionEnd();
        }
    }
};
