/*
 * Pairs an ActivityTotals report with a day timestamp and a gid, and converts the pair to and from
 * a JSON string, with the report nested as text. getDateTime exposes timestampForCompare, a
 * numeric key kept beside the Date.
 */
package com.melridor.run.second.data;

import com.melridor.run.second.ui.data.ActivityTotals;
import com.melridor.run.second.util.RunUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportRecord {

    private long primaryKey = 0;

    private int gid = 0;

    private ActivityTotals report = new ActivityTotals();
    private Date timestamp = new Date();
    /**
     * Its unit depends on how it was set: the constructor stores milliseconds, setTimestamp stores
     * seconds, and parseJson copies whatever number the JSON holds.
     */
    private long timestampForCompare = 0;

    public ReportRecord() {
        timestamp = new Date();
        timestampForCompare = timestamp.getTime();
    }

    public long getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(long primaryKey) {
        this.primaryKey = primaryKey;
    }

    public int getGid() {
        return gid;
    }

    public void setGid(int gid) {
        this.gid = gid;
    }

    public ActivityTotals getReport() {
        return report;
    }

    public void setReport(ActivityTotals report) {
        this.report = report;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        // Truncates the time to the value RunUtils.startOfDay returns, then stores that value in
        // seconds; a day start of 1,700,000,000,000 ms, for example, gives a timestampForCompare
        // of 1,700,000,000.
        this.timestamp = RunUtils.startOfDay(timestamp);
        this.timestampForCompare = this.timestamp.getTime() / 1000;
    }

    public long getDateTime() {
        return timestampForCompare;
    }

    public String toJsonString() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("primaryKey", primaryKey);
            jsonObject.put("gid", gid);
            jsonObject.put("report", report.toJson());
            jsonObject.put("timestamp", timestamp.getTime());
            jsonObject.put("timestampForCompare", timestampForCompare);
        } catch (JSONException ignored) {
        }
        return jsonObject.toString();
    }

    /**
     * report.fromJson fills the existing ActivityTotals in place. The "report" value is read as a
     * string and parsed. If it is missing or is not a JSON object, the JSONException skips the
     * timestamp lines, so both timestamps keep their earlier values while primaryKey and gid are
     * already updated. The timestamp read here is not passed through startOfDay.
     */
    public void parseJson(JSONObject jsonObject) {
        try {
            this.primaryKey = jsonObject.optLong("primaryKey");
            this.gid = jsonObject.optInt("gid");
            this.report.fromJson(new JSONObject(jsonObject.optString("report")));
            this.timestamp = new Date(jsonObject.optLong("timestamp"));
            this.timestampForCompare = jsonObject.optLong("timestampForCompare");
        } catch (JSONException ignored) {
        }
    }
}
