/*
 * Opens a detail screen for the tapped row of the activity list. The screen is chosen from the
 * record's sport type, source name and swim stroke type, and the record's activity id is passed
 * under the "ActivityID" extra. The branches are tested in order, so the first match wins.
 */
package com.melridor.run.second.ui;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

class ActivityItemClickListener implements AdapterView.OnItemClickListener {

    final ListActivitiesActivity activity;


    ActivityItemClickListener(ListActivitiesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> listView, View view, int position,
                            long rowId) {
        // Sport type 4 goes to the triathlon screen only when the source name matches one of three
        // listed names, ignoring case. Other sport-type-4 records fall through to the later
        // checks.
        if (activity.activities.get(position).getSportType() == 4
                && (activity.activities.get(position).getSourceName().equalsIgnoreCase("GoWatch820i") ||
                activity.activities.get(position).getSourceName().equalsIgnoreCase("GoWatchXPRO") ||
                activity.activities.get(position).getSourceName().equalsIgnoreCase("GoWatch790"))) {

            activity.startActivity(new Intent(activity,
                    TriathlonDetailActivity.class).putExtra("ActivityID",
                    activity.activities.get(position).getActivityId()));
        } else if (activity.activities.get(position).getSportType() == 32) {
            activity.startActivity(new Intent(activity,
                    TrafficDetailActivity.class).putExtra("ActivityID",
                    activity.activities.get(position).getActivityId()));
        } else if (activity.activities.get(position).getSportType() == 3
                && activity.activities.get(position).getSummary().getSwimStats().getStrokeType() != -1) {

            // Sport type 3 uses the swimming screen only when the summary's stroke type is not -1.
            activity.startActivity(new Intent(activity,
                    ActivityDetailForSwimmingActivity.class).putExtra(
                    "ActivityID", activity.activities.get(position).getActivityId()));
        } else {

            // Any record that no earlier branch matched ends here, including sport type 3 with
            // stroke type -1.
            activity.startActivity(new Intent(activity,
                    ActivityDetailActivity.class).putExtra("ActivityID",
                    activity.activities.get(position).getActivityId()));
        }
    }
}
