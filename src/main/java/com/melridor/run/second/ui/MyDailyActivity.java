/*
 * Shows one selected day's activity in one of three switchable panels (steps, calories, weight),
 * plus a mood summary, reading records through RunUtils.deviceManager and preferences through
 * RunUtils.userSettings. onCreate inflates all six panel views once and caches their child
 * widgets. refreshView then recomputes the day's totals and swaps the matching upper and middle
 * views into two containers. The selected date moves by arrow buttons or by horizontal swipes
 * caught in dispatchTouchEvent, and each move goes through refreshView. Cloud sync starts on every
 * resume and again whenever the selection moves a week before the last load point.
 */
package com.melridor.run.second.ui;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.utils.Highlight;
import com.github.mikephil.charting.utils.XLabels;
import com.melridor.run.second.R;
import com.melridor.run.second.auth.callback.AuthCallbacks;
import com.melridor.run.second.data.ActivityRecord2;
import com.melridor.run.second.data.ReportRecord;
import com.melridor.run.second.data.StepGoalRecord;
import com.melridor.run.second.data.WeightEntry;
import com.melridor.run.second.ui.data.TotalSummary;
import com.melridor.run.second.util.RunUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * Holds the selected date and the active tab as mutable state. Every view update runs through
 * refreshView so that the date label, header totals and panel stay consistent with each other.
 */
public class MyDailyActivity extends Activity {

    /**
     * Spans in seconds, matching the second-based timestamps below; for example oneWeekSeconds =
     * 86400 * 7 = 604800.
     */
    private final long oneDaySeconds = 60 * 60 * 24;
    private final long twoDaysSeconds = oneDaySeconds * 2;
    private final long oneWeekSeconds = oneDaySeconds * 7;
    private final long twoWeeksSeconds = oneDaySeconds * 14;
    private Long todayTimestamp; //UTC seconds
    /**
     * Anchor for reloading: refreshView restarts cloud sync and moves this value whenever the
     * selected timestamp falls one week or more before it.
     */
    Long lastLoadTimestamp; //UTC seconds
    /**
     * Moved one day at a time by the arrow handlers and swipes; its millisecond value is also
     * handed to the mood screen.
     */
    private Date selectedDate; //Local Date;
    /**
     * Panel views are inflated once in onCreate and re-attached to upperContainer and
     * middleContainer by refreshView; each upper/middle pair belongs to one StatType.
     */
    private View stepsUpperView;
    private View stepsMiddleView;
    private View caloriesUpperView;
    private View caloriesMiddleView;
    private View weightUpperView;
    private View weightMiddleView;
    private StatType currentType = StatType.steps;
    /**
     * Tab shown by the last full redraw. refreshView compares it with currentType, so a tab switch
     * forces a rebuild even when every header text is unchanged.
     */
    private StatType lastType = currentType;
    /**
     * Y-axis bounds for the weight chart, written by buildWeightChartData and read by
     * drawLineChart through setYRange, so the builder must run first.
     */
    private float chartMaxY = 0;
    private float chartMinY = 0;
    /**
     * Filled from the string_mood array. A stored mood matches one of these names by
     * case-insensitive equality, and its index then selects from moodStringIds and moodIconIds, so
     * the array must hold no more than five names.
     */
    private String[] moodNames;
    private final int[] moodStringIds = {R.string.STRING_M1_14_MOOD_1, R.string.STRING_M1_14_MOOD_2,
            R.string.STRING_M1_14_MOOD_3,
            R.string.STRING_M1_14_MOOD_4, R.string.STRING_M1_14_MOOD_5};
    /**
     * Icons are listed in the reverse order of the strings, so mood index 0 shows ic_mood_s_5 and
     * index 4 shows ic_mood_s_1.
     */
    private final int[] moodIconIds = {R.drawable.ic_mood_s_5, R.drawable.ic_mood_s_4,
            R.drawable.ic_mood_s_3, R.drawable.ic_mood_s_2, R.drawable.ic_mood_s_1};

    private LinearLayout dailyContainer;
    private TextView dateText;
    private ImageView dateAfterIcon;
    private ImageView moodIcon;
    private TextView moodCommentText;
    private TextView moodTypeText;
    private RelativeLayout upperContainer;
    private RelativeLayout middleContainer;

    private TextView stepsText;
    private TextView caloriesText;
    private TextView weightText;
    private TextView weightUnitLabel;

    private LinearLayout stepsTab;
    private LinearLayout caloriesTab;
    private LinearLayout weightTab;

    private BarChart stepsChart;
    private LineChart weightChart;

    private ProgressBar stepsProgress;
    private TextView stepsValueText;
    private TextView stepsDistanceText;
    private TextView stepsDistanceUnitText;
    private ImageView stepsGoalIcon;
    private TextView stepsGoalText;

    private ProgressBar runProgress;
    private ProgressBar walkProgress;
    private ProgressBar otherProgress;
    private TextView totalCaloriesText;
    private TextView runCaloriesText;
    private TextView walkCaloriesText;
    private TextView otherCaloriesText;
    private TextView caloriesTotalValue;

