/*
 * Screen that runs one workout session: it checks that user settings are loaded, binds to
 * ActivityTrackerService, fills every stat view with zeroed defaults and then drives the session
 * through the service binder. Start, pause and stop buttons call into trackerBinder with
 * trackerListener, and the running state the binder reports decides whether start or pause is
 * shown. The activity type is picked before the first start through ActivityTrackerSelectType,
 * whose integer result is mapped here to an icon and a title. Stopping a started session shows a
 * progress dialog and confirms on a background thread. Stopping before a start, or with no binder,
 * unbinds and leaves the screen, and the Back key is routed to this same stop path.
 */
package com.melridor.run.second.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.utils.XLabels;
import com.melridor.run.second.R;
import com.melridor.run.second.tracker.ActivityTrackerService;
import com.melridor.run.second.ui.data.ProgressDialogHelper;
import com.melridor.run.second.util.RunUtils;

import java.util.ArrayList;
import java.util.Date;

public class ActivityTracker extends Activity {
    private ImageView startButton, pauseButton, stopButton;
    private TextView descText;
    private ImageView activityTypeIcon;
    private TextView activityTypeText;
    TextView totalTimeText;
    ImageView gpsIcon;
    TextView upperAvgPaceText;
    private TextView upperAvgPaceUnitText;
    TextView caloriesText, distanceText;
    private TextView distanceUnitText;
    TextView currentPaceText;
    private TextView currentPaceUnitText;
    TextView downerAvgPaceText;
    private TextView downerAvgPaceUnitText;
    TextView avgSpeedText;
    private TextView avgSpeedUnitText;
    BarChart paceHistoryChart;
    AlertDialog.Builder dialogBuilder;

    /**
     * Built with this activity when the object is created; onStopClicked shows it before the
     * confirm thread starts, and onDestroy dismisses it.
     */
    ProgressDialogHelper stopController = new ProgressDialogHelper(this);

    TextToSpeech tts;
    /**
     * Set on the first start and never cleared in this class; once true, start clicks resume
     * instead of starting, and the type picker no longer opens.
     */
    boolean started = false;
    // 1 = running
    private int activityType = 1;
    /**
     * Request code that tells the type-picker result apart from the text-to-speech data check,
     * which uses 7784.
     */
    private final int selectTypeRequestCode = 8794;
    private final int defaultFlag = 0;

    private ServiceConnection serviceConnection = new TrackerServiceConnection(this);
    ActivityTrackerService.ActivityTrackerBinder trackerBinder;

