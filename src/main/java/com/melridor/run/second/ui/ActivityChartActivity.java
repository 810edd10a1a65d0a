/*
 * Shows the samples of one stored workout as up to five stacked line charts and, on tap, writes
 * the chosen sample's values as text. onCreate reads the intent extras, loads the record, gives
 * each chart container a fifth of the screen height and calls loadChartData. loadChartData picks
 * the sample list and, from the sport type and subType, one show*Charts layout. Each layout calls
 * buildChartData, which also stores per-metric bounds in maxValues and minValues, and then
 * setupChart, which reads those bounds, so the build must come first. Chart taps go through
 * highlightPoint, whose five flags persist between taps and decide which chart to highlight next
 * or when to fill the value labels.
 */
package com.melridor.run.second.ui;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.Highlight;
import com.github.mikephil.charting.utils.XLabels;
import com.github.mikephil.charting.charts.LineChart;
import com.melridor.run.second.R;
import com.melridor.run.second.data.ActivityRecord;
import com.melridor.run.second.ui.data.ProgressDialogHelper;
import com.melridor.run.second.ui.data.TrackPoint;
import com.melridor.run.second.util.RunUtils;

import java.util.ArrayList;

/**
 * Holds the record, the sample list and the per-metric bounds for one screen instance. The display
 * and tap methods read this shared state, so they assume loadChartData has already run.
 */
public class ActivityChartActivity extends Activity {
    /**
     * Record being charted. loadChartData replaces it with a fresh lookup, and its sport type and
     * source name choose the layout and the tap handling.
     */
    private ActivityRecord workout;
    private LineChart chart2;
    private LineChart chart3;
    private LineChart chart4;
    private LineChart chart5;
    /**
     * Value of the "Lap" extra. Only the watch branch of loadChartData reads it, matching "0" or
     * "Lap0" to "Lap4" case-insensitively, so it must be non-null for that branch.
     */
    private String lap;
    /**
     * Decides whether the no-data label under chart 3 or chart 4 is shown. It starts true, so the
     * layouts that set those labels make them invisible.
     */
    private boolean hasData = true;
    /**
     * Built with this activity when the instance is constructed; loadChartData dismisses it after
     * the charts are set up.
     */
    private ProgressDialogHelper chartHelper = new ProgressDialogHelper(this);
    /**
     * Samples currently plotted. A chart's x index equals the list index, and highlightPoint uses
     * that index to read the tapped sample back.
     */
    private ArrayList<TrackPoint> trackPoints;

    /**
     * Upper y bounds written by buildChartData and read by setupChart and by the heart-rate
     * visibility checks. Slots: 0 pace, 1 step cadence, 2 speed, 3 elevation, 4 heart rate, 5 bike
     * cadence, 6 bike speed. A heart-rate slot where both bounds are 0 counts as no heart-rate
     * data, which is also its state before any build.
     */
    private float[] maxValues = new float[7];
    /**
     * Lower y bounds in the same slots. Speed, both cadences and bike speed force the lower bound
     * to 0, and pace uses a fixed range.
     */
    private float[] minValues = new float[7];

    /**
     * One flag per chart for the current tap round. highlightPoint sets the tapped chart's flag
     * and the flags of charts the layout does not use, then highlights the first chart still
     * clear. It clears all five once every flag is set.
     */
    private boolean chart1Selected = false;
    private boolean chart2Selected = false;
    private boolean chart3Selected = false;
    private boolean chart4Selected = false;
    private boolean chart5Selected = false;

    /**
     * Value of the "SubType" extra. It is compared as text with "4", "240", "241" and "242" only
     * when isGoWatch is true.
     */
    private String subType;