    private TextView weightValueText;
    private TextView weightUnitValueText;
    private TextView bmiText;

    /**
     * Minimum horizontal travel for a swipe, set to one tenth of the screen width. It is static,
     * so all instances share it, and it stays 0 until onCreate sets it.
     */
    private static int touchSlop = 0;
    /**
     * X position of the last ACTION_DOWN; -1 marks that no gesture is in progress.
     */
    private float lastTouchX = -1;
    private boolean isSwiping = false;

    /**
     * The same listener object is handed to RunUtils.startCloudSync each time a sync starts.
     */
    private AuthCallbacks.LoginCallback dataListener = new DailyReportSyncCallback(this);

    Handler refreshHandler = new DailyReportHandler(this);

    /**
     * Turns a horizontal drag anywhere on the screen into day navigation before child views see
     * it. A gesture counts only if at least one MOVE arrived and the finger ended more than
     * touchSlop pixels away horizontally. For example, on a 1080-pixel-wide screen touchSlop is
     * 108, so DOWN at x=500 and UP at x=700 moves to the previous day. A completed swipe returns
     * false without calling super, so children never receive that UP; all other events pass
     * through unchanged.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        boolean ret = false;

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isSwiping = false;
                lastTouchX = ev.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                // Any move marks the gesture as a swipe candidate; the distance is checked only on
                // UP.
                if (isSwiping == false) {
                    isSwiping = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (isSwiping == true && Math.abs(ev.getX() - lastTouchX) > touchSlop) {
                    // Dragging right shows the previous day, and dragging left asks for the next
                    // day, which onTomorrowClicked may refuse.
                    if ((ev.getX() > lastTouchX)) {
                        onYesterdayClicked(null);
                    }
                    else {
                        onTomorrowClicked(null);
                    }
                    return ret;
                }
                else {
                    // Taps and short drags reset the gesture state and fall through to normal
                    // dispatch.
                    isSwiping = false;
                    lastTouchX = -1;
                }
                break;

            default:
                break;

        }

        ret = super.dispatchTouchEvent(ev);
        return ret;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Swipe threshold is 10% of the display width, e.g. a 720-pixel-wide screen gives 72.
        touchSlop = (int) (metrics.widthPixels / 10f);

        moodNames = getResources().getStringArray(R.array.string_mood);

        // Today's midnight in epoch seconds, fixed for the activity's lifetime; the date labels
        // and the forward-navigation limit compare against it.
        todayTimestamp = RunUtils.startOfDay(new Date()).getTime() / 1000;
        selectedDate = new Date();
        // Starting the load anchor at now means the first extra sync happens once the user has
        // gone back seven days.
        lastLoadTimestamp = selectedDate.getTime() / 1000;

        setContentView(R.layout.activity_mydaily);

        dailyContainer = (LinearLayout) findViewById(R.id.ll_mydaily);
        dateText = (TextView) findViewById(R.id.tv_mydaily_date);
        dateAfterIcon = (ImageView) findViewById(R.id.img_mydaily_date_after);
        moodIcon = (ImageView) findViewById(R.id.img_mydaily_mood);
        moodCommentText = (TextView) findViewById(R.id.tv_mydaily_mood_user_comment);
        moodTypeText = (TextView) findViewById(R.id.tv_mydaily_mood_type_description);

        stepsText = (TextView) findViewById(R.id.tv_my_daily_buttom_step);
        caloriesText = (TextView) findViewById(R.id.tv_my_daily_buttom_calories);
        weightText = (TextView) findViewById(R.id.tv_my_daily_buttom_weight);
        weightUnitLabel = (TextView) findViewById(R.id.tv_my_daily_buttom_weight_unit);

        upperContainer = (RelativeLayout) findViewById(R.id.rl_mydaily_upperview);
        middleContainer = (RelativeLayout) findViewById(R.id.rl_mydaily_middleview);

        // Panels are inflated without a parent because refreshView attaches only whichever pair is
        // active.
        LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        stepsUpperView = inflater.inflate(R.layout.item_mydaily_steps_upper, null);
        stepsMiddleView = inflater.inflate(R.layout.item_mydaily_steps_middle, null);
        caloriesUpperView = inflater.inflate(R.layout.item_mydaily_calories_upper, null);
        caloriesMiddleView = inflater.inflate(R.layout.item_mydaily_calories_middle, null);
        weightUpperView = inflater.inflate(R.layout.item_mydaily_weight_upper, null);
        weightMiddleView = inflater.inflate(R.layout.item_mydaily_weight_middle, null);

        stepsTab = (LinearLayout) findViewById(R.id.ll_mydaily_steps);
        caloriesTab = (LinearLayout) findViewById(R.id.ll_mydaily_calories);
        weightTab = (LinearLayout) findViewById(R.id.ll_mydaily_weight);

        // Child widgets are looked up in the detached panels once here, so the references stay
        // valid while panels are swapped in and out.
        stepsProgress = (ProgressBar) stepsUpperView.findViewById(R.id.progressbar_mydaily_itemsteps);
        stepsValueText = (TextView) stepsUpperView.findViewById(R.id.tv_mydaily_itemsteps_value);
        stepsDistanceText = (TextView) stepsUpperView.findViewById(R.id.tv_mydaily_itemsteps_distance_value);
        stepsDistanceUnitText = (TextView) stepsUpperView.findViewById(R.id.tv_mydaily_itemsteps_distance_unit);
        stepsGoalText = (TextView) stepsUpperView.findViewById(R.id.tv_mydaily_itemsteps_goal_value);
        stepsGoalIcon = (ImageView) stepsUpperView.findViewById(R.id.img_mydaily_itemsteps_goal);
        stepsChart = (BarChart) stepsMiddleView.findViewById(R.id.barchar_mydaily_steps);

        runProgress = (ProgressBar) caloriesUpperView.findViewById(R.id.progressbar_mydaily_itemcalories_run);
        walkProgress = (ProgressBar) caloriesUpperView.findViewById(R.id.progressbar_mydaily_itemcalories_walk);
        otherProgress = (ProgressBar) caloriesUpperView.findViewById(R.id.progressbar_mydaily_itemcalories_other);
        totalCaloriesText = (TextView) caloriesUpperView.findViewById(R.id.tv_mydaily_itemcalories_total_calories);

        runCaloriesText = (TextView) caloriesMiddleView.findViewById(R.id.tv_mydaily_calories_run);
        walkCaloriesText = (TextView) caloriesMiddleView.findViewById(R.id.tv_mydaily_calories_walk);
        otherCaloriesText = (TextView) caloriesMiddleView.findViewById(R.id.tv_mydaily_calories_other);
        caloriesTotalValue = (TextView) caloriesMiddleView.findViewById(R.id.tv_mydaily_calories_total);

        weightChart = (LineChart) weightUpperView.findViewById(R.id.barchar_mydaily_weight);
        weightValueText = (TextView) weightMiddleView.findViewById(R.id.tv_mydaily_weight);
        weightUnitValueText = (TextView) weightMiddleView.findViewById(R.id.tv_mydaily_weight_unit);
        bmiText = (TextView) weightMiddleView.findViewById(R.id.tv_mydaily_bmi);

        currentType = StatType.steps;


        // The sync guide dialog appears while "isNeedShowed" is true (true when unset). More than
        // 24 hours in milliseconds must also have passed since "CheckShowStepGuideTime", which
        // reads 0 when unset, so a first launch qualifies. What each button records is left to the
        // two listener classes.
        if(getSharedPreferences("CheckShowStepGuide", MODE_MULTI_PROCESS).getBoolean("isNeedShowed", true)) {
            Long currentTime = new Date().getTime();
            Long checkShowStepGuideTime = getSharedPreferences("CheckShowStepGuide", MODE_MULTI_PROCESS).getLong("CheckShowStepGuideTime", 0);
            if ((currentTime - checkShowStepGuideTime) > 60 * 60 * 24 * 1000) {

                // No dialog is built once the activity is already closing.
                if (!isFinishing()) {
                    new AlertDialog.Builder(this)
                            .setMessage(R.string.STRING_M1_10_MSG_SYNC)
                            .setCancelable(false)
                            .setNegativeButton(R.string.STRING_M1_10_MSG_SYNC_NOT_AGAIN, new StepGuideDismissClickListener(this))
                            .setPositiveButton(R.string.STRING_M1_10_MSG_SYNC_OK, new StepGuideLaterClickListener(this))
                            .show();
                }
            }
        }
    }

    @Override
    protected void onResume() {

        // Redraws from stored records first, then starts a cloud sync with dataListener.
        refreshView();
        registerDataListener();
        super.onResume();
    }

    /**
     * Builds the 24-bar hourly steps chart for the selected day. Step records between the day's
     * start and end are summed into the bucket of their record time's local hour, so several
     * records in one hour add up. For example, 300 steps at 14:05 and 450 at 14:40 make bar 14
     * show 750. Empty hours keep a zero bar, and the labels are the plain hour numbers 0 to 23.
     */
    private BarData buildStepsChartData() {

        Date averageEndTime = RunUtils.startOfDay(new Date(selectedDate.getTime()));
        Date carlorieStartTime = RunUtils.endOfDay(new Date(selectedDate.getTime()));

        List<ActivityRecord2> dailyActivities = RunUtils.deviceManager
                .getStepRecordsBetween(averageEndTime.getTime(), carlorieStartTime.getTime());

        int[] tmpLast24Hours = new int[24];

        for (ActivityRecord2 activity : dailyActivities) {
            int hour_of_day = activity.getRecordTime().getHours();

            int steps = tmpLast24Hours[hour_of_day];
            tmpLast24Hours[hour_of_day] = steps + activity.getSteps();

        }

        ArrayList<String> chartHourLabels = new ArrayList<String>();

        for (int hourIndex = 0; hourIndex < tmpLast24Hours.length; hourIndex++) {

            chartHourLabels.add(String.format("%d", hourIndex));
        }

        ArrayList<BarEntry> chartBarEntries = new ArrayList<BarEntry>();

        for (int xAxis = 0; xAxis < tmpLast24Hours.length; xAxis++) {
            // BarEntry takes the value first and the x index second, so bar i carries hour i's
            // total.
            chartBarEntries.add(new BarEntry(tmpLast24Hours[xAxis], xAxis));

        }

        BarDataSet tmpChartBarDataSet = new BarDataSet(chartBarEntries, "");
        // Two colors that the chart library applies to successive bars in turn.
        tmpChartBarDataSet.setColors(new int[]{Color.parseColor("#d94227"), Color.parseColor("#f27820")});
        // Leaves 60% of each slot as space, which gives thin bars.
        tmpChartBarDataSet.setBarSpacePercent(60f);
        tmpChartBarDataSet.setHighLightAlpha(0);

        return new BarData(chartHourLabels, (BarDataSet) tmpChartBarDataSet);
    }

