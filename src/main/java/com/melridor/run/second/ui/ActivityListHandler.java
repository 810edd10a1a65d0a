/*
 * Handles messages for the activity list screen. Two arg1 codes only refresh the list; otherwise
 * msg.what selects between importing a JSON list of cloud activities and deleting activities
 * before fetching again. Both import cases first store the response's lastUpdateTime in the
 * "Cloud_API" preferences. They then rebuild one ActivityRecord per JSON entry on top of the
 * locally stored record with the same id, save the batch through deviceManager and reload group
 * settings for the account. The two import cases differ only in how each record's new flag is set.
 */
package com.melridor.run.second.ui;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import com.melridor.run.second.data.ActivityRecord;
import com.melridor.run.second.data.MemberProfile;
import com.melridor.run.second.ui.data.SwimStats;
import com.melridor.run.second.ui.data.WorkoutRecord;
import com.melridor.run.second.util.GlobalState;
import com.melridor.run.second.util.RunUtils;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

class ActivityListHandler extends Handler {
    final ListActivitiesActivity activity;

    ActivityListHandler(ListActivitiesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        // Either of these arg1 values short-circuits: the list is refreshed and msg.what is never
        // examined.
        if (msg.arg1 == 10002) {
            activity.refreshList(true, false);
        } else if (msg.arg1 == 10003) {
            activity.refreshList(true, false);
        } else {
            switch (msg.what) {
                // msg.obj must be a JSONObject holding a "list" array and a "lastUpdateTime"
                // string.
                case 20006: {
                    JSONObject resultJson = (JSONObject) msg.obj;
                    JSONArray recordArrays = resultJson.optJSONArray("list");
                    // optString yields an empty string when the key is absent, so a response
                    // without lastUpdateTime overwrites the stored value with "".
                    String lastUpdateTime = resultJson.optString("lastUpdateTime");
                    SharedPreferences setting = activity.getSharedPreferences("Cloud_API",
                            activity.getApplicationContext().MODE_MULTI_PROCESS);
                    SharedPreferences.Editor editor = setting.edit();
                    // commit writes synchronously, so the timestamp is stored before any record is
                    // parsed, and a later failure in the loop does not undo it.
                    editor.putString("lastUpdateTime", lastUpdateTime).commit();

                    ArrayList<ActivityRecord> activities = new ArrayList<>();
                    // Each array element becomes one record; an empty array still saves an empty
                    // batch and reloads group settings.
                    for (int i = 0; i < recordArrays.length(); i++) {
                        JSONObject jWorkoutActivity = recordArrays.optJSONObject(i);

                        // The record is looked up by the JSON id rather than created, so any field
                        // not set below keeps whatever the stored record already held.
                        ActivityRecord record = RunUtils.deviceManager.getActivityById(jWorkoutActivity.optInt("id"));
                        // Clears any deleted mark, so a record the server returns again is treated
                        // as live.
                        record.setDeleted(false);

                        record.setId(jWorkoutActivity.optInt("id"));
                        record.setTitle(jWorkoutActivity.optString("title"));
                        record.setTimezone(jWorkoutActivity.optString("timezone"));
                        record.setStartTime(jWorkoutActivity.optString("startTime"));
                        // The owner is always a fresh MemberProfile built from ownerProfile, with
                        // full name and username read from its nested "goose" object.
                        MemberProfile owner = new MemberProfile();
                        JSONObject jOwner = jWorkoutActivity.optJSONObject("ownerProfile");
                        owner.setGid(jOwner.optInt("gid"));
                        owner.setShowPhotoUri(jOwner.optString("photoUrl"));
                        owner.setFullname(jOwner.optJSONObject("goose").optString("fullname"));
                        owner.setUsername(jOwner.optJSONObject("goose").optString("username"));
                        record.setOwner(owner);

                        WorkoutRecord workoutRecord = new WorkoutRecord();
                        JSONObject jWorkoutRecord = jWorkoutActivity.optJSONObject("stats");
                        workoutRecord.setRecordId(jWorkoutRecord.optInt("id"));
                        workoutRecord.setDuration(jWorkoutRecord.optInt("duration"));
                        // optDouble returns NaN for a missing key, so an absent distance or
                        // average becomes Float.NaN after the cast, not zero.
                        workoutRecord.setDistance((float) jWorkoutRecord.optDouble("distance"));
                        workoutRecord.setAvgHeartbeats((float) jWorkoutRecord.optDouble("avgHeartbeats"));
                        workoutRecord.setAvgPressure((float) jWorkoutRecord.optDouble("avgPressure"));
                        workoutRecord.setAvgTemperature((float) jWorkoutRecord.optDouble("avgTemperature"));
                        workoutRecord.setCalories(jWorkoutRecord.optInt("calories"));
                        workoutRecord.setSteps(jWorkoutRecord.optInt("steps"));
                        // totalClimb is read with optInt, so a JSON value of 12.7 is stored as
                        // 12.0.
                        workoutRecord.setTotalClimb((float) jWorkoutRecord.optInt("totalClimb"));

                        // A SwimStats object is attached even when the JSON has no swimStats, in
                        // which case it keeps its own defaults.
                        SwimStats swim = new SwimStats();
                        // Each setter below looks up swimStats again; every lookup returns the
                        // same object tested here.
                        if (jWorkoutRecord.optJSONObject("swimStats") != null) {
                            swim.setSwimStroke(jWorkoutRecord.optJSONObject("swimStats").optInt("swimStroke"));
                            swim.setStrokeCount(jWorkoutRecord.optJSONObject("swimStats").optInt("strokeCount"));
                            swim.setAvgStrokeRate(jWorkoutRecord.optJSONObject("swimStats").optInt("avgStrokeRate"));
                            swim.setMaxStrokeRate(jWorkoutRecord.optJSONObject("swimStats").optInt("maxStrokeRate"));
                            swim.setAvgStrokeCount(jWorkoutRecord.optJSONObject("swimStats").optInt("avgStrokeCount"));
                            swim.setAvgSwolf(jWorkoutRecord.optJSONObject("swimStats").optInt("avgSwolf"));
                        }
                        workoutRecord.setSwimStats(swim);
                        record.setStats(workoutRecord);

                        record.setStaticMapUrl(jWorkoutActivity.optString("staticMapUrl"));
                        record.setVisibility(jWorkoutActivity.optInt("visibility"));
                        record.setTypeId(jWorkoutActivity.optInt("typeID"));
                        record.setActionUrl(jWorkoutActivity.optString("actionUrl"));
                        record.setSourceName(jWorkoutActivity.optString("sourceName"));
                        // Records built here are marked synced because they came from the server,
                        // and in this case they are always marked new.
                        record.setSynced(true);
                        record.setNew(true);
                        record.setUpdateTime(jWorkoutActivity.optString("updateTime"));
                        activities.add(record);
                    }

                    // The whole batch is saved in one call after the loop, not record by record.
                    RunUtils.deviceManager.saveActivities(activities);
                    GlobalState.userInfo.loadGroupSettings(RunUtils.getAccountGid(activity));
                    break;
                }

                // msg.obj is a JSONArray and is handed unchanged to deleteActivities.
                case 20009: {
                    JSONArray resultArray = (JSONArray) msg.obj;
                    RunUtils.deviceManager.deleteActivities(resultArray);
                    // The same Date object is passed as both bounds of fetchRecordsByDate.
                    Date d = new Date();
                    GlobalState.userInfo.fetchRecordsByDate(RunUtils.getAccountGid(activity), d,
                            d);
                    // Unlike the import cases, this case refreshes the list itself, with the
                    // second flag set to true.
                    activity.refreshList(true, true);
                    break;
                }

                // Parses the same way as the earlier import case; only the new flag is worked out
                // differently.
                case 20026: {
                    JSONObject resultJson = (JSONObject) msg.obj;
                    JSONArray recordArrays = resultJson.optJSONArray("list");
                    String lastUpdateTime = resultJson.optString("lastUpdateTime");
                    SharedPreferences.Editor editor = activity.getSharedPreferences("Cloud_API",
                            activity.getApplicationContext().MODE_MULTI_PROCESS).edit();
                    editor.putString("lastUpdateTime", lastUpdateTime).commit();

                    // Read once before the loop, so every record in the batch is compared with the
                    // same local timestamp, unaffected by the save at the end.
                    String localLastUpdateTime = RunUtils.deviceManager.getLatestActivityDate();

                    ArrayList<ActivityRecord> activities = new ArrayList<>();
                    for (int i = 0; i < recordArrays.length(); i++) {
                        JSONObject jWorkoutActivity = recordArrays.optJSONObject(i);

                        ActivityRecord record = RunUtils.deviceManager.getActivityById(jWorkoutActivity.optInt("id"));
                        record.setDeleted(false);

                        record.setId(jWorkoutActivity.optInt("id"));
                        record.setTitle(jWorkoutActivity.optString("title"));
                        record.setTimezone(jWorkoutActivity.optString("timezone"));
                        record.setStartTime(jWorkoutActivity.optString("startTime"));
                        MemberProfile owner = new MemberProfile();
                        JSONObject jOwner = jWorkoutActivity.optJSONObject("ownerProfile");
                        owner.setGid(jOwner.optInt("gid"));
                        owner.setShowPhotoUri(jOwner.optString("photoUrl"));
                        owner.setFullname(jOwner.optJSONObject("goose").optString("fullname"));
                        owner.setUsername(jOwner.optJSONObject("goose").optString("username"));
                        record.setOwner(owner);

                        WorkoutRecord workoutRecord = new WorkoutRecord();
                        JSONObject jWorkoutRecord = jWorkoutActivity.optJSONObject("stats");
                        workoutRecord.setRecordId(jWorkoutRecord.optInt("id"));
                        workoutRecord.setDuration(jWorkoutRecord.optInt("duration"));
                        workoutRecord.setDistance((float) jWorkoutRecord.optDouble("distance"));
                        workoutRecord.setAvgHeartbeats((float) jWorkoutRecord.optDouble("avgHeartbeats"));
                        workoutRecord.setAvgPressure((float) jWorkoutRecord.optDouble("avgPressure"));
                        workoutRecord.setAvgTemperature((float) jWorkoutRecord.optDouble("avgTemperature"));
                        workoutRecord.setCalories(jWorkoutRecord.optInt("calories"));
                        workoutRecord.setSteps(jWorkoutRecord.optInt("steps"));
                        workoutRecord.setTotalClimb((float) jWorkoutRecord.optInt("totalClimb"));

                        SwimStats swim = new SwimStats();
                        if (jWorkoutRecord.optJSONObject("swimStats") != null) {
                            swim.setSwimStroke(jWorkoutRecord.optJSONObject("swimStats").optInt("swimStroke"));
                            swim.setStrokeCount(jWorkoutRecord.optJSONObject("swimStats").optInt("strokeCount"));
                            swim.setAvgStrokeRate(jWorkoutRecord.optJSONObject("swimStats").optInt("avgStrokeRate"));
                            swim.setMaxStrokeRate(jWorkoutRecord.optJSONObject("swimStats").optInt("maxStrokeRate"));
                            swim.setAvgStrokeCount(jWorkoutRecord.optJSONObject("swimStats").optInt("avgStrokeCount"));
                            swim.setAvgSwolf(jWorkoutRecord.optJSONObject("swimStats").optInt("avgSwolf"));
                        }
                        workoutRecord.setSwimStats(swim);
                        record.setStats(workoutRecord);

                        record.setStaticMapUrl(jWorkoutActivity.optString("staticMapUrl"));
                        record.setVisibility(jWorkoutActivity.optInt("visibility"));
                        record.setTypeId(jWorkoutActivity.optInt("typeID"));
                        record.setActionUrl(jWorkoutActivity.optString("actionUrl"));
                        record.setSourceName(jWorkoutActivity.optString("sourceName"));
                        // The new flag set next compares the strings lexicographically. compareTo
                        // is negative only when the local timestamp sorts before startTime; an
                        // equal string gives 0, so the record is not new.
                        record.setSynced(true);
                        // Newer than the latest locally known timestamp
                        record.setNew(localLastUpdateTime.compareTo(record.getStartTime()) <= -1);
                        record.setUpdateTime(jWorkoutActivity.optString("updateTime"));
                        activities.add(record);
                    }

                    // Saved and followed by a group settings reload, exactly as in the first
                    // import case.
                    RunUtils.deviceManager.saveActivities(activities);
                    GlobalState.userInfo.loadGroupSettings(RunUtils.getAccountGid(activity));
                    break;
                }
            }

        }
    }
}
