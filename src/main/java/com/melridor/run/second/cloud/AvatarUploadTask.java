/*
 * Uploads the file named by the first queue entry's "filePath" to the accounts endpoint and
 * reports the outcome. run builds a dedicated client from api.context, copies api's user agent and
 * cookie onto it, posts the file, and turns the HTTP status into a Message for the first handler.
 * arg1 is 10001 on 200, 10002 on any other status and 10003 after an exception, with return code
 * -1. Tracing and api.onConnectionEnd follow in finally.
 */
package com.melridor.run.second.cloud;

import android.os.Handler;
import android.os.Message;

import com.talribex.config.EnvironmentConfig;

import tw.com.velrenia.net.AnyRestClient;

/** 執行緒 : 上傳 Avatar **/
class AvatarUploadTask implements Runnable {
    final CloudConnection api;
    AvatarUploadTask(CloudConnection api) {
        this.api = api;
    }

    /**
     * Uses its own client with a 120 timeout instead of api.plainClient, since the upload goes to
     * the accounts endpoint.
     */
    public void run() {

        // Server Return Code
        int nRetCode = -1;
        String strErrorMsg = "";

        // 建立 Message 物件
        Message msg = new Message();
        // Tags the message as this task's result; the other tasks use their own what values, such
        // as 20011 and 20013.
        msg.what = 20012;

        try {

            // Logging
            CloudConnection.logMessage(
                    "Upload_Avatar" + "Start", false);

            // 取得 Action
            String strMember = api.queue.get(0).getString("gid");
            String strMethod = String.format("profile/uploadAvatar", strMember);
            String strURL = "v20141216/" + strMethod;

            // Upload 2 Server
            AnyRestClient uploadClient = null;
            // The endpoint comes from EnvironmentConfig for the current context, not from
            // api.plainClient.
            String strEndPoint = EnvironmentConfig.getAccountsUrl(api.context);
            uploadClient = new AnyRestClient(api.context);
            uploadClient.initialize(strEndPoint);
            uploadClient.SetTimeout(120);

            // The upload sends the same User-Agent and Cookie values that api holds.
            uploadClient.addHeader("User-Agent",
                    api.userAgent);
            if (uploadClient != null) {
                uploadClient.addHeader("Cookie",
                        api.cookie);
            }

            // Post File to Server
            uploadClient.postFile(strURL,
                    api.queue.get(0).getString("filePath"));

            // 經由 RestClient 拿取相關的回傳代碼以及類別
            nRetCode = uploadClient.getHttpStatusCode();

            // Logging
            CloudConnection.logMessage(
                    "Upload_Avatar"
                            + "Server Return Code : "
                            + String.valueOf(nRetCode),
                    true);

            // Update log (Runnable Result)
            api.logDebug(
                    String.format("Runnable_Upload_Avatar, %d",
                            nRetCode));

            // 依據回傳的代碼與後續狀況決定執行結果
            if (nRetCode == 200) {
                // Success sends nothing in msg.obj, so the handler only learns that the status was
                // 200.
                msg.arg1 = 10001;
            } else {
                msg.arg1 = 10002;
                // arg2 carries the raw status, for example 413; the response text goes only to
                // reportEvent.
                msg.arg2 = uploadClient.getHttpStatusCode();
                strErrorMsg = CloudConnection.readResponse(uploadClient);
            }
        } catch (Exception ex) {
            // Exception
            CloudConnection.logMessage(
                    "Upload_Avatar"
                            + "Exception : "
                            + ex.toString(),
                    true);
            // Covers failures before or during the post, such as a missing queue key, and leaves
            // obj and arg2 unset.
            msg.arg1 = 10003;
            // 例外時一律以 -1 作為回傳代碼
            nRetCode = -1;
            strErrorMsg = ex.toString();
        } finally {
            api.reportEvent("Upload_Avatar", nRetCode, strErrorMsg);
            // 傳送 Message 物件 該Message執行狀態
            // 成功、失敗、例外
            if (api.handlers.size() != 0 && api.handlers.get(0) != null) {
                ((Handler) api.handlers.get(0)).sendMessage(msg);
            }
            api.onConnectionEnd();
        }
    }

};