    /**
     * Applies the bar data and fixed styling, then redraws with a 700 ms vertical animation, the
     * same duration as the progress-bar animations. A null chart or empty data leaves the chart as
     * it was.
     */
    void drawBarChart(BarChart barChart, BarData barData) {
        if (barChart == null) {
            return;
        }

        if (barData.getYValCount() == 0 || barData.getDataSetCount() == 0) {
            return;
        }

        barChart.setData(barData);
        barChart.setHighlightEnabled(false);
        barChart.setDrawVerticalGrid(false);
        barChart.setDrawGridBackground(false);
        barChart.setDescription("");
        barChart.setTouchEnabled(true);
        // Touch stays enabled, but zooming and drag-scaling are off, keeping all 24 bars fixed in
        // view.
        barChart.setDragScaleEnabled(false);
        barChart.setDoubleTapToZoomEnabled(false);

        barChart.setBackgroundColor(Color.WHITE);
        barChart.setDrawLegend(false);

        barChart.setDrawXLabels(true);
        barChart.getXLabels().setPosition(XLabels.XLabelPosition.BOTTOM);

        barChart.setDrawYLabels(true);
        barChart.setDrawYValues(false); // No value labels on top of the bars.

        barChart.setDrawBorder(true);
        barChart.setStartAtZero(true);
        barChart.invalidate();
        barChart.animateY(700);
    }

