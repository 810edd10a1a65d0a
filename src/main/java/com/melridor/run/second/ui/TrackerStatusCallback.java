/*
 * Applies tracker statistics, given as a JSON string, to the tracker screen. The text fields get
 * their values, the GPS icon follows the reported accuracy, and the pace chart is rebuilt from the
 * binder's pace history. A string that is not valid JSON changes nothing.
 */
package com.melridor.run.second.ui;

import com.melridor.run.second.R;
import com.melridor.run.second.tracker.ActivityTrackerService;

import org.json.JSONException;
import org.json.JSONObject;

class TrackerStatusCallback
  implements ActivityTrackerService.StatsCallback
{
  final ActivityTracker tracker;
  
  TrackerStatusCallback(ActivityTracker parent)
  {
    this.tracker = parent;
  }
  
  @Override
  public void onStatsUpdated(String s)
  {
    try
    {
      JSONObject json = new JSONObject(s);
      tracker.totalTimeText.setText(json.optString("TotalTime"));
      tracker.upperAvgPaceText.setText(json.optString("AveragePace"));
      tracker.caloriesText.setText(json.optString("CaloriesBurned"));
      tracker.distanceText.setText(json.optString("TotalDistance"));
      tracker.currentPaceText.setText(json.optString("CurrentPace"));
      tracker.downerAvgPaceText.setText(json.optString("AveragePace"));
      tracker.avgSpeedText.setText(json.optString("AverageSpeed"));
      tracker.gpsIcon.setImageResource(gpsSignalIcon(json.optDouble("GPSAccuracy", 0.0D)));
      // The chart is rebuilt only while bound and once the clock has passed startTimeMillis, which
      // is then reset to the current time.
      if ((tracker.trackerBinder != null) && (System.currentTimeMillis() - tracker.startTimeMillis > 0L))
      {
    	tracker.startTimeMillis  = System.currentTimeMillis();
    	tracker.setupChart(tracker.paceHistoryChart,
    			tracker.buildPaceData(tracker.trackerBinder.getPaceHistory()));
      }
    }
    catch (JSONException e)
    {
    }
  }
  
  /**
   * Below 0 or above 163 gives gps_0, under 15 gives gps_3, under 30 gives gps_2, and anything
   * else gives gps_1. For example, 22.5 gives gps_2, and a missing accuracy defaults to 0.0, which
   * gives gps_3.
   */
  private int gpsSignalIcon(double accuracy)
  {
    if ((accuracy < 0.0D) || (accuracy > 163.0D)) {
      return R.drawable.gps_0;
    }
    if (accuracy < 15.0D) {
      return R.drawable.gps_3;
    }
    if (accuracy < 30.0D) {
      return R.drawable.gps_2;
    }
    return R.drawable.gps_1;
  }
}
