/*
 * Picker screen that returns one activity-type code to its caller and closes. Each click handler
 * puts a fixed integer under "SelectType" in the result extras, sets RESULT_OK and finishes.
 * ActivityTracker reads that key in onActivityResult and maps the code to an icon and a title.
 * Leaving with Back sets no result, so the caller gets RESULT_CANCELED and keeps its current type.
 */
package com.melridor.run.second.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.melridor.run.second.R;

public class ActivityTrackerSelectType extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activitytrackerselecttype);
    }

    public void onRunningClicked(View v) {
        Intent r = new Intent();
        // assign result type
        Bundle b = new Bundle();
        // 1 is running, the same code ActivityTracker uses as its default and fallback.
        b.putInt("SelectType", 1);
        r.putExtras(b);
        setResult(RESULT_OK, r);
        finish();
    }

    public void onWalkClicked(View v) {
        Intent r = new Intent();
        // assign result type
        Bundle b = new Bundle();
        // 8 must match the walking case in ActivityTracker's icon and title switches. A code
        // missing there would show the running icon with the title "New Activity".
        b.putInt("SelectType", 8);
        r.putExtras(b);
        setResult(RESULT_OK, r);
        finish();
    }

    public void onHalfMarathlonClicked(View v) {
        Intent r = new Intent();
        // assign result type
        Bundle b = new Bundle();
        b.putInt("SelectType", 6);
        r.putExtras(b);
        setResult(RESULT_OK, r);
        finish();
    }

    public void onMarathlonClicked(View v) {
        Intent r = new Intent();
        // assign result type
        Bundle b = new Bundle();
        b.putInt("SelectType", 5);
        r.putExtras(b);
        setResult(RESULT_OK, r);
        finish();
    }

    public void onCyclingClicked(View v) {
        Intent r = new Intent();
        // assign result type
        Bundle b = new Bundle();
        b.putInt("SelectType", 2);
        r.putExtras(b);
        setResult(RESULT_OK, r);
        finish();
    }

    public void onHikingClicked(View v) {
        Intent r = new Intent();
        // assign result type
        Bundle b = new Bundle();
        b.putInt("SelectType", 7);
        r.putExtras(b);
        setResult(RESULT_OK, r);
        finish();
    }

    public void onIndoorRunningClicked(View v) {
        Intent r = new Intent();
        // assign result type
        Bundle b = new Bundle();
        b.putInt("SelectType", 9);
        r.putExtras(b);
        setResult(RESULT_OK, r);
        finish();
    }

    public void onIndoorCyclingClicked(View v) {
        Intent r = new Intent();
        // assign result type
        Bundle b = new Bundle();
        // The codes are not consecutive: 3, 4 and 10 are never produced here. Any new type
        // therefore needs a matching case in both of ActivityTracker's switches.
        b.putInt("SelectType", 11);
        r.putExtras(b);
        setResult(RESULT_OK, r);
        finish();
    }
}