    /**
     * Builds a weight line over a day-indexed window around the selected day S. The window starts
     * seven days before S. It ends at today's midnight when S is within a week of today, and seven
     * days after S otherwise. For example, S three days ago gives intervalsCount 10, and S thirty
     * days ago gives 14, so indices stay within the 15 slots. Empty slots are filled only at the
     * two ends. Also sets chartMinY and chartMaxY.
     */
    private LineData buildWeightChartData() {

        Date averageEndTime = RunUtils.startOfDay(new Date(selectedDate.getTime()));
        Long averageEndTimeSeconds = averageEndTime.getTime() / 1000;
        Long averageStartTimeSeconds = 0L;
        Long averageStartTime = 0L;
        Long averageEndTime2 = 0L;

        // Window end in milliseconds: today's midnight if S is at most a week before it, otherwise
        // S plus one week.
        if (todayTimestamp - averageEndTimeSeconds <= oneWeekSeconds)
            averageEndTime2 = todayTimestamp * 1000;
        else
            averageEndTime2 = (averageEndTimeSeconds + oneWeekSeconds) * 1000;
        // Window start is S minus one week, in milliseconds; when that is exactly zero the start
        // is 0 either way.
        if (averageEndTimeSeconds - oneWeekSeconds == 0) {
            averageStartTime = 0L;
        } else {
            averageStartTimeSeconds = averageEndTimeSeconds - oneWeekSeconds;
            averageStartTime = averageStartTimeSeconds * 1000;
        }

        Date carlorieStartTime2 = new Date(averageStartTime);
        RunUtils.startOfDay(averageEndTime);
        Date carlorieStartTime = RunUtils.endOfDay(new Date(averageEndTime2));

        List<WeightEntry> dailyActivities = RunUtils.deviceManager
                .getWeightRecordsBetween(carlorieStartTime2.getTime(), carlorieStartTime.getTime());

        // With no weight records, a single entry dated now and holding the settings weight is
        // added, so the chart has a point.
        if (dailyActivities.size() == 0) {
            WeightEntry dummyEntry = new WeightEntry();
            dummyEntry.setRecordTime(new Date());
            dummyEntry.setWeight(RunUtils.userSettings.getWeight());
            dailyActivities.add(dummyEntry);
        }

        float[] tmpLast24Hours = new float[15];

        // Number of whole days in the window; it becomes the last plotted index, e.g. 7 when S is
        // today.
        int intervalsCount = (int) ((averageEndTime2 - averageStartTime) / (DateUtils.DAY_IN_MILLIS));

        for (WeightEntry activity : dailyActivities) {
            // Each record lands in the slot of its whole-day offset from the window start
            // (compared in milliseconds), clamped to 0..14. A later record in the list for the
            // same day overwrites an earlier one.
            int xPos = (int) ((activity.getDateTime() - averageStartTime) / (DateUtils.DAY_IN_MILLIS));
            if (xPos > tmpLast24Hours.length - 1)
                xPos = tmpLast24Hours.length - 1;

            if (xPos < 0)
                xPos = 0;

            tmpLast24Hours[xPos] = activity.getWeight();
        }

        // The first slot falls back to the settings weight, so the line has a left end.
        if (tmpLast24Hours[0] == 0)
            tmpLast24Hours[0] = RunUtils.userSettings.getWeight();
        // If the last day is empty, it copies the nearest earlier non-empty slot, searching down
        // to index 1, and failing that uses the settings weight. For example, weights only at
        // slots 0 and 4 with intervalsCount 10 copy slot 4's value into slot 10.
        if (tmpLast24Hours[intervalsCount] == 0) {

            for (int i = intervalsCount; i != 0; i--) {
                if (tmpLast24Hours[i] != 0) {
                    tmpLast24Hours[intervalsCount] = tmpLast24Hours[i];
                    break;
                }
            }
            if (tmpLast24Hours[intervalsCount] == 0f)
                tmpLast24Hours[intervalsCount] = RunUtils.userSettings.getWeight();
        }

        // Labels cover all 15 slots even when fewer are plotted.
        ArrayList<String> chartHourLabels = new ArrayList<String>();

        for (int hourIndex = 0; hourIndex < tmpLast24Hours.length; hourIndex++) {

            chartHourLabels.add(String.format("%d", hourIndex));
        }

        ArrayList<Entry> chartBarEntries = new ArrayList<Entry>();
        chartMaxY = 0.0f;
        chartMinY = 0.0f;
        // Only non-zero slots up to intervalsCount become points, so days without a record are
        // skipped and the line joins their neighbours. Min and max start from slot 0, which was
        // filled above.
        for (int xAxis = 0; xAxis <= intervalsCount; xAxis++) {
            if (tmpLast24Hours[xAxis] != 0) {
                chartBarEntries.add(new Entry(tmpLast24Hours[xAxis], xAxis));
                if (xAxis == 0) {
                    chartMinY = tmpLast24Hours[xAxis];
                    chartMaxY = tmpLast24Hours[xAxis];
                } else {
                    if (tmpLast24Hours[xAxis] > chartMaxY)
                        chartMaxY = tmpLast24Hours[xAxis];
                    if (tmpLast24Hours[xAxis] < chartMinY)
                        chartMinY = tmpLast24Hours[xAxis];
                }
            }
        }

        // Pads the range unevenly; for example, weights from 68 to 72 give a y range of 55 to 82.
        chartMaxY = chartMaxY + 10;
        chartMinY = chartMinY - 13;

        LineDataSet chartLineDataSet = new LineDataSet(chartBarEntries, "");
        chartLineDataSet.setColor(Color.rgb(191, 231, 235));
        chartLineDataSet.setLineWidth(2f);
        chartLineDataSet.setDrawFilled(false);
        chartLineDataSet.setCircleSize(3f);
        chartLineDataSet.setCircleColor(Color.parseColor("#20bec6"));
        chartLineDataSet.setHighLightColor(Color.RED);

        ArrayList<LineDataSet> dataSets = new ArrayList<LineDataSet>();
        dataSets.add(chartLineDataSet);
        return new LineData(chartHourLabels, dataSets);
    }

