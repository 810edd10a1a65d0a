/*
 * Updates TrafficDetailActivity's map area from a handled message. Message what 0 shows
 * mapBackground in mapPlaceholder and hides the no-map text. Any other value hides the map
 * fragment's view and shows the placeholder with the preset drawable and the no-map text. These
 * values match what MapImageLoader sends: 0 after a successful download and 1 otherwise.
 */
package com.melridor.run.second.ui;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.melridor.run.second.R;

class TrafficDetailHandler extends Handler {
    final TrafficDetailActivity activity;

    TrafficDetailHandler(TrafficDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 0) {
            // The map fragment is shown over the placeholder only when play services are available
            // and activity.activity's sport type is neither 9 nor 11. In every what-0 case the
            // placeholder still receives mapBackground.
            if (activity.isPlayServicesAvailable() &&
                    activity.activity.getSportType() != 9 &&
                    activity.activity.getSportType() != 11) {
                if (activity.mapFragment != null && activity.mapFragment.getView() != null)
                    activity.mapFragment.getView().setVisibility(View.VISIBLE);
                if (activity.mapPlaceholder != null)
                    activity.mapPlaceholder.setVisibility(View.INVISIBLE);
            }

            activity.mapPlaceholder.setImageDrawable(activity.mapBackground);
            TextView tv = (TextView) activity.findViewById(R.id.activity_detail_no_map);
            tv.setVisibility(View.INVISIBLE);
        } else {
            if (activity.mapFragment != null && activity.mapFragment.getView() != null)
                activity.mapFragment.getView().setVisibility(View.INVISIBLE);
            if (activity.mapPlaceholder != null)
                activity.mapPlaceholder.setVisibility(View.VISIBLE);
            activity.mapPlaceholder.setImageResource(R.drawable.bg_map_preset);

            TextView tv = (TextView) activity.findViewById(R.id.activity_detail_no_map);
            tv.setVisibility(View.VISIBLE);
        }
    }
}