    /**
     * When true, the next onResume leaves the screen through onBackPressed before the resume
     * completes.
     */
    boolean exitOnResume = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without loaded settings, the unit and gid lookups below would throw on null. The screen
        // therefore hands off to the splash screen and returns before binding the service or
        // finding any view.
        if(RunUtils.userSettings == null) {
            startActivity(new Intent(this, SplashActivity.class));
            finish();
            return;
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Intent i = new Intent(this, ActivityTrackerService.class);
        // BIND_AUTO_CREATE creates the service if it is not already running; serviceConnection is
        // the object told about the connection.
        bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
        setContentView(R.layout.activity_activitytracker);

        startButton = (ImageView)findViewById(R.id.img_activitytracker_btn_start);
        pauseButton =(ImageView)findViewById(R.id.img_activitytracker_btn_pause);
        stopButton = (ImageView)findViewById(R.id.img_activitytracker_btn_stop);

        descText = (TextView)findViewById(R.id.tv_activitytracker_desc);

        activityTypeIcon = (ImageView)findViewById(R.id.img_activitytracker_activitytype);
        activityTypeText = (TextView)findViewById(R.id.tv_activitytracker_activitytype);

        totalTimeText = (TextView)findViewById(R.id.tv_activitytracker_totaltime);
        gpsIcon = (ImageView)findViewById(R.id.img_activitytracker_gps);

        upperAvgPaceText = (TextView)findViewById(R.id.tv_activitytracker_upper_avergae_pace);
        upperAvgPaceUnitText = (TextView)findViewById(R.id.tv_activitytracker_upper_avergae_pace_unit);
        caloriesText = (TextView)findViewById(R.id.tv_activitytracker_calories);
        paceHistoryChart = (BarChart)findViewById(R.id.barchar_activitytracker_pacehistory);

        distanceText = (TextView)findViewById(R.id.tv_activitytracker_distance);
        distanceUnitText = (TextView)findViewById(R.id.tv_activitytracker_distance_unit);
        currentPaceText = (TextView)findViewById(R.id.tv_activitytracker_currentpace);
        currentPaceUnitText = (TextView)findViewById(R.id.tv_activitytracker_currentpace_unit);
        downerAvgPaceText = (TextView)findViewById(R.id.tv_activitytracker_downer_avergae_pace);
        downerAvgPaceUnitText = (TextView)findViewById(R.id.tv_activitytracker_downer_avergae_pace_unit);
        avgSpeedText = (TextView)findViewById(R.id.tv_activitytracker_avergae_speed);
        avgSpeedUnitText = (TextView)findViewById(R.id.tv_activitytracker_avergae_speed_unit);

        // Every view must already be found, since resetViews writes to each of them.
        resetViews();

        // Asks the platform whether text-to-speech voice data is installed. The answer returns to
        // onActivityResult under 7784, and a device with no handler for this action gets a toast
        // instead.
        Intent checkIntent = new Intent();
        checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
        try {
            startActivityForResult(checkIntent, 7784);
        } catch(ActivityNotFoundException e) {
            Toast.makeText(getApplicationContext(), "Unsupport TTS", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onResume() {
        if(exitOnResume)
            onBackPressed();
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if(requestCode == selectTypeRequestCode && resultCode == Activity.RESULT_OK) {
            // Read only on RESULT_OK, so a picker closed with Back leaves the current type. A
            // result without the key falls back to 1, running.
            activityType = data.getExtras().getInt("SelectType", 1);
            refreshActivityType();

        } else if (requestCode == 7784) {
            if (resultCode != TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                Toast.makeText(getApplicationContext(), "TTS missing data (no Google TTS Found"
                        , Toast.LENGTH_SHORT).show();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        stopController.dismiss();

        // unbindService throws when the connection is not bound, for example after exitTracker has
        // already unbound it or after onCreate returned early. The exception is ignored so that
        // destruction completes.
        try {
            unbindService(serviceConnection);
        } catch(Exception e) {}
        super.onDestroy();
    }

    /**
     * Puts the screen into its pre-session state: running type, start button shown, the current
     * time as the description, and zero or "--" in every stat.
     */
    private void resetViews() {
        activityType = 1;

        startButton.setVisibility(View.VISIBLE);
        pauseButton.setVisibility(View.GONE);
        stopButton.setImageResource(R.drawable.btn_stop3);

        descText.setText(RunUtils.formatDateAmPm(new Date()));

        refreshActivityType();

        totalTimeText.setText("00:00");
        gpsIcon.setImageResource(R.drawable.gps_0);

        upperAvgPaceText.setText("--");
        // A unit setting of 0 selects kilometres and any other value selects miles; the same test
        // picks every unit label below.
        upperAvgPaceUnitText.setText("Avg " + getString(RunUtils.userSettings.getUnitSetting() ==
                0 ? R.string.ui_layout_unit_km : R.string.ui_layout_unit_mi));
        caloriesText.setText("0");

        int[] paceHistoryValues = new int[16];
        for(int i = 0;i < paceHistoryValues.length; i++)
            paceHistoryValues[i] = 0;
        // buildPaceData runs first as the argument, so maxBarValue is already reset to 1 when
        // setupChart reads it. With sixteen zeros this gives a 0 to 30 axis.
        setupChart(paceHistoryChart, buildPaceData(paceHistoryValues));

        distanceText.setText("0");
        distanceUnitText.setText(RunUtils.userSettings.getUnitSetting() == 0 ?
                R.string.ui_layout_unit_km : R.string.ui_layout_unit_mi);
        currentPaceText.setText("--");
        currentPaceUnitText.setText(RunUtils.userSettings.getUnitSetting() == 0 ?
                R.string.ui_layout_unit_km : R.string.ui_layout_unit_mi);
        downerAvgPaceText.setText("--");
        downerAvgPaceUnitText.setText(RunUtils.userSettings.getUnitSetting() == 0 ?
                R.string.ui_layout_unit_km : R.string.ui_layout_unit_mi);
        avgSpeedText.setText("0");
        avgSpeedUnitText.setText(RunUtils.userSettings.getUnitSetting() == 0 ?
                R.string.ui_layout_unit_km_hr : R.string.ui_layout_unit_mi_hr);
    }

    private void refreshActivityType() {
        activityTypeIcon.setImageResource(getActivityIcon());
        activityTypeText.setText(getActivityTitle());
    }

    void setupChart(BarChart pBar, BarData barData) {
        // A missing chart or empty data leaves the chart untouched.
        if (pBar == null || barData.getYValCount() == 0 || barData.getDataSetCount() == 0)
            return;

        pBar.setData(barData);
        // disable value highlighting
        pBar.setHighlightEnabled(false);
        pBar.setDrawVerticalGrid(false);
        pBar.setDrawGridBackground(false);
        // disable description text
        pBar.setDescription("");
        // disable interaction
        pBar.setTouchEnabled(false);
        pBar.setDragScaleEnabled(false);
        pBar.setDoubleTapToZoomEnabled(false);

        pBar.setBackgroundColor(Color.parseColor("#f9f4f2"));

        pBar.setDrawLegend(false);

        pBar.setDrawXLabels(false);
        pBar.getXLabels().setPosition(XLabels.XLabelPosition.BOTTOM);
        pBar.setDrawYLabels(false);
        pBar.setDrawYValues(false);
        pBar.setDrawBorder(false);
        pBar.setDrawHorizontalGrid(false);

        pBar.setStartAtZero(true);
        // A maxBarValue of 1 means no bar went above 1, as with all zeros, so a fixed top of 30 is
        // used and small values draw short. Otherwise the top is the largest value, so a maximum
        // of 12 gives 0 to 12.
        pBar.setYRange(0, maxBarValue == 1 ? 30 : maxBarValue, false);
        pBar.invalidate();
    }

    /**
     * Largest bar value seen by the latest buildPaceData, never below 1. setupChart reads it, so
     * building the data must come before setting up the chart.
     */
    private int maxBarValue = 1;
    BarData buildPaceData(int[] paceHistoryValues) {
        maxBarValue = 1;
        ArrayList<String> xValues = new ArrayList<String>();
        // X labels are only the indices "0" to "n-1".
        for (int i = 0; i < paceHistoryValues.length; i++)
            xValues.add(String.format("%d", i));

        // values are added in reverse order
        ArrayList<BarEntry> yValues = new ArrayList<BarEntry>();
        for (int i = 0; i < paceHistoryValues.length; i++) {
            // Entry i takes the element counted from the end, so {3,5,9} becomes 9 at x 0, 5 at x
            // 1 and 3 at x 2.
            int v = paceHistoryValues[paceHistoryValues.length - i - 1];
            maxBarValue = v > maxBarValue ? v : maxBarValue;
            yValues.add(new BarEntry(v, i));
        }

        BarDataSet set1 = new BarDataSet(yValues, "");
        // Sixteen colors, one per history slot, and only the last one differs. With the sixteen
        // values from resetViews, that color goes to the last bar, which holds
        // paceHistoryValues[0].
        set1.setColors(new int[]{
                Color.parseColor("#2ec9d6"),
                Color.parseColor("#2ec9d6"),
                Color.parseColor("#2ec9d6"),
                Color.parseColor("#2ec9d6"),
                Color.parseColor("#2ec9d6"),
                Color.parseColor("#2ec9d6"),
                Color.parseColor("#2ec9d6"),
                Color.parseColor("#2ec9d6"),
                Color.parseColor("#2ec9d6"),
                Color.parseColor("#2ec9d6"),
                Color.parseColor("#2ec9d6"),
                Color.parseColor("#2ec9d6"),
                Color.parseColor("#2ec9d6"),
                Color.parseColor("#2ec9d6"),
                Color.parseColor("#2ec9d6"),
                Color.parseColor("#f7b52c"),
        });
        set1.setBarSpacePercent(20f);
        set1.setHighLightAlpha(0);

        return new BarData(xValues, set1);
    }

    /**
     * Shows pause while running and start otherwise. It is called with the binder's own running
     * state after a start or resume.
     */
    void setRunning(boolean running) {
        if(running) {
            startButton.setVisibility(View.GONE);
            pauseButton.setVisibility(View.VISIBLE);
            stopButton.setImageResource(R.drawable.activity_tracker_stop_button);
        } else {
            startButton.setVisibility(View.VISIBLE);
            pauseButton.setVisibility(View.GONE);
            stopButton.setImageResource(R.drawable.activity_tracker_stop_button);
        }
    }

    public void onBackClicked(View v) {
        // Back always goes through the stop path, so a started session is confirmed rather than
        // dropped.
        onStopClicked(null);
    }

    public void onActivityTypeClicked(View v) {
        // The type can only change before the first start. The choice comes back through
        // onActivityResult under selectTypeRequestCode.
        if(!started)
            startActivityForResult(new Intent(this, ActivityTrackerSelectType.class), selectTypeRequestCode);
    }

    /**
     * Maps the type codes returned by ActivityTrackerSelectType to icons; any unlisted code keeps
     * the running icon.
     */
    private int getActivityIcon() {
        int iconId = R.drawable.btn_run;
        switch(activityType) {
            case 2: // cycling
                iconId = R.drawable.btn_bike;
                break;

            case 11: // indoor cycling
                iconId = R.drawable.btn_indoor_bike;
                break;

            case 8: // walking
                iconId = R.drawable.btn_walk;
                break;

            case 7: // hiking
                iconId = R.drawable.btn_mountaineer;
                break;

            case 1: // running
                iconId = R.drawable.btn_run;
                break;

            case 9: // indoor running
                iconId = R.drawable.btn_indoor_run;
                break;

            case 5: // marathon
                iconId = R.drawable.btn_42;
                break;

            case 6: // half marathon
                iconId = R.drawable.btn_21;
                break;
        }

        return iconId;
    }

    private String getActivityTitle() {
        // Fallback for any code not listed below. The title returned here is also sent as the
        // session title on start.
        String title = "New Activity";
        switch(activityType) {
            case 2:
                title = getString(R.string.STRING_M10_MSG_TYPE_CYCLING);
                break;

            case 11:
                title = getString(R.string.STRING_M10_MSG_TYPE_INDOOR_CYCLING);
                break;

            case 8:
                title = getString(R.string.STRING_M10_MSG_TYPE_WALKING);
                break;

            case 7:
                title = getString(R.string.STRING_M10_MSG_TYPE_HIKING);

                break;

            case 1:
                title = getString(R.string.STRING_M10_MSG_TYPE_RUNNING);

                break;

            case 9:
                title = getString(R.string.STRING_M10_MSG_TYPE_INDOOR_RUNNING);

                break;

            case 5:
                title = getString(R.string.STRING_M10_MSG_TYPE_MARATHLON);

                break;

            case 6:
                title = getString(R.string.STRING_M10_MSG_TYPE_HALF_MARATHLON);

                break;
        }

        return title;
    }

    /**
     * The first press starts a session with the unit setting, gid, type and title, and later
     * presses resume it. Button state follows the binder's isRunning rather than assuming the call
     * worked.
     */
    public void onStatrandResumeClicked(View v) {
        if(trackerBinder != null) {
            if(!started) {
                started = true;
                trackerBinder.startSession(trackerListener, RunUtils.userSettings.getUnitSetting(),
                        RunUtils.userSettings.getGid(), activityType, getActivityTitle());
            } else
                trackerBinder.resumeSession(trackerListener, RunUtils.userSettings.getUnitSetting());

            setRunning(trackerBinder.isRunning());
        } else {
            handleNoService();
        }
    }

    /**
     * Listener passed with every start, resume and pause call to the binder.
     */
    ActivityTrackerService.StatsCallback trackerListener = new TrackerStatusCallback(this);
    public void onPasueClicked(View v) {
        if(trackerBinder != null) {
            // The second argument is true only when this method is called from code with a null
            // view, not from a click.
            trackerBinder.pauseSession(trackerListener, v == null);
            runOnUiThread(new TrackerUpdateRunnable(this));
        } else
            handleNoService();
    }

    Long startTimeMillis = 0L;
    public void onStopClicked(View v) {
        if(trackerBinder != null) {
            // A started session shows the progress dialog and hands confirmation to
            // ConfirmStopRunnable on a new thread, off the UI thread.
            if(started) {
                stopController.showDialog(true);
                new Thread(new ConfirmStopRunnable(this)).start();
            } else
                exitTracker();
        } else {
            // Without a binder, the screen is left anyway.
            handleNoService();
            exitTracker();
        }
    }

    /**
     * Unbinds before leaving; an exception from a binding that is already released is ignored.
     */
    private void exitTracker() {
        try {
            unbindService(serviceConnection);
        } catch(Exception e) {}

        onBackPressed();
    }

    final void handleNoService() {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean r = true;
        // Key code 4 goes to onBackClicked and is reported as handled; every other key gets the
        // default handling.
        if(keyCode == 4)
            onBackClicked(null);
        else
            r = super.onKeyDown(keyCode, event);
        return r;
    }
}