    /**
     * Applies the weight data and styling. It must run after buildWeightChartData, because the y
     * range comes from chartMinY and chartMaxY. A null chart or empty data leaves the chart
     * unchanged, and unlike the bar chart there is no entry animation.
     */
    void drawLineChart(LineChart lineChart, LineData lineData) {
        if (lineChart == null) {
            return;
        }

        if (lineData.getYValCount() == 0 || lineData.getDataSetCount() == 0) {
            return;
        }

        lineChart.setData(lineData);
        lineChart.setDrawVerticalGrid(false);
        lineChart.setGridColor(Color.parseColor("#33fc9f17"));
        lineChart.setDrawGridBackground(false);
        lineChart.setDescription("");
        lineChart.setTouchEnabled(true);
        lineChart.setDragScaleEnabled(false);
        lineChart.setDoubleTapToZoomEnabled(false);

        lineChart.setBackgroundColor(Color.WHITE);
        lineChart.setDrawLegend(false);

        lineChart.setDrawXLabels(false);
        lineChart.getXLabels().setPosition(XLabels.XLabelPosition.BOTTOM);

        lineChart.setDrawYLabels(true);
        lineChart.setDrawYValues(false); // No value labels on the line points.

        lineChart.setDrawBorder(true);

        // Highlights x index 7 of dataset 0, which is the selected day, since the window starts
        // seven days before it.
        lineChart.highlightValue(new Highlight(7, 0));
        lineChart.setYRange(chartMinY, chartMaxY, false);
        lineChart.invalidate();
    }

    /**
     * Which panel is shown; refreshView also uses it to decide which tab is highlighted.
     */
    private enum StatType {
        steps,
        calories,
        weight,
    }

