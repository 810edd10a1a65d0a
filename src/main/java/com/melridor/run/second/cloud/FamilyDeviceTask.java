/*
 * Posts the JSON under "jobj" of the first queue entry to the members' devices route for the
 * entry's "gid", using the shared api.plainClient. A 200 reply puts the raw body in obj with arg1
 * 10001. Other statuses give 10002 with the status in arg2, and exceptions give 10003 with return
 * code -1. Tracing, the handler callback and api.onConnectionEnd all happen in finally.
 */
package com.melridor.run.second.cloud;

import android.os.Handler;
import android.os.Message;

/** 執行緒 : Create or Update Family Member Device **/
class FamilyDeviceTask implements Runnable {
    final CloudConnection api;

    FamilyDeviceTask(CloudConnection api) {
        this.api = api;
    }

    public void run() {
        // Server Return Code
        int nRetCode = -1;
        String strErrorMsg = "";

        // 建立 Message 物件
        Message msg = new Message();
        msg.what = 20014;

        try {

            // Logging
            CloudConnection.logMessage(
                    "Create_or_Update_Family_Member_Device"
                            + "Start", false);

            // 執行 POST
            String strMember = api.queue.get(0).getString("gid");
            // For example, gid "abc" gives "v20140704/fit/abc/members/devices".
            String strMethod = String.format(
                    "fit/%s/members/devices",
                    strMember);
            String strURL = "v20140704/" + strMethod;
            // A missing "jobj" makes get throw before the post is sent, so the run ends in 10003.
            api.plainClient.postJSON(strURL, api.queue.get(0).get("jobj"));

            // 經由 RestClient 拿取相關的回傳代碼以及類別
            nRetCode = api.plainClient.getHttpStatusCode();

            // Logging
            CloudConnection.logMessage(
                    "Create_or_Update_Family_Member_Device"
                            + "Server Return Code : "
                            + String.valueOf(nRetCode),
                    true);

            // Update log (Runnable Result)
            api.logDebug(
                    String.format(
                            "Runnable_Create_or_Update_Family_Member_Device, %d",
                            nRetCode));

            // 依據回傳的代碼與後續狀況決定執行結果
            if (nRetCode == 200) {
                String strEncryptedText = api.plainClient.getBody();
                msg.arg1 = 10001;
                msg.obj = strEncryptedText;
            } else {
                msg.arg1 = 10002;
                // Repeats the status already stored in nRetCode, for example 404, so the handler
                // sees it without reading the trace.
                msg.arg2 = api.plainClient.getHttpStatusCode();
                strErrorMsg = CloudConnection.readResponse(api.plainClient);
            }
        } catch (Exception ex) {
            // Exception
            CloudConnection
                    .logMessage(
                            "Create_or_Update_Family_Member_Device"
                                    + "Exception : " + ex.toString(),
                            true);
            msg.arg1 = 10003;
            // 例外時一律以 -1 作為回傳代碼
            nRetCode = -1;
            // The exception text doubles as the error string passed to reportEvent.
            strErrorMsg = ex.toString();
        } finally {
            api.reportEvent("Create_or_Update_Family_Member_Device", nRetCode, strErrorMsg);
            // 傳送 Message 物件 該Message執行狀態
            // 成功、失敗、例外
            if (api.handlers.size() != 0 && api.handlers.get(0) != null) {
                ((Handler) api.handlers.get(0)).sendMessage(msg);
            }
            api.onConnectionEnd();
        }
    }
}