    private LineChart chart1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activitychart);

        // A missing extra gives id 0.
        int activityID = this.getIntent().getIntExtra("ActivityID", 0);
        workout = RunUtils.deviceManager.getActivityById(activityID);
        lap = this.getIntent().getStringExtra("Lap");
        subType = getIntent().getStringExtra("SubType");

        TextView title = (TextView) findViewById(R.id.tv_activitychart_title);
        title.setText(workout.getTitle());

        chart1 = (LineChart) findViewById(R.id.barchar_activitychart_1);
        chart2 = (LineChart) findViewById(R.id.barchar_activitychart_2);
        chart3 = (LineChart) findViewById(R.id.barchar_activitychart_3);
        chart4 = (LineChart) findViewById(R.id.barchar_activitychart_4);
        chart5 = (LineChart) findViewById(R.id.barchar_activitychart_5);

        // The listener fields are set by instance initialisers, which run before onCreate, so they
        // are non-null here. Each listener passes its own chart number to highlightPoint.
        chart1.setOnChartValueSelectedListener(chart1Listener);
        chart2.setOnChartValueSelectedListener(chart2Listener);
        chart3.setOnChartValueSelectedListener(chart3Listener);
        chart4.setOnChartValueSelectedListener(chart4Listener);
        chart5.setOnChartValueSelectedListener(chart5Listener);

        // Every container gets the same height: one fifth of the display height in pixels. Integer
        // division drops the remainder, so 1281 gives 256.
        Display display = this.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int h = (int) size.y / 5;

        LinearLayout linearLayout_1 = (LinearLayout) findViewById(R.id.ll_activity_chart1);
        // The new params keep the current width, but they carry no margins or weight over from the
        // old params; only the height is set to h.
        LinearLayout.LayoutParams resize_1 = new LinearLayout.LayoutParams(linearLayout_1.getLayoutParams().width, h);
        linearLayout_1.setLayoutParams(resize_1);
        LinearLayout linearLayout_2 = (LinearLayout) findViewById(R.id.ll_activity_chart2);
        LinearLayout.LayoutParams resize_2 = new LinearLayout.LayoutParams(linearLayout_2.getLayoutParams().width, h);
        linearLayout_2.setLayoutParams(resize_2);
        LinearLayout linearLayout_3 = (LinearLayout) findViewById(R.id.ll_activity_chart3);
        LinearLayout.LayoutParams resize_3 = new LinearLayout.LayoutParams(linearLayout_3.getLayoutParams().width, h);
        linearLayout_3.setLayoutParams(resize_3);
        LinearLayout linearLayout_4 = (LinearLayout) findViewById(R.id.ll_activity_chart4);
        LinearLayout.LayoutParams resize_4 = new LinearLayout.LayoutParams(linearLayout_4.getLayoutParams().width, h);
        linearLayout_4.setLayoutParams(resize_4);
        LinearLayout linearLayout_5 = (LinearLayout) findViewById(R.id.ll_activity_chart5);
        LinearLayout.LayoutParams resize_5 = new LinearLayout.LayoutParams(linearLayout_5.getLayoutParams().width, h);
        linearLayout_5.setLayoutParams(resize_5);

        // Builds and shows the charts for the layout chosen from the record.
        loadChartData(false, true);

    }

    /**
     * Turns trackPoints into one LineData for a metric. It makes x labels from distance, converts
     * y values to the user's units, and styles the sample series. It adds a flat black average
     * line when the summary average is non-zero and there are samples. As a side effect it stores
     * the metric's bounds in maxValues and minValues for setupChart.
     */
    private LineData buildChartData(ChartMetric chartMetric) {
        float max = 0;
        float min = 0;
        float appendData = 0;
        LineData chartData = null;

        // One x label per sample. The first is "0" with no unit. The rest are the sample distance
        // converted by the unit setting, plus a unit label taken from each sample's own unit type.
        ArrayList<String> xVals = new ArrayList<String>();
        // With no samples both loops are skipped, max and min stay 0 and the sample series is
        // empty, so setupChart leaves the chart untouched.
        int dataCnt = trackPoints.size();

        for (int idx = 0; idx < dataCnt; idx++) {
            if (idx == 0) {
                xVals.add(String.valueOf(0));
            } else {
                String distance = String.valueOf(RunUtils.toKmOrMiles(
                        trackPoints.get(idx).getDistance(),
                        RunUtils.userSettings.getUnitSetting()));
                String distanceUnit = RunUtils.getDistanceUnitLabel(trackPoints.get(idx)
                        .getUnitType());
                xVals.add(distance + distanceUnit);
            }
        }

        ArrayList<Entry> chartDatas = new ArrayList<Entry>();
        for (int idx = 0; idx < dataCnt; idx++) {
            float chartVal = 0.0f;
            switch (chartMetric) {
                case heartRate:
                    chartVal = trackPoints.get(idx).getHeartRate();
                    break;
                case pace:
                    // Samples with speed 2 or less plot as 0 instead of going through paceToSpeed.
                    // The pace y range is fixed below, so these points sit on the axis floor.
                    if (trackPoints.get(idx).getSpeed() > 2) {
                        chartVal = RunUtils.paceToSpeed(trackPoints.get(idx).getSpeed(), RunUtils.userSettings.getUnitSetting());
                    } else {
                        chartVal = 0;
                    }
                    break;
                case speed:
                    chartVal = RunUtils.toImperialDistance(trackPoints.get(idx)
                            .getSpeed(), RunUtils.userSettings.getUnitSetting());
                    break;
                case stepCadence:
                    chartVal = trackPoints.get(idx).getStepCadence();
                    break;
                case elevation:
                    // Unit setting 0 plots altitude as stored; any other setting multiplies it by
                    // 3.28084, so 100 becomes 328.084. The elevation average line and the tap text
                    // use the same factor.
                    if (RunUtils.userSettings.getUnitSetting() == 0) {
                        chartVal = trackPoints.get(idx).getAltitude();
                    } else {
                        chartVal = trackPoints.get(idx).getAltitude() * 3.28084F;
                    }
                    break;
                case bikeCadence:
                    chartVal = trackPoints.get(idx).getBikeCadence();
                    break;
                case bikeSpeed:
                    chartVal = RunUtils
                            .toImperialDistance(trackPoints.get(idx).getBikeSpeed(),
                                    RunUtils.userSettings.getUnitSetting());
                    break;
            }

            // The x index is the sample index, so each entry, its label and its trackPoints
            // element line up.
            chartDatas.add(new Entry(chartVal, idx));

            // The bounds are seeded from the first sample rather than from 0, so all-negative
            // values keep a negative max. For example, -5, -2 and -8 give max -2 and min -8.
            if (idx == 0) {
                max = min = chartVal;
            } else {
                if (chartVal > max) {
                    max = chartVal;
                }
                if (chartVal < min) {
                    min = chartVal;
                }
            }
        }

        LineDataSet lineDataSet = new LineDataSet(chartDatas,
                "");
        // Stores bounds and colours for each metric. Heart rate and elevation keep the real
        // minimum. Speed, both cadences and bike speed floor the minimum at 0. Pace ignores the
        // data and uses 0 to 20, or 0 to 32.18688 when the unit setting is not 0.
        switch (chartMetric) {
            case heartRate:
                maxValues[4] = max;
                minValues[4] = min;
                lineDataSet.setColor(
                        Color.rgb(241, 193, 221));
                lineDataSet.setFillColor(Color.rgb(198, 7, 81));
                // Alpha 0 makes the heart-rate fill transparent, even though filling is turned on
                // below for every metric.
                lineDataSet.setFillAlpha(0);
                break;
            case pace:
                if (RunUtils.userSettings.getUnitSetting() == 0) {
                    maxValues[0] = 20;
                } else {
                    maxValues[0] = 32.18688F;
                }
                minValues[0] = 0;
                lineDataSet.setColor(Color.rgb(191, 231, 235));
                lineDataSet.setFillColor(Color.rgb(0, 161, 177));
                break;
            case speed:
                maxValues[2] = max;
                minValues[2] = 0;
                lineDataSet.setColor(Color.rgb(191, 221, 239));
                lineDataSet.setFillColor(Color.rgb(0, 119, 192));
                break;
            case stepCadence:
                maxValues[1] = max;
                minValues[1] = 0;
                lineDataSet.setColor(Color.rgb(191, 231, 235));
                lineDataSet.setFillColor(Color.rgb(0, 161, 177));
                break;
            case elevation:
                maxValues[3] = max;
                minValues[3] = min;
                lineDataSet.setColor(Color.rgb(254, 235, 207));
                lineDataSet.setFillColor(Color.rgb(252, 176, 64));
                break;
            case bikeCadence:
                maxValues[5] = max;
                minValues[5] = 0;
                lineDataSet.setColor(Color.rgb(191, 231, 235));
                lineDataSet.setFillColor(Color.rgb(0, 161, 177));
                break;
            case bikeSpeed:
                maxValues[6] = max;
                minValues[6] = 0;
                lineDataSet.setColor(Color.rgb(191, 221, 239));
                lineDataSet.setFillColor(Color.rgb(0, 119, 192));
                break;
        }
        // Styling shared by every metric: a filled area under the line, circles of size 0 so no
        // point markers show, and red highlight marks.
        lineDataSet.setLineWidth(2f);
        lineDataSet.setDrawFilled(true);
        lineDataSet.setCircleSize(0f);
        lineDataSet.setHighLightColor(Color.RED);

        // Data set 0 is always the sample series, and highlightPoint highlights data set 0. An
        // average line, if added, becomes data set 1.
        ArrayList<LineDataSet> lineDataSets = new ArrayList<LineDataSet>();
        lineDataSets.add(lineDataSet);
        switch (chartMetric) {
            case heartRate:
                appendData = this.workout.getSummary().getAvgHeartRate();
                // The average line runs from x 0 to x equal to the sample count, one past the last
                // sample index. With 100 samples it spans 0 to 100 while the labels cover 0 to 99.
                // A zero average or an empty track adds no line.
                if (appendData != 0 && chartDatas.size() != 0) {
                    ArrayList<Entry> AppendLineEntries = new ArrayList<Entry>();
                    AppendLineEntries.add(new Entry(appendData, 0));
                    AppendLineEntries.add(new Entry(appendData,
                            chartDatas.size()));

                    LineDataSet averageHeartRateDataSet = new LineDataSet(AppendLineEntries, "");
                    averageHeartRateDataSet.setColor(Color.BLACK);
                    lineDataSets.add(averageHeartRateDataSet);
                }
                break;
            case pace:
                appendData = this.workout.getSummary().getAveragePace();
                // The summary pace is divided by 60 and, for a non-zero unit setting, by
                // 0.6213712. For example, 300 becomes 5.0, or about 8.047 in the other unit.
                appendData /= 60;
                if (RunUtils.userSettings.getUnitSetting() != 0) {
                    appendData /= 0.6213712F;
                }
                if (appendData != 0 && chartDatas.size() != 0) {
                    ArrayList<Entry> AppendLineEntries = new ArrayList<Entry>();
                    AppendLineEntries.add(new Entry(appendData, 0));
                    AppendLineEntries.add(new Entry(appendData,
                            chartDatas.size()));

                    LineDataSet averagePaceDataSet = new LineDataSet(AppendLineEntries, "");
                    averagePaceDataSet.setColor(Color.BLACK);
                    lineDataSets.add(averagePaceDataSet);
                }
                break;
            case speed:
                appendData = this.workout.getSummary().getAverageSpeed();
                // Converted with the same call as the speed samples, so the line sits on the same
                // scale as the series.
                appendData = RunUtils.toImperialDistance(appendData, RunUtils.userSettings.getUnitSetting());
                if (appendData != 0 && chartDatas.size() != 0) {
                    ArrayList<Entry> AppendLineEntries = new ArrayList<Entry>();
                    AppendLineEntries.add(new Entry(appendData, 0));
                    AppendLineEntries.add(new Entry(appendData,
                            chartDatas.size()));

                    LineDataSet averageSpeedDataSet = new LineDataSet(AppendLineEntries, "");
                    averageSpeedDataSet.setColor(Color.BLACK);
                    lineDataSets.add(averageSpeedDataSet);
                }
                break;
            case stepCadence:
                appendData = this.workout.getSummary().getAvgStep();
                if (appendData != 0 && chartDatas.size() != 0) {
                    ArrayList<Entry> AppendLineEntries = new ArrayList<Entry>();
                    AppendLineEntries.add(new Entry(appendData, 0));
                    AppendLineEntries.add(new Entry(appendData,
                            chartDatas.size()));

                    LineDataSet averageCadenceDataSet = new LineDataSet(AppendLineEntries, "");
                    averageCadenceDataSet.setColor(Color.BLACK);
                    lineDataSets.add(averageCadenceDataSet);
                }
                break;
            case elevation:
                appendData = this.workout.getSummary().getAverageAltitude();
                if (RunUtils.userSettings.getUnitSetting() != 0) {
                    // Uses the same 3.28084 factor as the elevation samples when the unit setting
                    // is not 0.
                    appendData = appendData * 3.28084F;
                }
                if (appendData != 0 && chartDatas.size() != 0) {
                    ArrayList<Entry> AppendLineEntries = new ArrayList<Entry>();
                    AppendLineEntries.add(new Entry(appendData, 0));
                    AppendLineEntries.add(new Entry(appendData,
                            chartDatas.size()));

                    LineDataSet averageAltitudeDataSet = new LineDataSet(AppendLineEntries, "");
                    averageAltitudeDataSet.setColor(Color.BLACK);
                    lineDataSets.add(averageAltitudeDataSet);
                }
                break;
            case bikeCadence:
                appendData = this.workout.getSummary().getAverageBikeCadence();
                if (appendData != 0 && chartDatas.size() != 0) {
                    ArrayList<Entry> AppendLineEntries = new ArrayList<Entry>();
                    AppendLineEntries.add(new Entry(appendData, 0));
                    AppendLineEntries.add(new Entry(appendData,
                            chartDatas.size()));

                    LineDataSet averageCadenceDataSet = new LineDataSet(AppendLineEntries, "");
                    averageCadenceDataSet.setColor(Color.BLACK);
                    lineDataSets.add(averageCadenceDataSet);
                }
                break;
            case bikeSpeed:
                appendData = this.workout.getSummary().getAverageBikeSpeed();
                // Uses the bike-speed summary value and the same conversion as the bike-speed
                // samples.
                appendData = RunUtils.toImperialDistance(appendData, RunUtils.userSettings.getUnitSetting());
                if (appendData != 0 && chartDatas.size() != 0) {
                    ArrayList<Entry> AppendLineEntries = new ArrayList<Entry>();
                    AppendLineEntries.add(new Entry(appendData, 0));
                    AppendLineEntries.add(new Entry(appendData,
                            chartDatas.size()));

                    LineDataSet averageSpeedDataSet = new LineDataSet(AppendLineEntries, "");
                    averageSpeedDataSet.setColor(Color.BLACK);
                    lineDataSets.add(averageSpeedDataSet);
                }
                break;
        }

        // Combines the labels with the data sets; there is one label per sample.
        chartData = new LineData(xVals, lineDataSets);

        return chartData;
    }

    /**
     * Metrics a chart can show. The numeric slots in maxValues and minValues follow this order,
     * from pace 0 to bikeSpeed 6, but the code indexes them with literal numbers, not ordinals.
     */
    private enum ChartMetric {
        pace, stepCadence, speed, elevation, heartRate, bikeCadence, bikeSpeed
    }

    /**
     * Attaches built data to a chart. It turns off grids, legend, drag-scaling and double-tap zoom
     * but keeps touch on so value taps still arrive. It then sets the y axis from the bounds
     * stored for the metric. Call it after buildChartData for the same metric, or it reads the
     * bounds from an earlier build.
     */
    void setupChart(LineChart chart, LineData chartData, ChartMetric chartMetric) {
        // An empty track gives zero y values. The chart is then left without data and without any
        // of the styling below.
        if (chartData.getYValCount() == 0 || chartData.getDataSetCount() == 0) {
            return;
        }
        chart.setData(chartData);
        chart.setDrawVerticalGrid(false);
        chart.setDrawHorizontalGrid(false);
        chart.setDrawGridBackground(false);
        chart.setDescription("");
        chart.setTouchEnabled(true);
        // Scaling and zoom are off, so a tap only selects a value and does not change the view.
        chart.setDragScaleEnabled(false);
        chart.setDoubleTapToZoomEnabled(false);
        chart.setBackgroundColor(Color.WHITE);
        chart.setDrawLegend(false);
        chart.setDrawXLabels(true);
        chart.getXLabels().setPosition(
                XLabels.XLabelPosition.BOTTOM);
        chart.setDrawYLabels(true);
        chart.setDrawYValues(false);
        chart.setDrawBorder(true);

        // A stored max of exactly 0, as with an empty or all-zero series, anchors the axis at
        // zero. Otherwise the stored min and max set the range; for example, elevation from 12 to
        // 48 gives that range. Pace always takes the second branch, because its max is fixed at 20
        // or 32.18688.
        switch (chartMetric) {
            case heartRate:
                if (maxValues[4] == 0) {
                    chart.setStartAtZero(true);
                } else {
                    chart.setYRange(minValues[4], maxValues[4], false);
                }
                break;
            case pace:
                if (maxValues[0] == 0) {
                    chart.setStartAtZero(true);
                } else {
                    chart.setYRange(minValues[0], maxValues[0], false);
                }
                break;
            case speed:
                if (maxValues[2] == 0) {
                    chart.setStartAtZero(true);
                } else {
                    chart.setYRange(minValues[2], maxValues[2], false);
                }
                break;
            case stepCadence:
                if (maxValues[1] == 0) {
                    chart.setStartAtZero(true);
                } else {
                    chart.setYRange(minValues[1], maxValues[1], false);
                }
                break;
            case elevation:
                if (maxValues[3] == 0) {
                    chart.setStartAtZero(true);
                } else {
                    chart.setYRange(minValues[3], maxValues[3], false);
                }
                break;
            case bikeCadence:
                if (maxValues[5] == 0) {
                    chart.setStartAtZero(true);
                } else {
                    chart.setYRange(minValues[5], maxValues[5], false);
                }
                break;
            case bikeSpeed:
                if (maxValues[6] == 0) {
                    chart.setStartAtZero(true);
                } else {
                    chart.setYRange(minValues[6], maxValues[6], false);
                }
                break;
        }

        // Requests a redraw with the new data and settings.
        chart.invalidate();
    }

    /**
     * Takes the tapped chart number (1 to 5) and the sample index. It marks that chart, marks the
     * charts the current layout hides or does not use, then highlights the same sample on the
     * first chart whose flag is still clear. When every flag ends up set, it clears them and
     * writes the sample's values into the select labels.
     */
    void highlightPoint(int selectChart, int highlightIndex) {
        // Numbers outside 1 to 5 mark no chart.
        switch (selectChart) {
            case 1:
                chart1Selected = true;
                break;
            case 2:
                chart2Selected = true;
                break;
            case 3:
                chart3Selected = true;
                break;
            case 4:
                chart4Selected = true;
                break;
            case 5:
                chart5Selected = true;
                break;
            default:
                break;
        }

        // These rules mirror the layout chosen in loadChartData, so the highlight skips charts
        // that are gone or unused. For example, sport type 3 uses only charts 1 and 2, so charts 3
        // to 5 are marked.
        if (workout.getSportType() == 3) {
            chart3Selected = true;
            chart4Selected = true;
            chart5Selected = true;
        } else if (isGoWatch()) {
            // Here subType must be non-null. equalsIgnoreCase is called on it directly, so a
            // missing "SubType" extra throws.
            if (subType.equalsIgnoreCase(String.valueOf(4))) {
                // Subtype "4" uses the pace layout, where chart 5 is hidden.
                chart5Selected = true;
            } else {

                // Subtype "240" uses the two-chart speed and heart-rate layout, so charts 3 to 5
                // are marked. Subtype "241" uses all five bike charts, so nothing is marked here.
                if (subType.equalsIgnoreCase("240")) {
                    chart3Selected = true;
                    chart4Selected = true;
                    chart5Selected = true;
                } else if (subType.equalsIgnoreCase("242")) {
                    // In the run layout chart 5 holds heart rate and is hidden when both
                    // heart-rate bounds are 0, so it is marked only in that case.
                    if (maxValues[4] == 0 && minValues[4] == 0) {
                        chart5Selected = true;
                    }
                }
            }
        } else if (workout.getSportType() == 2 || isStandardSport()) {
            // Sport type 2 and the standard types hide chart 5 only when there is no heart-rate
            // data.
            if (maxValues[4] == 0 && minValues[4] == 0) {
                chart5Selected = true;
            }
        } else if (isIndoorWorkout()) {
            // The step-cadence layout uses only charts 1 and 2.
            chart3Selected = true;
            chart4Selected = true;
            chart5Selected = true;
        } else if (isOutdoorWorkout()) {
            // Type 11 uses charts 1 to 3, so charts 4 and 5 are marked.
            chart4Selected = true;
            chart5Selected = true;
        } else if (workout.getSportType() == 32) {
            chart3Selected = true;
            chart4Selected = true;
            chart5Selected = true;
        } else {
            // Any other type gets the pace layout, where chart 5 is hidden.
            chart5Selected = true;
        }

        // Data set 0 is the sample series, not the average line.
        Highlight h = new Highlight(highlightIndex, 0);

        // Flags persist across calls. For example, in the five-chart bike layout a tap on chart 3
        // sets flag 3 and highlights chart 1. The label branch runs only on a call after which all
        // five flags are set.
        if (!chart1Selected) {
            chart1.highlightValue(h);
        } else if (!chart2Selected) {
            chart2.highlightValue(h);
        } else if (!chart3Selected) {
            chart3.highlightValue(h);
        } else if (!chart4Selected) {
            chart4.highlightValue(h);
        } else if (!chart5Selected) {
            chart5.highlightValue(h);
        } else {
            // Clearing the flags starts a new round for the next tap.
            chart1Selected = false;
            chart2Selected = false;
            chart3Selected = false;
            chart4Selected = false;
            chart5Selected = false;

            // highlightIndex must be a valid trackPoints index. Values are converted as in
            // buildChartData, so the text matches the plotted points.
            float altitude = 0;
            if (RunUtils.userSettings.getUnitSetting() == 0) {
                altitude = trackPoints.get(highlightIndex).getAltitude();
            } else {
                altitude = trackPoints.get(highlightIndex).getAltitude() * 3.28084F;
            }
            float heartRate = trackPoints.get(highlightIndex).getHeartRate();
            float speed = RunUtils.toImperialDistance(trackPoints.get(highlightIndex).getSpeed(),
                    RunUtils.userSettings.getUnitSetting());
            float stepCadenece = trackPoints.get(highlightIndex).getStepCadence();
            float bikeCadence = trackPoints.get(highlightIndex).getBikeCadence();
            float bikeSpeed = RunUtils.toImperialDistance(trackPoints.get(highlightIndex).getBikeSpeed(),
                    RunUtils.userSettings.getUnitSetting());

            // The label writers follow the same layout choice as loadChartData, and each writes
            // label n for chart n.
            if (workout.getSportType() == 3) {
                showSpeedAndHeartRateText(speed, heartRate);
            } else if (workout.getSportType() == 2) {
                showAllMetricsText(speed, bikeCadence, altitude, bikeSpeed, heartRate);
            } else if (isGoWatch()) {
                if (subType.equalsIgnoreCase(String.valueOf(4))) {
                    showPaceSpeedElevationText(highlightIndex, speed, altitude, heartRate);
                } else if (subType.equalsIgnoreCase("240")) {
                    showSpeedAndHeartRateText(speed, heartRate);
                } else if (subType.equalsIgnoreCase("241")) {
                    showAllMetricsText(speed, bikeCadence, altitude, bikeSpeed, heartRate);
                } else if (subType.equalsIgnoreCase("242")) {
                    showPaceSelectionText(highlightIndex, stepCadenece, speed, altitude, heartRate);
                }
            } else if (isStandardSport()) {
                showPaceSelectionText(highlightIndex, stepCadenece, speed, altitude, heartRate);
            } else if (isIndoorWorkout()) {
                showCadenceAndHeartRateText(stepCadenece, heartRate);
            } else if (isOutdoorWorkout()) {
                showCadenceSpeedHeartRateText(bikeCadence, bikeSpeed, heartRate);
            } else if (workout.getSportType() == 32) {
                showSpeedAndElevationText(speed, altitude);
            } else {
                showPaceSpeedElevationText(highlightIndex, speed, altitude, heartRate);
            }
        }
    }

    /**
     * Speed and heart-rate layout. Label 1 gets the speed with two decimals. Label 2 gets the
     * heart rate only when there is heart-rate data, matching chart 2's visibility.
     */
    private void showSpeedAndHeartRateText(float speed, float heartRate) {
        TextView text1 = (TextView) findViewById(R.id.tv_activtychart_1_select);
        // Unit setting 0 selects the per-hour kilometre unit string; any other value selects the
        // mile one.
        String unit = RunUtils.userSettings.getUnitSetting() == 0 ? getString(R.string.ui_layout_unit_km_hr)
                : getString(R.string.ui_layout_unit_mi_hr);
        // String.format without a locale uses the default locale, so the decimal separator may be
        // a comma.
        text1.setText(String.valueOf(
                String.format("%.2f", speed)
        ) + " " + unit);

        // Both bounds 0 means the heart-rate chart was hidden, so its label keeps whatever text it
        // had.
        if (maxValues[4] != 0 || minValues[4] != 0) {
            TextView text2 = (TextView) findViewById(R.id.tv_activtychart_2_select);
            String heartRateUnit = getString(R.string.ui_layout_unit_bpm);
            text2.setText(String.valueOf(RunUtils.formatHeartRate(heartRate)) + " "
                    + heartRateUnit);
        }
    }

    /**
     * Bike layout: labels 1 to 5 show speed, bike cadence, elevation, bike speed and heart rate,
     * in the same order as showBikeCharts. The cadence unit is the literal "/min".
     */
    private void showAllMetricsText(float speed, float bikeCadence, float altitude, float bikeSpeed, float heartRate) {

        String unit = RunUtils.userSettings.getUnitSetting() == 0 ? getString(R.string.ui_layout_unit_km_hr)
                : getString(R.string.ui_layout_unit_mi_hr);

        TextView text1 = (TextView) findViewById(R.id.tv_activtychart_1_select);
        text1.setText(String.valueOf(
                String.format("%.2f", speed)
        ) + " " + unit);

        TextView text2 = (TextView) findViewById(R.id.tv_activtychart_2_select);
        text2.setText(String.valueOf(
                String.format("%.2f", bikeCadence)
        ) + " " + "/min");

        TextView text3 = (TextView) findViewById(R.id.tv_activtychart_3_select);
        String altitudeUnit = RunUtils.userSettings.getUnitSetting() == 0 ? getString(R.string.ui_layout_unit_m)
                : getString(R.string.ui_layout_unit_ft_en);
        text3.setText(String.valueOf(
                String.format("%.2f", altitude)
        ) + " " + altitudeUnit);


        TextView text4 = (TextView) findViewById(R.id.tv_activtychart_4_select);
        text4.setText(String.valueOf(
                String.format("%.2f", bikeSpeed)
        ) + " " + unit);

        // The heart-rate label is written only when the heart-rate chart is shown.
        if (maxValues[4] != 0 || minValues[4] != 0) {
            TextView text5 = (TextView) findViewById(R.id.tv_activtychart_5_select);
            String heartRateUnit = getString(R.string.ui_layout_unit_bpm);
            text5.setText(String.valueOf(RunUtils.formatHeartRate(heartRate)) + " "
                    + heartRateUnit);
        }
    }

    /**
     * Run layout labels in showRunCharts order: pace, step cadence, speed, elevation, heart rate.
     */
    private void showPaceSelectionText(int highlightIndex, float stepCadenece, float speed, float altitude, float heartRate) {
        TextView text1 = (TextView) findViewById(R.id.tv_activtychart_1_select);
        String distanceUnit = RunUtils.userSettings.getUnitSetting() == 0 ? getString(R.string.ui_layout_unit_km)
                : getString(R.string.ui_layout_unit_mi);
        // This holds the per-hour speed unit, and it labels the speed value in label 3.
        String paceUnit = RunUtils.userSettings.getUnitSetting() == 0 ? getString(R.string.ui_layout_unit_km_hr)
                : getString(R.string.ui_layout_unit_mi_hr);
        // Pace text is formatted from the raw sample speed rather than the converted speed
        // argument. formatSpeed is given the unit system.
        text1.setText(String.valueOf(
                RunUtils.formatSpeed(trackPoints
                                .get(highlightIndex).getSpeed(),
                        RunUtils.userSettings.getUnitSetting())
        ) + " /" + distanceUnit);

        TextView text2 = (TextView) findViewById(R.id.tv_activtychart_2_select);
        text2.setText(String.valueOf(
                String.format("%.2f", stepCadenece)
        ) + " " + getString(R.string.ui_layout_unit_stepCadence));

        TextView text3 = (TextView) findViewById(R.id.tv_activtychart_3_select);
        text3.setText(String.valueOf(
                String.format("%.2f", speed)
        ) + " " + paceUnit);

        TextView text4 = (TextView) findViewById(R.id.tv_activtychart_4_select);
        String altitudeUnit = RunUtils.userSettings.getUnitSetting() == 0 ? getString(R.string.ui_layout_unit_m)
                : getString(R.string.ui_layout_unit_ft_en);
        text4.setText(String.valueOf(
                String.format("%.2f", altitude)
        ) + " " + altitudeUnit);

        if (maxValues[4] != 0 || minValues[4] != 0) {
            TextView text5 = (TextView) findViewById(R.id.tv_activtychart_5_select);
            String heartRateUnit = getString(R.string.ui_layout_unit_bpm);
            text5.setText(String.valueOf(RunUtils.formatHeartRate(heartRate)) + " "
                    + heartRateUnit);
        }
    }

    /**
     * Pace layout labels in showPaceSpeedElevationCharts order: pace from the raw sample speed,
     * then speed, then elevation, and heart rate in label 4 when present.
     */
    private void showPaceSpeedElevationText(int highlightIndex, float speed, float altitude, float heartRate) {
        TextView text1 = (TextView) findViewById(R.id.tv_activtychart_1_select);
        String distanceUnit = RunUtils.userSettings.getUnitSetting() == 0 ? getString(R.string.ui_layout_unit_km)
                : getString(R.string.ui_layout_unit_mi);
        String paceUnit = RunUtils.userSettings.getUnitSetting() == 0 ? getString(R.string.ui_layout_unit_km_hr)
                : getString(R.string.ui_layout_unit_mi_hr);
        text1.setText(String.valueOf(
                RunUtils.formatSpeed(trackPoints
                                .get(highlightIndex).getSpeed(),
                        RunUtils.userSettings.getUnitSetting())
        ) + " /" + distanceUnit);

        TextView text2 = (TextView) findViewById(R.id.tv_activtychart_2_select);
        text2.setText(String.valueOf(
                String.format("%.2f", speed)
        ) + " " + paceUnit);

        TextView text3 = (TextView) findViewById(R.id.tv_activtychart_3_select);
        String altitudeUnit = RunUtils.userSettings.getUnitSetting() == 0 ? getString(R.string.ui_layout_unit_m)
                : getString(R.string.ui_layout_unit_ft_en);
        text3.setText(String.valueOf(
                String.format("%.2f", altitude)
        ) + " " + altitudeUnit);

        if (maxValues[4] != 0 || minValues[4] != 0) {
            TextView text4 = (TextView) findViewById(R.id.tv_activtychart_4_select);
            String heartRateUnit = getString(R.string.ui_layout_unit_bpm);
            text4.setText(String.valueOf(RunUtils.formatHeartRate(heartRate)) + " "
                    + heartRateUnit);
        }
    }

    /**
     * Step-cadence layout: cadence in label 1, and heart rate in label 2 when there is heart-rate
     * data.
     */
    private void showCadenceAndHeartRateText(float stepCadenece, float heartRate) {
        TextView text1 = (TextView) findViewById(R.id.tv_activtychart_1_select);
        text1.setText(String.valueOf(
                String.format("%.2f", stepCadenece)
        ) + " "
                + getString(R.string.ui_layout_unit_stepCadence));

        if (maxValues[4] != 0 || minValues[4] != 0) {
            TextView text2 = (TextView) findViewById(R.id.tv_activtychart_2_select);
            String heartRateUnit = getString(R.string.ui_layout_unit_bpm);
            text2.setText(String.valueOf(RunUtils.formatHeartRate(heartRate)) + " "
                    + heartRateUnit);
        }
    }

    /**
     * Type-11 layout: bike cadence, then bike speed, then heart rate in label 3 when present.
     */
    private void showCadenceSpeedHeartRateText(float bikeCadence, float bikeSpeed, float heartRate) {
        TextView text1 = (TextView) findViewById(R.id.tv_activtychart_1_select);
        text1.setText(String.valueOf(
                String.format("%.2f", bikeCadence)
        ) + " " + "/min");

        TextView text2 = (TextView) findViewById(R.id.tv_activtychart_2_select);
        String speedUnit = RunUtils.userSettings.getUnitSetting() == 0 ? getString(R.string.ui_layout_unit_km_hr)
                : getString(R.string.ui_layout_unit_mi_hr);
        text2.setText(String.valueOf(
                String.format("%.2f", bikeSpeed)
        ) + " " + speedUnit);

        if (maxValues[4] != 0 || minValues[4] != 0) {
            TextView text3 = (TextView) findViewById(R.id.tv_activtychart_3_select);
            String heartRateUnit = getString(R.string.ui_layout_unit_bpm);
            text3.setText(String.valueOf(RunUtils.formatHeartRate(heartRate)) + " "
                    + heartRateUnit);
        }
    }

    /**
     * Type-32 layout: speed and elevation only, with no heart-rate label.
     */
    private void showSpeedAndElevationText(float speed, float altitude) {
        TextView text1 = (TextView) findViewById(R.id.tv_activtychart_1_select);
        String speedUnit = RunUtils.userSettings.getUnitSetting() == 0 ? getString(R.string.ui_layout_unit_km_hr)
                : getString(R.string.ui_layout_unit_mi_hr);
        text1.setText(String.valueOf(
                String.format("%.2f", speed)
        ) + " " + speedUnit);

        TextView text2 = (TextView) findViewById(R.id.tv_activtychart_2_select);
        String altitudeUnit = RunUtils.userSettings.getUnitSetting() == 0 ? getString(R.string.ui_layout_unit_m)
                : getString(R.string.ui_layout_unit_ft_en);
        text2.setText(String.valueOf(
                String.format("%.2f", altitude)
        ) + " " + altitudeUnit);
    }

    /**
     * Forwards a tap on chart 1 with the tapped x index; the selected entry and the data-set index
     * are ignored.
     */
    private OnChartValueSelectedListener chart1Listener = new OnChartValueSelectedListener() {
        @Override
        public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {
            highlightPoint(1, h.getXIndex());
        }

        // Deselection does nothing, so the flags and labels keep their values.
        @Override
        public void onNothingSelected() {

        }
    };

    /**
     * Same as chart1Listener, for chart 2.
     */
    private OnChartValueSelectedListener chart2Listener = new OnChartValueSelectedListener() {
        @Override
        public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {
            highlightPoint(2, h.getXIndex());
        }

        @Override
        public void onNothingSelected() {

        }
    };

    /**
     * Same as chart1Listener, for chart 3.
     */
    private OnChartValueSelectedListener chart3Listener = new OnChartValueSelectedListener() {
        @Override
        public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {
            highlightPoint(3, h.getXIndex());
        }

        @Override
        public void onNothingSelected() {

        }
    };

    /**
     * Same as chart1Listener, for chart 4.
     */
    private OnChartValueSelectedListener chart4Listener = new OnChartValueSelectedListener() {
        @Override
        public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {
            highlightPoint(4, h.getXIndex());
        }

        @Override
        public void onNothingSelected() {

        }
    };

    /**
     * Same as chart1Listener, for chart 5.
     */
    private OnChartValueSelectedListener chart5Listener = new OnChartValueSelectedListener() {
        @Override
        public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {
            highlightPoint(5, h.getXIndex());
        }

        @Override
        public void onNothingSelected() {

        }
    };

    /**
     * Reloads the record, picks the sample list and builds the layout for the record's sport type,
     * then dismisses the progress helper. The layout tests run in order, so sport types 3 and 2
     * are handled before the watch check and the type lists.
     */
    private void loadChartData(final boolean refresh, final boolean showDialog) {
        // reload the activity record to refresh data
        workout = RunUtils.deviceManager.getActivityById(workout.getActivityId());

        boolean isGoWatch = isGoWatch();
        // Only the watch source has per-lap lists. A lap value other than "0" or "Lap0" to "Lap4"
        // leaves trackPoints unchanged, and it is null on the first load.
        if (isGoWatch) {
            if (lap.equalsIgnoreCase("0")) {
                trackPoints = workout.getTrack().getPoints();
            } else if (lap.equalsIgnoreCase("Lap0")) {
                trackPoints = workout.getTrack().getLap0Points();
            } else if (lap.equalsIgnoreCase("Lap1")) {
                trackPoints = workout.getTrack().getLap1Points();
            } else if (lap.equalsIgnoreCase("Lap2")) {
                trackPoints = workout.getTrack().getLap2Points();
            } else if (lap.equalsIgnoreCase("Lap3")) {
                trackPoints = workout.getTrack().getLap3Points();
            } else if (lap.equalsIgnoreCase("Lap4")) {
                trackPoints = workout.getTrack().getLap4Points();
            }
        } else {
            trackPoints = workout.getTrack().getPoints();
        }

        // isGoWatch needs type 4, so testing types 3 and 2 first does not change which records
        // reach the watch branch.
        if (workout.getSportType() == 3) {
            showSpeedAndHeartRateCharts();
        } else if (workout.getSportType() == 2) {
            showBikeCharts();
        } else if (isGoWatch) {
            // A watch subtype other than the four listed builds no charts.
            if (subType.equalsIgnoreCase(String.valueOf(4))) {
                showPaceSpeedElevationCharts();
            } else if (subType.equalsIgnoreCase("240")) {
                showSpeedAndHeartRateCharts();
            } else if (subType.equalsIgnoreCase("241")) {
                showBikeCharts();
            } else if (subType.equalsIgnoreCase("242")) {
                showRunCharts();
            }
        } else if (isStandardSport()) {
            showRunCharts();
        } else if (isIndoorWorkout()) {
            showCadenceAndHeartRateCharts();
        } else if (isOutdoorWorkout()) {
            showBikeCadenceCharts();
        } else if (workout.getSportType() == 32) {
            showSpeedAndElevationCharts();
        } else {
            showPaceSpeedElevationCharts();
        }

        // Runs after the layout is built, whichever branch was taken.
        chartHelper.dismiss();
    }

    /**
     * Two-chart layout with speed in chart 1 and heart rate in chart 2; charts 3 to 5 are hidden.
     * The heart-rate visibility test must follow the heart-rate build, because that build fills
     * slot 4.
     */
    private void showSpeedAndHeartRateCharts() {
        setupChart(chart1, this.buildChartData(ChartMetric.speed), ChartMetric.speed);
        setupChart(chart2, this.buildChartData(ChartMetric.heartRate), ChartMetric.heartRate);

        chart3.setVisibility(View.GONE);
        chart4.setVisibility(View.GONE);
        chart5.setVisibility(View.GONE);

        TextView text2 = (TextView) findViewById(R.id.tv_activtychart_1_title);
        text2.setText(R.string.STRING_M1_6_SPEED);

        // Both bounds 0, from no samples or every heart rate being 0, hides chart 2 and leaves its
        // title unset.
        if (maxValues[4] == 0 && minValues[4] == 0) {
            chart2.setVisibility(View.GONE);
        } else {
            chart2.setVisibility(View.VISIBLE);
            TextView text3 = (TextView) findViewById(R.id.tv_activtychart_2_title);
            text3.setText(R.string.STRING_M1_6_HR);
        }
    }

    /**
     * Five-chart bike layout with speed, bike cadence, elevation, bike speed and heart rate in
     * charts 1 to 5. Chart 5 is hidden when there is no heart-rate data.
     */
    private void showBikeCharts() {
        setupChart(chart1, this.buildChartData(ChartMetric.speed), ChartMetric.speed);
        setupChart(chart2, this.buildChartData(ChartMetric.bikeCadence), ChartMetric.bikeCadence);
        setupChart(chart3, this.buildChartData(ChartMetric.elevation), ChartMetric.elevation);
        // The no-data label under chart 3 follows hasData.
        if (!this.hasData) {
            TextView noData = (TextView) findViewById(R.id.tv_activitychart_nodata_3);
            noData.setVisibility(View.VISIBLE);
        } else {
            TextView noData = (TextView) findViewById(R.id.tv_activitychart_nodata_3);
            noData.setVisibility(View.INVISIBLE);
        }

        setupChart(chart4, this.buildChartData(ChartMetric.bikeSpeed), ChartMetric.bikeSpeed);
        setupChart(chart5, this.buildChartData(ChartMetric.heartRate), ChartMetric.heartRate);

        TextView text2 = (TextView) findViewById(R.id.tv_activtychart_1_title);
        text2.setText(R.string.STRING_M1_6_SPEED);
        TextView text3 = (TextView) findViewById(R.id.tv_activtychart_2_title);
        text3.setText(R.string.STRING_M1_6_CADNS);
        TextView text4 = (TextView) findViewById(R.id.tv_activtychart_3_title);
        text4.setText(R.string.STRING_M1_6_ELEV);
        TextView text5 = (TextView) findViewById(R.id.tv_activtychart_4_title);
        text5.setText(R.string.STRING_M1_6_BIKE_SPEED);

        if (maxValues[4] == 0 && minValues[4] == 0) {
            chart5.setVisibility(View.GONE);
        } else {
            chart5.setVisibility(View.VISIBLE);
            TextView text6 = (TextView) findViewById(R.id.tv_activtychart_5_title);
            text6.setText(R.string.STRING_M1_6_HR);
        }
    }

    /**
     * Run layout with pace, step cadence, speed and elevation in charts 1 to 4 and heart rate in
     * chart 5. Chart 5 is hidden right after its build, and the final check shows it again only
     * when slot 4 has a non-zero bound.
     */
    private void showRunCharts() {
        setupChart(chart1, this.buildChartData(ChartMetric.pace), ChartMetric.pace);
        setupChart(chart2, this.buildChartData(ChartMetric.stepCadence), ChartMetric.stepCadence);
        setupChart(chart3, this.buildChartData(ChartMetric.speed), ChartMetric.speed);
        setupChart(chart4, this.buildChartData(ChartMetric.elevation), ChartMetric.elevation);
        // The no-data label under chart 4 follows hasData.
        if (!this.hasData) {
            TextView noData = (TextView) findViewById(R.id.tv_activitychart_nodata_4);
            noData.setVisibility(View.VISIBLE);
        } else {
            TextView noData = (TextView) findViewById(R.id.tv_activitychart_nodata_4);
            noData.setVisibility(View.INVISIBLE);
        }
        setupChart(chart5, this.buildChartData(ChartMetric.heartRate), ChartMetric.heartRate);
        chart5.setVisibility(View.GONE);

        TextView text3 = (TextView) findViewById(R.id.tv_activtychart_1_title);
        text3.setText(R.string.STRING_M1_2_M1_6_M1_7_PACE);
        TextView text4 = (TextView) findViewById(R.id.tv_activtychart_2_title);
        text4.setText(R.string.STRING_M1_6_SPM);
        TextView text5 = (TextView) findViewById(R.id.tv_activtychart_3_title);
        text5.setText(R.string.STRING_M1_6_SPEED);
        TextView text6 = (TextView) findViewById(R.id.tv_activtychart_4_title);
        text6.setText(R.string.STRING_M1_6_ELEV);

        if (maxValues[4] == 0 && minValues[4] == 0) {
            chart5.setVisibility(View.GONE);
        } else {
            chart5.setVisibility(View.VISIBLE);
            TextView text7 = (TextView) findViewById(R.id.tv_activtychart_5_title);
            text7.setText(R.string.STRING_M1_6_HR);
        }
    }

    /**
     * Step-cadence layout. Chart 2 holds heart rate; it is hidden along with charts 3 to 5, then
     * shown again only when there is heart-rate data.
     */
    private void showCadenceAndHeartRateCharts() {
        setupChart(chart1, this.buildChartData(ChartMetric.stepCadence), ChartMetric.stepCadence);
        setupChart(chart2, this.buildChartData(ChartMetric.heartRate), ChartMetric.heartRate);

        chart2.setVisibility(View.GONE);
        chart3.setVisibility(View.GONE);
        chart4.setVisibility(View.GONE);
        chart5.setVisibility(View.GONE);

        TextView text2 = (TextView) findViewById(R.id.tv_activtychart_1_title);
        text2.setText(R.string.STRING_M1_6_SPM);

        if (maxValues[4] == 0 && minValues[4] == 0) {
            chart2.setVisibility(View.GONE);
        } else {
            chart2.setVisibility(View.VISIBLE);
            TextView text3 = (TextView) findViewById(R.id.tv_activtychart_2_title);
            text3.setText(R.string.STRING_M1_6_HR);
        }
    }

    /**
     * Bike-cadence layout with bike cadence, bike speed and heart rate in charts 1 to 3. Charts 4
     * and 5 are hidden, and chart 3 shows only with heart-rate data.
     */
    private void showBikeCadenceCharts() {
        setupChart(chart1, this.buildChartData(ChartMetric.bikeCadence), ChartMetric.bikeCadence);
        setupChart(chart2, this.buildChartData(ChartMetric.bikeSpeed), ChartMetric.bikeSpeed);
        setupChart(chart3, this.buildChartData(ChartMetric.heartRate), ChartMetric.heartRate);

        chart4.setVisibility(View.GONE);
        chart5.setVisibility(View.GONE);

        TextView text2 = (TextView) findViewById(R.id.tv_activtychart_1_title);
        text2.setText(R.string.STRING_M1_6_CADNS);
        TextView text3 = (TextView) findViewById(R.id.tv_activtychart_2_title);
        text3.setText(R.string.STRING_M1_6_BIKE_SPEED);

        if (maxValues[4] == 0 && minValues[4] == 0) {
            chart3.setVisibility(View.GONE);
        } else {
            chart3.setVisibility(View.VISIBLE);
            TextView text4 = (TextView) findViewById(R.id.tv_activtychart_3_title);
            text4.setText(R.string.STRING_M1_6_HR);
        }
    }

    /**
     * Speed and elevation in charts 1 and 2, with no heart-rate chart; charts 3 to 5 are hidden.
     */
    private void showSpeedAndElevationCharts() {
        setupChart(chart1, this.buildChartData(ChartMetric.speed), ChartMetric.speed);
        setupChart(chart2, this.buildChartData(ChartMetric.elevation), ChartMetric.elevation);

        chart3.setVisibility(View.GONE);
        chart4.setVisibility(View.GONE);
        chart5.setVisibility(View.GONE);

        TextView text3 = (TextView) findViewById(R.id.tv_activtychart_1_title);
        text3.setText(R.string.STRING_M1_6_SPEED);
        TextView text4 = (TextView) findViewById(R.id.tv_activtychart_2_title);
        text4.setText(R.string.STRING_M1_6_ELEV);
    }

    /**
     * Default pace layout with pace, speed, elevation and heart rate in charts 1 to 4. Chart 5 is
     * hidden, and chart 4 shows only with heart-rate data.
     */
    private void showPaceSpeedElevationCharts() {
        setupChart(chart1, this.buildChartData(ChartMetric.pace), ChartMetric.pace);
        setupChart(chart2, this.buildChartData(ChartMetric.speed), ChartMetric.speed);
        setupChart(chart3, this.buildChartData(ChartMetric.elevation), ChartMetric.elevation);
        if (!this.hasData) {
            TextView noData = (TextView) findViewById(R.id.tv_activitychart_nodata_3);
            noData.setVisibility(View.VISIBLE);
        } else {
            TextView noData = (TextView) findViewById(R.id.tv_activitychart_nodata_3);
            noData.setVisibility(View.INVISIBLE);
        }

        setupChart(chart4, this.buildChartData(ChartMetric.heartRate), ChartMetric.heartRate);
        chart5.setVisibility(View.GONE);

        TextView text3 = (TextView) findViewById(R.id.tv_activtychart_1_title);
        text3.setText(R.string.STRING_M1_2_M1_6_M1_7_PACE);
        TextView text4 = (TextView) findViewById(R.id.tv_activtychart_2_title);
        text4.setText(R.string.STRING_M1_6_SPEED);
        TextView text5 = (TextView) findViewById(R.id.tv_activtychart_3_title);
        text5.setText(R.string.STRING_M1_6_ELEV);
        if (maxValues[4] == 0 && minValues[4] == 0) {
            chart4.setVisibility(View.GONE);
        } else {
            chart4.setVisibility(View.VISIBLE);
            TextView text6 = (TextView) findViewById(R.id.tv_activtychart_4_title);
            text6.setText(R.string.STRING_M1_6_HR);
        }
    }

    /**
     * Public with a single View parameter, the signature Android's XML onClick attribute requires.
     * It has the same effect as the system back key.
     */
    public void onBackClicked(View v) {
        this.onBackPressed();
    }

    /**
     * True for sport types 1, 5, 6, 7, 8 and 9. These get the run layout unless an earlier test in
     * loadChartData matched.
     */
    private boolean isStandardSport() {
        return workout.getSportType() == 1
                || workout.getSportType() == 5 || workout.getSportType() == 6 || workout.getSportType() == 9
                || workout.getSportType() == 7 || workout.getSportType() == 8;
    }

    private boolean isIndoorWorkout() {
        // True only for sport type 9.
        return workout.getSportType() == 9;
    }

    private boolean isOutdoorWorkout() {
        // True only for sport type 11.
        return workout.getSportType() == 11;
    }

    /**
     * True only for sport type 4 with one of two source names, compared case-insensitively. The
     * name is read only when the type is 4, and it must be non-null then.
     */
    private boolean isGoWatch() {
        return (workout.getSportType() == 4 && (
                workout.getSourceName().equalsIgnoreCase("GoWatch820i") ||
                        workout.getSourceName().equalsIgnoreCase("GoWatchXPRO")));
    }
}