    /**
     * Recomputes everything for selectedDate and redraws. It may restart sync, builds the date
     * label, and sums the day's steps, distance and calories. It then merges the first daily
     * report's section calories and resolves weight and mood. Finally it either returns early when
     * nothing visible changed or rebuilds the header and the active panel. Runs on resume, after
     * tab changes and after each date move.
     */
    final void refreshView() {

        // Load data
        long timestamp = selectedDate.getTime() / 1000;
        // Example: lastLoadTimestamp starts at launch time. Going back exactly seven days makes
        // timestamp equal lastLoadTimestamp - oneWeekSeconds, which starts a sync and moves the
        // anchor there, so the next sync needs another seven days back.
        if (timestamp <= lastLoadTimestamp - oneWeekSeconds) {
            // Reload once the selection has moved a week back
            lastLoadTimestamp = timestamp;
            registerDataListener();
        }

        // Update date and date_after text and icon.
        long dayTimestamp = RunUtils.startOfDay(new Date(timestamp * 1000)).getTime() / 1000;
        String dateDesc = "";
        // Labels compare midnights in seconds: today's midnight gives today, one or two days
        // earlier gives yesterday or the day before, and anything else gives a formatted date.
        if (dayTimestamp == todayTimestamp) {
            dateDesc = getString(R.string.STRING_M1_10_TODAY);
        }
        else if (dayTimestamp + oneDaySeconds == todayTimestamp) {
            dateDesc = getString(R.string.STRING_M1_10_YESTERDAY);
        }
        else if (dayTimestamp + twoDaysSeconds == todayTimestamp) {
            dateDesc = getString(R.string.STRING_M1_10_DAY_BEFORE_YESTERDAY);
        }
        else {
            dateDesc = RunUtils.formatDate(selectedDate);
        }

        // The active arrow image shows only while the selected instant is at or before today's
        // midnight, i.e. on a day before today, matching the check in onTomorrowClicked.
        if (timestamp <= todayTimestamp) {
            dateAfterIcon.setImageResource(R.drawable.btn_daily_arrow_r);
        }
        else {
            dateAfterIcon.setImageResource(R.drawable.btn_daily_arrow_rg);
        }

        Date averageEndTime = RunUtils.startOfDay(new Date(timestamp * 1000));

        Date carlorieStartTime = RunUtils.endOfDay(new Date(timestamp * 1000));

        int stepsTotal = 0;
        int distanceTotal = 0;
        int caloriesTotal = 0;
        // Sums every step record between the selected day's start and end; distance and calories
        // are accumulated as ints.
        List<ActivityRecord2> summaries = RunUtils.deviceManager.getStepRecordsBetween(averageEndTime.getTime(), carlorieStartTime.getTime());
        for (ActivityRecord2 activity : summaries) {
            stepsTotal += activity.getSteps();
            distanceTotal += activity.getDistance();
            caloriesTotal += activity.getCalories();
        }

        List<ReportRecord> report = RunUtils.deviceManager.getDailyReportsBetween(averageEndTime.getTime(), carlorieStartTime.getTime());
        int reportSize = report.size();

        // Only the first report in the list is used; with none, a new ReportRecord supplies the
        // section values.
        ReportRecord reportRecord = new ReportRecord();
        if (report.size() >= 1) {
            reportRecord = report.get(0);
        }

        // Walk-bar total: walk and step section calories plus the calories summed from step
        // records. Run and the four other sections go to separate totals, and all three add up to
        // the displayed total.
        int cycleTotal = reportRecord.getReport().getWalkSection().getCalories() + reportRecord.getReport().getStepSection().getCalories() + caloriesTotal;
        int runTotal = 0;
        runTotal += reportRecord.getReport().getRunSection().getCalories();

        int otherTotal = 0;
        otherTotal += reportRecord.getReport().getSportSection().getCalories();
        otherTotal += reportRecord.getReport().getExerciseSection().getCalories();
        otherTotal += reportRecord.getReport().getWorkoutSection().getCalories();
        otherTotal += reportRecord.getReport().getOtherSection().getCalories();

        int _someCalorie = runTotal + cycleTotal + otherTotal;
        Date timeSelector = new Date(timestamp * 1000);
        WeightEntry daySelector = RunUtils.deviceManager.getWeightRecordOnDate(timeSelector);
        int moodSelector = -1;
        // Weight defaults to the settings value and is replaced by the day's weight record if one
        // exists.
        float weightKG = RunUtils.userSettings.getWeight();

        if (daySelector != null) {
            weightKG = daySelector.getWeight();
        }

        WeightEntry dailyReport = RunUtils.deviceManager.getWeightRecordOnDate(timeSelector);
        String mood = "";
        if (dailyReport != null) {
            mood = dailyReport.getMood();
            // An empty mood string, or a name not found in moodNames, leaves moodSelector at -1.
            if (mood.length() != 0) {
                for (int index = 0; index < moodNames.length; index++) {
                    if (mood.equalsIgnoreCase(moodNames[index])) {
                        moodSelector = index;
                        break;
                    }
                }
            }
        }

        String uiSteps = String.valueOf(stepsTotal);
        String uiCalories = String.valueOf(_someCalorie);
        String uiWeight = "";
        String uiComment = "";
        String uiMood = "";

        // Unit setting 0 means kilograms; any other value converts with RunUtils.toImperial, while
        // weightKG itself stays in kilograms.
        if (RunUtils.userSettings.getUnitSetting() == 0) {
            uiWeight = String.format("%.01f", weightKG);
        } else {
            uiWeight = String.format("%.01f", RunUtils.toImperial(weightKG, RunUtils.MeasureType.weight));
        }

        // The comment is shown only with a recognised mood, and dailyReport is non-null whenever
        // moodSelector has been set.
        uiComment = (moodSelector != -1) ? dailyReport.getComment() : "";
        uiMood = (moodSelector != -1) ? getString(moodStringIds[moodSelector]) : getString(R.string.STRING_M1_14_HINT);

        // Skips the rebuild when the date label, the four header values, the mood texts and the
        // tab all match what is on screen. This way repeated refreshes, such as on resume, do not
        // restart animations or redraw charts.
        if (dateDesc.equalsIgnoreCase(dateText.getText().toString())
                && uiSteps.equalsIgnoreCase(stepsText.getText().toString())
                && uiCalories.equalsIgnoreCase(caloriesText.getText().toString())
                && uiWeight.equalsIgnoreCase(weightText.getText().toString())
                && (lastType == currentType)
                && uiComment.equalsIgnoreCase(moodCommentText.getText().toString())
                && uiMood.equalsIgnoreCase(moodTypeText.getText().toString()))
        {
            return;
        }
        else {
            // Recorded before redrawing, so the next call can detect a tab switch.
            lastType = currentType;
        }

        dateText.setText(dateDesc);

        // Both containers are emptied before the active pair is added, because a view already
        // attached to a parent cannot be added again.
        upperContainer.removeAllViews();
        middleContainer.removeAllViews();

        // All tabs are reset to unclicked, and the switch below then marks the current one.
        stepsTab.setBackgroundResource(R.drawable.drawale_mydaily_button_unclicked);
        caloriesTab.setBackgroundResource(R.drawable.drawale_mydaily_button_unclicked);
        weightTab.setBackgroundResource(R.drawable.drawale_mydaily_button_unclicked);

        // Without a recognised mood, the grey icon and the hint text are shown.
        moodIcon.setImageResource((moodSelector != -1) ? moodIconIds[moodSelector] : R.drawable.ic_mood_s_3_g);
        moodCommentText.setText(uiComment);
        moodTypeText.setText(uiMood);

        stepsText.setText(uiSteps);
        caloriesText.setText(uiCalories);
        weightText.setText(uiWeight);
        weightUnitLabel.setText(RunUtils.userSettings.getUnitSetting() == 0 ? R.string.ui_layout_unit_kg : R.string.ui_layout_unit_lb);

        switch (currentType) {
            case steps:
                // Update total and days.
                upperContainer.addView(stepsUpperView);
                middleContainer.addView(stepsMiddleView);


                stepsTab.setBackgroundResource(R.drawable.drawale_mydaily_button_clicked);
                // Load upper and lower view.
                int stepsTarget = 10000;
                // The goal is the latest goal record before the day's end, otherwise 10000 steps.
                StepGoalRecord goalRecord = RunUtils.deviceManager.getStepGoalBefore(carlorieStartTime);
                if (goalRecord != null) {
                    stepsTarget = goalRecord.getStepGoal();
                }

                stepsValueText.setText(String.valueOf(stepsTotal));
                stepsDistanceText.setText(RunUtils.formatDistanceValue((float) distanceTotal));
                stepsDistanceUnitText.setText(RunUtils.userSettings.getUnitSetting() == 0 ? R.string.ui_layout_unit_km : R.string.ui_layout_unit_mi);
                stepsGoalText.setText(String.valueOf(stepsTarget));
                // Integer percent of the goal: 7500 of 10000 gives 75, while 12000 gives 120 and
                // also shows the goal icon. Values above 100 are passed to the animator as they
                // are.
                int progress = (stepsTotal * 100) / stepsTarget;
                if (progress >= 100) {
                    stepsGoalIcon.setVisibility(View.VISIBLE);
                }
                else {
                    stepsGoalIcon.setVisibility(View.GONE);
                }
                // Reset to 0 so the bar animates up from empty over 700 ms each time the panel is
                // rebuilt.
                stepsProgress.setProgress(0);

                ObjectAnimator stepsAnimation = ObjectAnimator.ofInt(stepsProgress, "progress", progress);
                stepsAnimation.setDuration(700);
                stepsAnimation.setInterpolator(new DecelerateInterpolator());
                stepsAnimation.start();

                BarData stepData = buildStepsChartData();
                drawBarChart(stepsChart, stepData);
                break;

            case calories:
                upperContainer.addView(caloriesUpperView);
                middleContainer.addView(caloriesMiddleView);

                caloriesTab.setBackgroundResource(R.drawable.drawale_mydaily_button_clicked);
                // Load data and update views.

                runProgress.setProgress(0);
                walkProgress.setProgress(0);
                otherProgress.setProgress(0);

                // Each calorie bar is capped at 999; for example, 1200 run calories animate to 999
                // while the text still shows 1200.
                ObjectAnimator runAnimation = ObjectAnimator.ofInt(runProgress, "progress", (runTotal > 999) ? 999 : runTotal);
                runAnimation.setDuration(700);
                runAnimation.setInterpolator(new DecelerateInterpolator());

                ObjectAnimator walkAnimation = ObjectAnimator.ofInt(walkProgress, "progress", (cycleTotal > 999) ? 999 : cycleTotal);
                walkAnimation.setDuration(700);
                walkAnimation.setInterpolator(new DecelerateInterpolator());

                ObjectAnimator otherAnimation = ObjectAnimator.ofInt(otherProgress, "progress", (otherTotal > 999) ? 999 : otherTotal);
                otherAnimation.setDuration(700);
                otherAnimation.setInterpolator(new DecelerateInterpolator());

                // All three animations start together once each is configured.
                runAnimation.start();
                walkAnimation.start();
                otherAnimation.start();


                totalCaloriesText.setText(String.valueOf(_someCalorie));
                runCaloriesText.setText(String.valueOf(runTotal));
                walkCaloriesText.setText(String.valueOf(cycleTotal));
                otherCaloriesText.setText(String.valueOf(otherTotal));
                caloriesTotalValue.setText(String.valueOf(_someCalorie));
                break;

            case weight:
                upperContainer.addView(weightUpperView);
                middleContainer.addView(weightMiddleView);


                weightTab.setBackgroundResource(R.drawable.drawale_mydaily_button_clicked);
                // Load data and update views.

                if (RunUtils.userSettings.getUnitSetting() == 0) {
                    weightValueText.setText(String.format("%.01f", weightKG));
                    weightUnitValueText.setText(R.string.ui_layout_unit_kg);
                } else {
                    weightValueText.setText(String.format("%.01f", RunUtils.toImperial(weightKG, RunUtils.MeasureType.weight)));
                    weightUnitValueText.setText(R.string.ui_layout_unit_lb);
                }

                // BMI = weight (kg) / height (m)^2
                float scale = ((float) RunUtils.userSettings.getHeight()) / 100;
                // Height is divided by 100 and then squared: 175 gives 1.75 and 3.0625, so 70 kg
                // gives 22.86, shown as 22.9. The kilogram value is used whatever the unit
                // setting.
                scale = scale * scale;
                float BMI = (weightKG / scale);
                bmiText.setText(String.format("%.1f", BMI));
                // The chart data is built before drawing because drawLineChart reads the y range
                // that this call sets.
                LineData lineData = buildWeightChartData();
                drawLineChart(weightChart, lineData);
                break;
        }
    }

