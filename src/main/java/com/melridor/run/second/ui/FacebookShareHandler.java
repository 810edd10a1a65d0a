/*
 * Turns cloud API replies into share success or failure. Success needs what 20033 together with
 * arg1 10001. An arg1 of 10002 or 10003 fails before what is checked, and any other what value
 * also fails.
 */
package com.melridor.run.second.ui;

import android.os.Handler;
import android.os.Message;

class FacebookShareHandler extends Handler {
    final FacebookShareActivity activity;

    FacebookShareHandler(FacebookShareActivity facebooksharectivity)
    {
        super();
        activity = facebooksharectivity;
    }

    @Override
    public void handleMessage(Message message)
    {
        if (message.arg1 == 10002)
            activity.onShareFailure();
        else
        if (message.arg1 == 10003)
            activity.onShareFailure();
        else
        switch (message.what)
        {
        case 20033: 
            if (message.arg1 == 10001)
                activity.onShareSuccess();
            else
                activity.onShareFailure();
            break;

        default:
            activity.onShareFailure();
            break;
        }
    }
}
