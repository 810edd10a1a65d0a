/*
 * Handles cloud replies for the mood save. arg1 values 10002 and 10003 show the save error;
 * otherwise, what 20025 stores the record locally and leaves the screen, and all other messages
 * are ignored.
 */
package com.melridor.run.second.ui;

import android.os.Handler;
import android.os.Message;

import com.melridor.run.second.util.RunUtils;

class MoodHandler extends Handler {

    final SetMoodActivity activity;

    MoodHandler(SetMoodActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        // arg1 is checked first, so an error code wins even when what is 20025.
        if (msg.arg1 == 10002) {
            activity.showSaveError();
        } else if (msg.arg1 == 10003) {
            activity.showSaveError();
        } else {
            switch (msg.what) {
                case 20025:
                    RunUtils.deviceManager.saveWeightRecord(activity.moodRecord);
                    activity.onBackClicked(null);
                    break;
                default:
                    break;
            }
        }
    }
}