    /**
     * Each tab handler refreshes only when the tab actually changes, so calling it for the active
     * tab does nothing.
     */
    public void onMyDailyStepsClicked(View view) {
        if (currentType != StatType.steps) {
            currentType = StatType.steps;
            refreshView();
        }
    }

    public void onMyDailyCaloriesClicked(View view) {
        if (currentType != StatType.calories) {
            currentType = StatType.calories;
            refreshView();
        }
    }

    public void onMyDailyWeightClicked(View view) {
        if (currentType != StatType.weight) {
            currentType = StatType.weight;
            refreshView();
        }
    }

    public void onMoodClicked(View view) {
        Intent intent = new Intent(MyDailyActivity.this, SetMoodActivity.class);
        intent.putExtra("SelectDate", selectedDate.getTime());// selected date in milliseconds
        // onResume redraws this day when the user returns from the mood screen.
        startActivity(intent);
    }

    public void onBackClicked(View view) {
        onBackPressed();
    }


    public void onYesterdayClicked(View view) {
        // Steps back 24 hours in milliseconds, clamped at epoch 0, and refreshes on every call.
        selectedDate = new Date((selectedDate.getTime() - DateUtils.DAY_IN_MILLIS) >= 0 ? selectedDate.getTime() - DateUtils.DAY_IN_MILLIS : 0);
        refreshView();
    }

