package com.melridor.run.second.cloud;

import android.os.Handler;
import android.os.Message;

import org.json.JSONObject;

/** 執行緒 : 取得 Activity Summary **/
class ActivitySummaryTask implements Runnable {
    /**
     * Shared connection; run reads its first queue entry and first handler, and must call
     * onConnectionEnd once on every path.
     */
    final CloudConnection api;

    ActivitySummaryTask(CloudConnection api) {
        this.api = api;
    }

    /**
     * Posts exactly one Message with what 20001: arg1 10001 with the parsed JSONObject on HTTP
     * 200, 10002 with the status in arg2 on other codes, 10003 on any exception.
     */
    public void run() {
        // Server Return Code
        int nRetCode = -1;
        String strErrorMsg = "";

        // 建立 Message 物件
        Message msg = new Message();
        msg.what = 20001;

        // A missing or non-integer activityID throws here and is reported as 10003 with return
        // code -1, not as an HTTP failure.
        try {

            // Logging
            CloudConnection.logMessage("Get_Activity_Summary" + "Start", false);

            // 取得 Activity Summary
            String strMethod = String.format("runApp/activity/%d/summary", api.queue.get(0).getInt("activityID"));
            String strURL = "v20161123/" + strMethod;
            api.plainClient.get(strURL);

            // 經由 RestClient 拿取相關的回傳代碼以及類別
            nRetCode = api.plainClient.getHttpStatusCode();

            // Logging
            CloudConnection.logMessage(
                    "Get_Activity_Summary"
                            + "Server Return Code : "
                            + String.valueOf(nRetCode),
                    true);

            // Update log (Runnable Result)
            api.logDebug(
                    String.format("Runnable_Get_Activity_Summary, %d",
                            nRetCode));

            // 依據回傳的代碼與後續狀況決定執行結果
            if (nRetCode == 200) {
                // A 200 whose body is not valid JSON lands in the catch, so the caller sees 10003
                // rather than 10001.
                JSONObject jobjSummary = new JSONObject(api.plainClient.getBody());
                msg.arg1 = 10001;
                msg.obj = jobjSummary;
            } else {
                msg.arg1 = 10002;
                msg.arg2 = api.plainClient.getHttpStatusCode();
                strErrorMsg = CloudConnection.readResponse(api.plainClient);
            }
        } catch (Exception ex) {
            // Exception
            CloudConnection.logMessage(
                    "Get_Activity_Summary"
                            + "Exception : "
                            + ex.toString(),
                    true);
            msg.arg1 = 10003;
            // 例外時一律以 -1 作為回傳代碼
            nRetCode = -1;
            strErrorMsg = ex.toString();
        } finally {
            // Runs on success, failure and exception alike so the trace, the callback and
            // onConnectionEnd never get skipped.
            api.reportEvent("Get_Activity_Summary", nRetCode, strErrorMsg);
            // 傳送 Message 物件 該Message執行狀態
            // 成功、失敗、例外
            if (api.handlers.size() != 0 && api.handlers.get(0) != null) {
                ((Handler) api.handlers.get(0)).sendMessage(msg);
            }
            // Called last so the next task cannot start before this result has been posted.
            api.onConnectionEnd();
        }
    }

};
