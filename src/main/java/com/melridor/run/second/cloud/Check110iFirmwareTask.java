/*
 * Looks up the latest firmware version for one watch model, using the request at the head of the
 * manager's queue. It reads "version" and "lang" from queue.get(0), builds a query path, sends a
 * GET through the manager's client and turns the result into an Android Message. Any exception is
 * caught, and the finally block then records the event, posts the message to the first registered
 * handler and calls onConnectionEnd. The task reads the queue head without removing it.
 */
package com.melridor.run.second.cloud;

import android.os.Handler;
import android.os.Message;

import org.json.JSONObject;

class Check110iFirmwareTask
        implements Runnable
{
    final CloudConnection manager;

    Check110iFirmwareTask(CloudConnection connection)
    {
        this.manager = connection;
    }

    @Override
    public void run()
    {
        Message message;
        int statusCode;
        String detail = "";
        message = new Message();
        message.what = 20029;
        // Starts at -1 so that reportEvent receives -1 if the request throws before the server
        // answers.
        statusCode = -1;
        try {
            CloudConnection.logMessage("Check_" + "GoWatch_110i" + "_firmware_version" + "Start", false);
            // With version "1.2" and lang "en" this yields
            // "goWatch110i/version?version=1.2&lang=en"; a missing key makes getString throw a
            // JSONException, which runs the catch branch.
            String url = String.format("%s/version?version=%s&lang=%s", new Object[] { "goWatch110i", ((JSONObject)this.manager.queue.get(0)).getString("version"),((JSONObject)this.manager.queue.get(0)).getString("lang") });
            this.manager.client.get(url);
            statusCode = this.manager.client.getHttpStatusCode();
            CloudConnection.logMessage("Check_" + "GoWatch_110i" + "_firmware_version" + "Server Return Code : " + String.valueOf(statusCode), true);
            this.manager.logDebug(String.format("Runnable_Check_GoWatch_110i_firmware_version" + ", %d", new Object[] { Integer.valueOf(statusCode) }));
            if (statusCode == 200)
            {
                JSONObject json = null;
                // If a 200 body is not a JSON object, the constructor throws, and the catch branch
                // replaces arg1 and statusCode even though the server answered.
                json = new JSONObject(this.manager.client.getBody());
                message.arg1 = 10001;
                message.obj = json;
            }
            else
            {
                message.arg1 = 10002;
                // arg2 carries the raw HTTP status, such as 404, for the receiver.
                message.arg2 = this.manager.client.getHttpStatusCode();
                detail = CloudConnection.readResponse(this.manager.client);
            }
        }
        catch (Exception e)
        {
            CloudConnection.logMessage("Check_" + "GoWatch_110i" + "_firmware_version" + "Exception : " + e.toString(), true);
            message.arg1 = 10003;
            // failures are reported without a status code
            statusCode = -1;
            detail = e.toString();
        }
        finally
        {
            this.manager.reportEvent("Check_" + "GoWatch_110i" + "_firmware_version", statusCode, detail);
            // Only the first handler is notified; the size check keeps get(0) off an empty list.
            if ((this.manager.handlers.size() != 0) && (this.manager.handlers.get(0) != null)) {
                ((Handler)this.manager.handlers.get(0)).sendMessage(message);
            }
            this.manager.onConnectionEnd();
        }
    }
}