    public void onTomorrowClicked(View view) {
        long timestamp = selectedDate.getTime() / 1000;
        // Moves forward only while the selected instant is at or before today's midnight, so today
        // is the furthest reachable day. For example, yesterday at 15:00 moves to today at 15:00,
        // after which the check fails.
        if (timestamp <= todayTimestamp) {
            selectedDate = new Date(selectedDate.getTime() + DateUtils.DAY_IN_MILLIS);
            refreshView();
        }
    }

    /**
     * Starts a cloud sync with the shared dataListener; called on each resume and from refreshView
     * after a week-back move.
     */
    private void registerDataListener() {
        RunUtils.startCloudSync(this, dataListener);
    }

    /**
     * Reads three totals from the nested object named target. As org.json's opt methods do,
     * totalActivities and totalCalories default to 0 and totalDistance to NaN when absent. The
     * target object itself must exist, because optJSONObject returns null when it is missing.
     */
    TotalSummary parseActivitySummary(JSONObject response, String target) {

        TotalSummary summary = new TotalSummary();

        // total activities
        summary.setTotalActivities(response.optJSONObject(target)
                .optInt("totalActivities"));

        // total distance
        summary.setTotalDistance(response.optJSONObject(target).optDouble(
                "totalDistance"));

        // total calories
        summary.setTotalCalories(response.optJSONObject(target).optInt(
                "totalCalories"));

        return summary;
    }
}
