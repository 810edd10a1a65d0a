/*
 * Switches the detail screen between a map and a preset background when a message is handled.
 * Message what 0 puts the activity's mapDrawable into mapImage and hides the no-map text. Any
 * other value hides the map fragment's view, shows mapImage with the preset drawable and shows the
 * no-map text. It reads and writes views and fields of the ActivityDetailActivity it holds.
 */
package com.melridor.run.second.ui;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.melridor.run.second.R;

class ActivityDetailHandler extends Handler {
    final ActivityDetailActivity activity;

    ActivityDetailHandler(ActivityDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        // For what 0, the map fragment is shown over the image only when play services are
        // available and the sport type is neither 9 nor 11. In every what-0 case mapImage still
        // receives the drawable.
        if (msg.what == 0) {
            if (activity.isPlayServicesAvailable() &&
                    activity.activityRecord.getSportType() != 9 &&
                    activity.activityRecord.getSportType() != 11) {
                if (activity.mapFragment != null && activity.mapFragment.getView() != null)
                    activity.mapFragment.getView().setVisibility(View.VISIBLE);
                if (activity.mapImage != null)
                    activity.mapImage.setVisibility(View.INVISIBLE);
            }

            activity.mapImage.setImageDrawable(activity.mapDrawable);
            TextView tv = (TextView) activity.findViewById(R.id.activity_detail_no_map);
            tv.setVisibility(View.INVISIBLE);
        } else {
            if (activity.mapFragment != null && activity.mapFragment.getView() != null)
                activity.mapFragment.getView().setVisibility(View.INVISIBLE);
            if (activity.mapImage != null)
                activity.mapImage.setVisibility(View.VISIBLE);
            activity.mapImage.setImageResource(R.drawable.bg_map_preset);

            TextView tv = (TextView) activity.findViewById(R.id.activity_detail_no_map);
            tv.setVisibility(View.VISIBLE);
        }
    }
}
