package com.melridor.run.second.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.melridor.run.second.ui.data.DisplayConfig;
import com.melridor.run.second.util.RunUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Local SQLite storage for account history, member profiles, activities,
 * device information and health records.
 */
public class HealthDataDao {

    /**
     * Null until open() runs; apart from saveMemberProfile and saveDeviceInfo, the methods that
     * query or write dereference it directly, so open() must be called before them.
     */
    private SQLiteDatabase database;

    /**
     * Each projection lists the primary key first and the JSON object second; every reader relies
     * on that order through getLong(0) and getString(1).
     */
    private final String[] accountHistoryColumns = {"pKey_AccountHistory", "obj_AccountHistory"};
    private String[] memberProfileColumns = {"pkey_MemberProfile", "obj_MemberProfile"};
    private String[] personalActivityColumns = {"pkey_PersonalActivityStatistics", "obj_PersonalActivityStatistics"};
    /**
     * Only the first two columns are read back into objects; the ID, start-time and committed-flag
     * columns exist for matching, filtering and ordering in SQL.
     */
    private String[] activityColumns = {"pkey_Activity", "obj_Activity", "int_ActivityID", "int_ActivityDate", "int_ActivityDate_for_fetchall"};
    private String[] deviceInfoColumns = {"pkey_DeviceInfo", "obj_DeviceInfo"};
    private String[] weightRecordColumns = {"pkey_WeightRecord", "obj_WeightRecord"};
    private String[] sleepRecordColumns = {"pkey_SleepRecord", "obj_SleepRecord"};
    private String[] stepRecordColumns = {"pkey_StepRecord", "obj_StepRecord"};
    private String[] stepGoalColumns = {"pkey_StepGoal", "obj_StepGoal"};
    private String[] dailyReportColumns = {"pkey_DailyReport", "obj_DailyReport"};
    private DatabaseHelper dbHelper;

    public HealthDataDao(Context context) {
        // Only the helper is created here; no database connection exists until open() is called.
        dbHelper = new DatabaseHelper(context);
    }

    public void open() throws SQLException {
        // getWritableDatabase throws when the database cannot be opened;
        // android.database.SQLException is unchecked, so callers are not forced to handle it.
        database = dbHelper.getWritableDatabase();
    }

    public void close2() {
        // The database field keeps its old reference after this, so call open() again before using
        // this object further.
        dbHelper.close();
    }

    // Clears all stored data; account history only when removeAll is set
    public void resetAllTables(boolean removeAll) {
        // With removeAll false the account history table is kept while every other table listed
        // below is emptied.
        if (removeAll) {
            RunUtils.deviceManager.deleteAllAccountHistory();
        }

        // These deletes go through RunUtils.deviceManager rather than this instance's database
        // field, so they act on whatever store that object holds.
        RunUtils.deviceManager.deleteAllMemberProfiles();
        RunUtils.deviceManager.deleteAllActivities();
        RunUtils.deviceManager.deleteAllPersonalActivityStatistics();
        RunUtils.deviceManager.deleteAllDeviceInfos();

        RunUtils.deviceManager.deleteAllWeightRecords();
        RunUtils.deviceManager.deleteAllSleepRecords();
        RunUtils.deviceManager.deleteAllStepRecords();
        RunUtils.deviceManager.deleteAllStepGoals();
        RunUtils.deviceManager.deleteAllDailyReports();
    }

    // -------------------- AccountHistory --------------------
    public void saveAccountHistory(UserAccount account) {
        // The JSON is the stored object; GID and last-update time are copied into their own
        // columns so deleteAccountHistory can match by GID and getAccountHistories can sort by
        // recency.
        ContentValues values = new ContentValues();
        values.put("obj_AccountHistory", account.toJsonString());
        values.put("int_AccountHistoryGID", account.getGid());
        values.put("int_AccountHistoryLastUpdateTime", account.getLastUpdateTime());

        // check exist GID
        ArrayList<UserAccount> listAccount = getAccountHistories();
        // Reads and parses every stored history to find one with the same GID and a nonzero key,
        // then writes that key into the caller's object. Example: a stored row with key 5 and GID
        // 42, and a new account with GID 42 and key 0, leaves the account with key 5, so the
        // update branch replaces row 5 instead of adding a duplicate.
        for (UserAccount accountHistory : listAccount) {
            if (accountHistory.getPrimaryKey() != 0 && accountHistory.getGid() == account.getGid()) {
                account.setPrimaryKey(accountHistory.getPrimaryKey());
                break;
            }
        }

        // A key still at 0 means no GID match and no key from the caller, so a new row is
        // inserted; the new row id is not written back to the account.
        if (account.getPrimaryKey() == 0) {
            database.insert("tb_AccountHistory", null, values);
        } else {
            // The numeric key is concatenated straight into the WHERE clause, giving for example
            // pKey_AccountHistory=5.
            String condition = "pKey_AccountHistory" + "=" + String.valueOf(account.getPrimaryKey());
            database.update("tb_AccountHistory", values, condition, null);
        }
    }

    public ArrayList<UserAccount> getAccountHistories() {
        ArrayList<UserAccount> result = new ArrayList<UserAccount>();
        Cursor cursor = null;
        try {
            // Newest first by last-update time. Any exception, such as a row whose JSON fails to
            // parse, ends the loop and the accounts read so far are returned.
            cursor = database.query("tb_AccountHistory", accountHistoryColumns, null, null, null, null, "int_AccountHistoryLastUpdateTime" + " DESC");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    UserAccount account = new UserAccount();
                    account.parseJson(new JSONObject(cursor.getString(1)));
                    // The key comes from the row, not from the JSON, which is what lets
                    // saveAccountHistory recognise an existing row.
                    account.setPrimaryKey(cursor.getLong(0));
                    result.add(account);
                }
            }
        } catch (Exception e) {
        } finally {
            // Closing in finally releases the cursor even when parsing throws partway through.
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    public int deleteAccountHistory(int comboIndex) {
        int res = 0;
        // The argument is matched against int_AccountHistoryGID, so every row with that GID is
        // removed; the return value is the number of rows deleted.
        String condition = "int_AccountHistoryGID" + "=" + comboIndex;
        res = database.delete("tb_AccountHistory", condition, null);
        return res;
    }

    public int deleteAllAccountHistory() {
        int res = 0;
        // A null WHERE clause deletes every row; the count of removed rows is returned.
        res = database.delete("tb_AccountHistory", null, null);
        return res;
    }

    // -------------------- MemberProfile --------------------
    public void saveMemberProfiles(ArrayList<MemberProfile> listMemberProfile) {
        // With synchronous OFF SQLite does not wait for data to reach storage, which speeds up the
        // batch; NORMAL is restored after the transaction ends.
        database.execSQL("PRAGMA synchronous=OFF");
        database.beginTransaction();
        // Each profile is inserted as a new row with no key check, so saving the same list twice
        // stores every profile twice.
        for (MemberProfile memberProfile : listMemberProfile) {
            ContentValues values = new ContentValues();
            values.put("obj_MemberProfile", memberProfile.toJsonString());
            database.insert("tb_MemberProfile", null, values);
        }
        // Marking success before endTransaction makes it commit; without this call endTransaction
        // rolls back every insert in the batch.
        database.setTransactionSuccessful();
        database.endTransaction();
        database.execSQL("PRAGMA synchronous=NORMAL");
    }

    /**
     * Inserts or updates a member profile
     */
    public void saveMemberProfile(MemberProfile mbProfile) {
        // Opens the database on demand, so this method works even when open() was never called.
        if (database == null) {
            open();
        }

        ContentValues values = new ContentValues();
        values.put("obj_MemberProfile", mbProfile.toJsonString());
        // A null or zero key marks an unsaved profile; the inserted row id is not set on the
        // object, so saving the same object again inserts another row.
        if (mbProfile.getPrimaryKey() == null || mbProfile.getPrimaryKey() == 0) {
            database.insert("tb_MemberProfile", null, values);
        } else {
            String condition = "pkey_MemberProfile" + "=" + mbProfile.getPrimaryKey();
            database.update("tb_MemberProfile", values, condition, null);
        }
    }

    public ArrayList<MemberProfile> getMemberProfiles() {
        ArrayList<MemberProfile> listMemberProfile = new ArrayList<MemberProfile>();
        Cursor cursor = null;
        try {
            // No ORDER BY is given, so the order of the returned profiles is not specified.
            cursor = database.query("tb_MemberProfile", memberProfileColumns, null, null, null, null, null);
            // Any exception inside the loop ends it, and the profiles parsed so far are returned.
            while (cursor.moveToNext()) {
                MemberProfile mbProfile = new MemberProfile();
                mbProfile.parseJson(new JSONObject(cursor.getString(1)));
                mbProfile.setPrimaryKey(cursor.getLong(0));
                listMemberProfile.add(mbProfile);
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return listMemberProfile;
    }

    public int countMemberProfiles() {
        int res = 0;
        Cursor cursor = null;
        try {
            cursor = database.query("tb_MemberProfile", memberProfileColumns, null, null, null, null, null);
            // Counts by stepping through every row of a full query rather than using COUNT; an
            // exception leaves the count at the rows already passed.
            while (cursor.moveToNext()) {
                res++;
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return res;
    }

    public void deleteAllMemberProfiles() {
        database.delete("tb_MemberProfile", null, null);
    }

    // -------------------- PersonalActivityStatistics --------------------
    public void savePersonalActivityStatistics(OwnerRecord ts) {
        // The statistics object is stored as JSON only; key 0 inserts a new row, any other key
        // overwrites that row.
        ContentValues values = new ContentValues();
        values.put("obj_PersonalActivityStatistics", ts.toJsonString());

        if (ts.getPrimaryKey() == 0) {
            database.insert("tb_PersonalActivityStatistics", null, values);
        } else {
            String condition = "pkey_PersonalActivityStatistics" + "=" + String.valueOf(ts.getPrimaryKey());
            database.update("tb_PersonalActivityStatistics", values, condition, null);
        }
    }

    public OwnerRecord getPersonalActivityStatistics() {
        OwnerRecord ts = new OwnerRecord();
        Cursor cursor = null;
        try {
            cursor = database.query("tb_PersonalActivityStatistics", personalActivityColumns, null, null, null, null, null);
            // Every row is parsed into the same object, so with several rows the last one read
            // wins; with none, an empty OwnerRecord is returned rather than null.
            while (cursor.moveToNext()) {
                ts.parseJson(new JSONObject(cursor.getString(1)));
                ts.setPrimaryKey(cursor.getLong(0));
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return ts;
    }

    public void deleteAllPersonalActivityStatistics() {
        database.delete("tb_PersonalActivityStatistics", null, null);
    }

    // -------------------- ActivityRecord --------------------
    public void saveActivities(List<ActivityRecord> listActivity) {
        // Wrapping the loop in one transaction lets SQLite commit once for the whole list instead
        // of once per row.
        database.execSQL("PRAGMA synchronous=OFF");
        database.beginTransaction();
        // Upsert keyed on int_ActivityID, so syncing the same activity again replaces its row
        // instead of adding one.
        for (ActivityRecord activity : listActivity) {
            ContentValues values = new ContentValues();
            values.put("obj_Activity", activity.toJsonString());
            values.put("int_ActivityID", activity.getActivityId());
            values.put("int_ActivityDate", activity.getStartTime());
            // The committed flag is stored as 1 or 0 in int_ActivityDate_for_fetchall;
            // getCommittedActivities, countCommittedActivities and getLatestActivityDate select
            // only rows where it is 1.
            values.put("int_ActivityDate_for_fetchall", activity.isCommitted() ? 1 : 0);

            String condition = "int_ActivityID" + "=" + String.valueOf(activity.getActivityId());
            // Example: if ID 17 is stored, update reports one row and the insert is skipped; if ID
            // 18 is not, update reports 0 and a new row is inserted.
            int affectedRow = database.update("tb_Activity", values, condition, null);
            if (affectedRow == 0) {
                database.insert("tb_Activity", null, values);
            }
        }
        database.setTransactionSuccessful();
        database.endTransaction();
        database.execSQL("PRAGMA synchronous=NORMAL");
    }

    public void saveActivity(ActivityRecord activity) {
        // Same upsert as saveActivities for one record, still run in a transaction with
        // synchronous turned off.
        database.execSQL("PRAGMA synchronous=OFF");
        database.beginTransaction();
        ContentValues values = new ContentValues();
        values.put("obj_Activity", activity.toJsonString());
        values.put("int_ActivityID", activity.getActivityId());
        values.put("int_ActivityDate", activity.getStartTime());
        values.put("int_ActivityDate_for_fetchall", activity.isCommitted() ? 1 : 0);

        String condition = "int_ActivityID" + "=" + String.valueOf(activity.getActivityId());
        int affectedRow = database.update("tb_Activity", values, condition, null);
        if (affectedRow == 0) {
            database.insert("tb_Activity", null, values);
        }
        database.setTransactionSuccessful();
        database.endTransaction();
        database.execSQL("PRAGMA synchronous=NORMAL");
    }

    public ArrayList<ActivityRecord> getActivities() {
        ArrayList<ActivityRecord> listActivity = new ArrayList<ActivityRecord>();
        Cursor cursor = null;
        try {
            // Sorted by start time, latest first; the committed queries below use the same
            // ordering.
            cursor = database.query("tb_Activity", activityColumns, null, null, null, null, "int_ActivityDate" + " DESC");
            while (cursor.moveToNext()) {
                ActivityRecord activity = new ActivityRecord();
                activity.parseJson(new JSONObject(cursor.getString(1)));
                activity.setPrimaryKey(cursor.getLong(0));
                listActivity.add(activity);
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return listActivity;
    }

    public int countActivities() {
        // Loads and parses every row just to count them, so a parse failure lowers the count to
        // the rows read before it.
        return getActivities().size();
    }

    public ArrayList<ActivityRecord> getCommittedActivities() {
        ArrayList<ActivityRecord> listActivity = new ArrayList<ActivityRecord>();
        Cursor cursor = null;
        try {
            // Only rows whose committed flag is 1, latest start time first.
            cursor = database.query("tb_Activity", activityColumns, "int_ActivityDate_for_fetchall" + "=1", null, null, null, "int_ActivityDate" + " DESC");
            while (cursor.moveToNext()) {
                ActivityRecord activity = new ActivityRecord();
                activity.parseJson(new JSONObject(cursor.getString(1)));
                activity.setPrimaryKey(cursor.getLong(0));
                listActivity.add(activity);
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return listActivity;
    }

    public int countCommittedActivities() {
        int res = 0;
        Cursor cursor = null;
        try {
            // Same filter as getCommittedActivities, counted without parsing the JSON.
            cursor = database.query("tb_Activity", activityColumns, "int_ActivityDate_for_fetchall" + "=1", null, null, null, "int_ActivityDate" + " DESC");
            while (cursor.moveToNext()) {
                res++;
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return res;
    }

    /**
     * Only the first row of the DESC ordering is read, so the value returned is the latest start
     * time. Returns an empty string when no committed row exists.
     */
    public String getLatestActivityDate() {
        String activityAt = "";
        Cursor cursor = null;
        try {
            cursor = database.query("tb_Activity", activityColumns, "int_ActivityDate_for_fetchall" + "=1", null, null, null, "int_ActivityDate" + " DESC");
            if (cursor.moveToNext()) {
                ActivityRecord activity = new ActivityRecord();
                activity.parseJson(new JSONObject(cursor.getString(1)));
                activity.setPrimaryKey(cursor.getLong(0));
                // The value comes from the parsed JSON's start time, not from the int_ActivityDate
                // column.
                activityAt = activity.getStartTime();
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return activityAt;
    }

    public ArrayList<DisplayConfig> toList(DisplayConfig displayConfig) {
        ArrayList<DisplayConfig> listDisplayConfig = new ArrayList<DisplayConfig>();
        Cursor cursor = null;
        try {
            // Builds a one-element list holding the argument without touching the database; a null
            // argument gives a list containing null.
            listDisplayConfig.add(displayConfig);
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return listDisplayConfig;
    }

    public ActivityRecord getActivityById(int id) {
        ActivityRecord activity = new ActivityRecord();
        Cursor cursor = null;
        // The int ID is concatenated directly, so it needs no quoting.
        String condition = "int_ActivityID" + "=" + id;
        try {
            cursor = database.query("tb_Activity", activityColumns, condition, null, null, null, null);
            // If several rows share the ID the last one read fills the object; with no match an
            // empty ActivityRecord is returned rather than null, so a miss cannot be detected by a
            // null check.
            while (cursor.moveToNext()) {
                activity.parseJson(new JSONObject(cursor.getString(1)));
                activity.setPrimaryKey(cursor.getLong(0));
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return activity;
    }

    public ActivityRecord getLatestActivity() {
        ActivityRecord activity = new ActivityRecord();
        Cursor cursor = null;
        try {
            // LIMIT 1 on int_ActivityID DESC picks the highest activity ID, not the latest start
            // time; an empty table yields an empty ActivityRecord.
            cursor = database.query("tb_Activity", activityColumns, null, null, null, null, "int_ActivityID" + " DESC", "1");
            while (cursor.moveToNext()) {
                activity.parseJson(new JSONObject(cursor.getString(1)));
                activity.setPrimaryKey(cursor.getLong(0));
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return activity;
    }

    public void deleteActivity(int activityID) {
        String condition = "int_ActivityID" + "=" + activityID;
        // Removes every row carrying that activity ID; the deleted count is not returned.
        database.delete("tb_Activity", condition, null);
    }

    public void deleteActivities(JSONArray listActivityID) {
        database.execSQL("PRAGMA synchronous=OFF");
        database.beginTransaction();
        // optInt returns 0 for entries that are missing or not numeric, so such an entry issues a
        // delete for ID 0. All deletes commit together in one transaction.
        for (int i = 0; i < listActivityID.length(); i++) {
            int activityID = listActivityID.optInt(i);
            String condition = "int_ActivityID" + "=" + activityID;
            database.delete("tb_Activity", condition, null);
        }
        database.setTransactionSuccessful();
        database.endTransaction();
        database.execSQL("PRAGMA synchronous=NORMAL");
    }

    public void deleteAllActivities() {
        database.delete("tb_Activity", null, null);
    }

    // -------------------- DEVICE_INFORMATION --------------------
    public void saveDeviceInfos(ArrayList<DeviceInfo> listDeviceInfo) {
        database.execSQL("PRAGMA synchronous=OFF");
        database.beginTransaction();
        // One plain insert per device with no UUID check, so a device already stored gets a second
        // row; saveDeviceInfo instead replaces by UUID.
        for (DeviceInfo deviceInfo : listDeviceInfo) {
            ContentValues values = new ContentValues();
            values.put("obj_DeviceInfo", deviceInfo.toJsonString());
            values.put("text_DeviceInfo", deviceInfo.getUuid());
            database.insert("tb_DeviceInfo", null, values);
        }
        database.setTransactionSuccessful();
        database.endTransaction();
        database.execSQL("PRAGMA synchronous=NORMAL");
    }

    public void saveDeviceInfo(DeviceInfo deviceInfo, String uuid) {
        // Opens the database on demand, and writes nothing if it is still null afterwards.
        if (database == null) {
            open();
        }
        if (database != null) {
            ContentValues values = new ContentValues();
            values.put("obj_DeviceInfo", deviceInfo.toJsonString());
            // The UUID column is filled from the argument, not from deviceInfo.
            values.put("text_DeviceInfo", uuid);

            String condition = "text_DeviceInfo" + "=?";
            // The UUID is passed as a bound argument, so its text needs no escaping;
            // String.valueOf turns a null uuid into the text null.
            String[] conditionArgs = {String.valueOf(uuid)};

            // Update first, insert only when no row has this UUID, so each call adds at most one
            // row.
            int affectedRow = database.update("tb_DeviceInfo", values, condition, conditionArgs);
            if (affectedRow == 0) {
                database.insert("tb_DeviceInfo", null, values);
            }
        }
    }

    public List<DeviceInfo> getDeviceInfos() {
        List<DeviceInfo> listDeviceInfo = new ArrayList<DeviceInfo>();
        Cursor cursor = null;
        try {
            // Reads every device with no ordering; the UUID column is not in the projection, so
            // only the key and the JSON come back.
            cursor = database.query("tb_DeviceInfo", deviceInfoColumns, null, null, null, null, null);
            while (cursor.moveToNext()) {
                DeviceInfo deviceInfo = new DeviceInfo();
                deviceInfo.setPrimaryKey(cursor.getLong(0));
                deviceInfo.parseJson(new JSONObject(cursor.getString(1)));
                listDeviceInfo.add(deviceInfo);
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return listDeviceInfo;
    }

    public void deleteDeviceInfo(String uuid) {
        String condition = "text_DeviceInfo" + "=?";
        String[] conditionArgs = {String.valueOf(uuid)};
        // Deletes every row with that UUID, including any duplicates left by saveDeviceInfos.
        database.delete("tb_DeviceInfo", condition, conditionArgs);
    }

    public void deleteAllDeviceInfos() {
        database.delete("tb_DeviceInfo", null, null);
    }

    // -------------------- WEIGHT RECORD --------------------
    public void saveWeightRecords(ArrayList<WeightEntry> listWeight) {
        database.execSQL("PRAGMA synchronous=OFF");
        database.beginTransaction();
        // Plain inserts: a timestamp already present gets a second row, whereas saveWeightRecord
        // replaces the row with the same timestamp.
        for (WeightEntry weightEntry : listWeight) {
            ContentValues values = new ContentValues();
            values.put("obj_WeightRecord", weightEntry.toJsonString());
            values.put("int_WeightRecord", weightEntry.getDateTime());
            database.insert("tb_WeightRecord", null, values);
        }
        database.setTransactionSuccessful();
        database.endTransaction();
        database.execSQL("PRAGMA synchronous=NORMAL");
    }

    public void saveWeightRecord(WeightEntry weightRecord) {
        long datetime = weightRecord.getDateTime();
        ContentValues values = new ContentValues();
        values.put("obj_WeightRecord", weightRecord.toJsonString());
        values.put("int_WeightRecord", datetime);

        // Exact match on the stored timestamp. Example: saving twice with datetime 1000 updates
        // the first row; a later save with 1001 inserts a new one.
        String strCondition = "int_WeightRecord" + "=" + datetime;

        int affectedRow = database.update("tb_WeightRecord", values, strCondition, null);

        if (affectedRow == 0) {
            database.insert("tb_WeightRecord", null, values);
        }
    }

    public List<WeightEntry> getWeightRecords() {
        List<WeightEntry> listWeightRecord = new ArrayList<WeightEntry>();
        Cursor cursor = null;
        try {
            // All weight entries, oldest first.
            cursor = database.query("tb_WeightRecord", weightRecordColumns, null, null, null, null, "int_WeightRecord" + " ASC");
            while (cursor.moveToNext()) {
                WeightEntry weightRecord = new WeightEntry();
                weightRecord.setPrimaryKey(cursor.getLong(0));
                weightRecord.parseJson(new JSONObject(cursor.getString(1)));
                listWeightRecord.add(weightRecord);
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return listWeightRecord;
    }

    public List<WeightEntry> getWeightRecordsBetween(long dateStart, long dateEnd) {
        // BETWEEN includes both ends and the bounds are compared unchanged against the stored
        // getDateTime() values. Example: 100 to 200 returns entries stored at 100 and at 200.
        String condition = "int_WeightRecord" + " BETWEEN " + dateStart + " AND " + dateEnd;
        List<WeightEntry> listWeightRecord = new ArrayList<WeightEntry>();
        Cursor cursor = null;
        try {
            cursor = database.query("tb_WeightRecord", weightRecordColumns, condition, null, null, null, "int_WeightRecord" + " ASC");
            while (cursor.moveToNext()) {
                WeightEntry weightRecord = new WeightEntry();
                weightRecord.setPrimaryKey(cursor.getLong(0));
                weightRecord.parseJson(new JSONObject(cursor.getString(1)));
                listWeightRecord.add(weightRecord);
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return listWeightRecord;
    }

    public WeightEntry getWeightRecordOnDate(Date dateOnly) {
        WeightEntry res = null;

        // Fresh Date copies go to RunUtils.startOfDay and endOfDay, so whatever those calls do to
        // their argument cannot affect the caller's dateOnly.
        Date dateStart = RunUtils.startOfDay(new Date(dateOnly.getTime()));
        Date dateEnd = RunUtils.endOfDay(new Date(dateOnly.getTime()));

        // Bounds are epoch milliseconds from getTime(), so this range matches only when
        // int_WeightRecord holds values in milliseconds.
        String condition = "int_WeightRecord" + " BETWEEN " + dateStart.getTime() + " AND " + dateEnd.getTime();
        Cursor cursor = null;
        try {
            // Descending order and a single moveToNext return the latest entry in the range, or
            // null when there is none.
            cursor = database.query("tb_WeightRecord", weightRecordColumns, condition, null, null, null, "int_WeightRecord" + " DESC");
            if (cursor.moveToNext()) {
                res = new WeightEntry();
                res.setPrimaryKey(cursor.getLong(0));
                res.parseJson(new JSONObject(cursor.getString(1)));
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return res;
    }

    public WeightEntry getLatestWeightRecordBefore(Date dateStart) {
        WeightEntry res = null;

        // The comparison is <=, so an entry stored exactly at dateStart qualifies; null when
        // nothing is at or before it.
        String condition = "int_WeightRecord" + " <= " + dateStart.getTime();
        Cursor cursor = null;
        try {
            cursor = database.query("tb_WeightRecord", weightRecordColumns, condition, null, null, null, "int_WeightRecord" + " DESC");
            if (cursor.moveToNext()) {
                res = new WeightEntry();
                res.setPrimaryKey(cursor.getLong(0));
                res.parseJson(new JSONObject(cursor.getString(1)));
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return res;
    }

    public void deleteWeightRecordsBetween(long dateFrom, long dateTo) {
        // Inclusive on both ends with the bounds unchanged, matching the range used by
        // getWeightRecordsBetween.
        String condition = "int_WeightRecord" + " BETWEEN " + dateFrom + " AND " + dateTo;
        database.delete("tb_WeightRecord", condition, null);
    }

    public void deleteAllWeightRecords() {
        database.delete("tb_WeightRecord", null, null);
    }

    // -------------------- SLEEP RECORD --------------------
    public void saveSleepRecords(ArrayList<ScoreRecord> listSleepRecord) {
        database.execSQL("PRAGMA synchronous=OFF");
        database.beginTransaction();
        // Plain inserts using each record's getDateTime(); a repeated timestamp creates an extra
        // row.
        for (ScoreRecord scoreRecord : listSleepRecord) {
            ContentValues values = new ContentValues();
            values.put("obj_SleepRecord", scoreRecord.toJsonString());
            values.put("int_SleepRecord", scoreRecord.getDateTime());
            database.insert("tb_SleepRecord", null, values);
        }
        database.setTransactionSuccessful();
        database.endTransaction();
        database.execSQL("PRAGMA synchronous=NORMAL");
    }

    public void saveSleepRecord(ScoreRecord sleepEntry, long datetime) {
        ContentValues values = new ContentValues();
        values.put("obj_SleepRecord", sleepEntry.toJsonString());
        // The key column takes the datetime argument, not sleepEntry.getDateTime(), so the caller
        // decides which row is replaced.
        values.put("int_SleepRecord", datetime);

        String strCondition = "int_SleepRecord" + "=" + datetime;

        int affectedRow = database.update("tb_SleepRecord", values, strCondition, null);

        if (affectedRow == 0) {
            database.insert("tb_SleepRecord", null, values);
        }
    }

    public List<ScoreRecord> getSleepRecordsBetween(long dateStart, long dateEnd) {
        // Inclusive range, oldest first, with the bounds compared unchanged.
        String condition = "int_SleepRecord" + " BETWEEN " + dateStart + " AND " + dateEnd;
        List<ScoreRecord> listSleepRecord = new ArrayList<ScoreRecord>();
        Cursor cursor = null;
        try {
            cursor = database.query("tb_SleepRecord", sleepRecordColumns, condition, null, null, null, "int_SleepRecord" + " ASC");
            while (cursor.moveToNext()) {
                ScoreRecord sleepRecord = new ScoreRecord();
                sleepRecord.setPrimaryKey(cursor.getLong(0));
                sleepRecord.parseJson(new JSONObject(cursor.getString(1)));
                listSleepRecord.add(sleepRecord);
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return listSleepRecord;
    }

    public void deleteAllSleepRecords() {
        database.delete("tb_SleepRecord", null, null);
    }

    // -------------------- STEP RECORD --------------------
    public void saveStepRecords(List<ActivityRecord2> listStepRecord) {
        database.execSQL("PRAGMA synchronous=OFF");
        database.beginTransaction();
        // Unlike the weight and sleep batch saves, this one upserts by exact int_StepRecord value,
        // so resending a record with the same timestamp replaces its row.
        for (ActivityRecord2 stepEntry : listStepRecord) {
            ContentValues values = new ContentValues();
            values.put("obj_StepRecord", stepEntry.toJsonString());
            values.put("int_StepRecord", stepEntry.getDateTime());
            String strCondition = "int_StepRecord" + "=" + stepEntry.getDateTime();
            int affectedRow = database.update("tb_StepRecord", values, strCondition, null);
            if (affectedRow == 0) {
                database.insert("tb_StepRecord", null, values);
            }
        }
        database.setTransactionSuccessful();
        database.endTransaction();
        database.execSQL("PRAGMA synchronous=NORMAL");
    }

    public void saveStepRecord(ActivityRecord2 stepEntry, long datetime) {
        ContentValues values = new ContentValues();
        values.put("obj_StepRecord", stepEntry.toJsonString());
        values.put("int_StepRecord", datetime);
        // The key is taken from the datetime argument rather than from stepEntry.
        String strCondition = "int_StepRecord" + "=" + datetime;
        int affectedRow = database.update("tb_StepRecord", values, strCondition, null);
        if (affectedRow == 0) {
            database.insert("tb_StepRecord", null, values);
        }
    }

    public List<ActivityRecord2> getStepRecordsBetween(long dateStart, long dateEnd) {
        // Inclusive range, oldest first, bounds compared unchanged.
        String condition = "int_StepRecord" + " BETWEEN " + dateStart + " AND " + dateEnd;
        List<ActivityRecord2> listStepRecord = new ArrayList<ActivityRecord2>();
        Cursor cursor = null;
        try {
            cursor = database.query("tb_StepRecord", stepRecordColumns, condition, null, null, null, "int_StepRecord" + " ASC");
            while (cursor.moveToNext()) {
                ActivityRecord2 stepRecord = new ActivityRecord2();
                stepRecord.setPrimaryKey(cursor.getLong(0));
                stepRecord.parseJson(new JSONObject(cursor.getString(1)));
                listStepRecord.add(stepRecord);
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return listStepRecord;
    }

    public void deleteStepRecordsBetween(long dateStart, long dateEnd) {
        // Inclusive on both ends; the bounds are used as given, with no unit conversion.
        String condition = "int_StepRecord" + " BETWEEN " + dateStart + " AND " + dateEnd;
        database.delete("tb_StepRecord", condition, null);
    }

    public void deleteAllStepRecords() {
        database.delete("tb_StepRecord", null, null);
    }

    // -------------------- STEP GOAL --------------------
    public void saveStepGoals(ArrayList<StepGoalRecord> listStepGoalRecord) {
        database.execSQL("PRAGMA synchronous=OFF");
        database.beginTransaction();
        for (StepGoalRecord stepGoal : listStepGoalRecord) {
            // Upsert by exact int_StepGoal value; the commit flag is stored as 1 or 0 so
            // getUncommittedStepGoals can select the 0 rows.
            long datetime = stepGoal.getDateTime();
            ContentValues values = new ContentValues();
            values.put("obj_StepGoal", stepGoal.toJsonString());
            values.put("int_StepGoal", datetime);
            values.put("int_StepIsCommit", stepGoal.isCommitted() ? 1 : 0);
            String strCondition = "int_StepGoal" + "=" + datetime;
            int affectedRow = database.update("tb_StepGoal", values, strCondition, null);
            if (affectedRow == 0) {
                database.insert("tb_StepGoal", null, values);
            }
        }
        database.setTransactionSuccessful();
        database.endTransaction();
        database.execSQL("PRAGMA synchronous=NORMAL");
    }

    public void saveStepGoal(StepGoalRecord stepGoal) {
        long datetime = stepGoal.getDateTime();
        ContentValues values = new ContentValues();
        values.put("obj_StepGoal", stepGoal.toJsonString());
        values.put("int_StepGoal", datetime);
        values.put("int_StepIsCommit", stepGoal.isCommitted() ? 1 : 0);
        String strCondition = "int_StepGoal" + "=" + datetime;
        int affectedRow = database.update("tb_StepGoal", values, strCondition, null);
        if (affectedRow == 0) {
            database.insert("tb_StepGoal", null, values);
        }
    }

    public void updateStepGoal(StepGoalRecord stepGoal) {
        // Writes the same values as saveStepGoal but with no insert fallback, so a goal with no
        // matching int_StepGoal row leaves the table unchanged.
        long datetime = stepGoal.getDateTime();
        ContentValues values = new ContentValues();
        values.put("obj_StepGoal", stepGoal.toJsonString());
        values.put("int_StepGoal", datetime);
        values.put("int_StepIsCommit", stepGoal.isCommitted() ? 1 : 0);
        String strCondition = "int_StepGoal" + "=" + datetime;
        database.update("tb_StepGoal", values, strCondition, null);
    }

    public List<StepGoalRecord> getStepGoals() {
        List<StepGoalRecord> listStepGoalRecord = new ArrayList<StepGoalRecord>();
        Cursor cursor = null;
        try {
            // All goals, oldest first.
            cursor = database.query("tb_StepGoal", stepGoalColumns, null, null, null, null, "int_StepGoal" + " ASC");
            while (cursor.moveToNext()) {
                StepGoalRecord stepGoalRecord = new StepGoalRecord();
                stepGoalRecord.setPrimaryKey(cursor.getLong(0));
                stepGoalRecord.parseJson(new JSONObject(cursor.getString(1)));
                listStepGoalRecord.add(stepGoalRecord);
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return listStepGoalRecord;
    }

    public List<StepGoalRecord> getUncommittedStepGoals() {
        List<StepGoalRecord> listStepGoalRecord = new ArrayList<StepGoalRecord>();
        Cursor cursor = null;
        try {
            // Goals whose commit flag is 0, newest first.
            cursor = database.query("tb_StepGoal", stepGoalColumns, "int_StepIsCommit" + "=0", null, null, null, "int_StepGoal" + " DESC");
            while (cursor.moveToNext()) {
                StepGoalRecord stepGoalRecord = new StepGoalRecord();
                stepGoalRecord.setPrimaryKey(cursor.getLong(0));
                stepGoalRecord.parseJson(new JSONObject(cursor.getString(1)));
                listStepGoalRecord.add(stepGoalRecord);
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return listStepGoalRecord;
    }

    public StepGoalRecord getLatestStepGoal() {
        StepGoalRecord res = null;
        Cursor cursor = null;
        try {
            // The single row with the highest int_StepGoal value, or null when the table is empty.
            cursor = database.query("tb_StepGoal", stepGoalColumns, null, null, null, null, "int_StepGoal" +
                    " DESC");
            if (cursor.moveToNext()) {
                res = new StepGoalRecord();
                res.setPrimaryKey(cursor.getLong(0));
                res.parseJson(new JSONObject(cursor.getString(1)));
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return res;
    }

    public StepGoalRecord getStepGoalBefore(Date dateStart) {
        StepGoalRecord res = null;
        // Integer division turns the Date's milliseconds into whole seconds before comparing.
        // Example: 90,500 ms becomes 90, so a goal stored at 90 qualifies and one at 91 does not.
        String condition = "int_StepGoal" + " <= " + dateStart.getTime() / 1000;
        Cursor cursor = null;
        try {
            cursor = database.query("tb_StepGoal", stepGoalColumns, condition, null, null, null, "int_StepGoal" +
                    " DESC");
            if (cursor.moveToNext()) {
                res = new StepGoalRecord();
                res.setPrimaryKey(cursor.getLong(0));
                res.parseJson(new JSONObject(cursor.getString(1)));
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return res;
    }

    public List<StepGoalRecord> getStepGoalsBetween(long timeStampFrom, long timeStampTo) {
        // Both millisecond bounds are truncated to seconds before the inclusive comparison.
        // Example: 5,999 to 12,000 becomes BETWEEN 5 AND 12.
        String condition = "int_StepGoal" + " BETWEEN " + timeStampFrom / 1000 + " AND " + timeStampTo / 1000;
        List<StepGoalRecord> listStepGoal = new ArrayList<StepGoalRecord>();
        Cursor cursor = null;
        try {
            cursor = database.query("tb_StepGoal", stepGoalColumns, condition, null, null, null, "int_StepGoal" + " ASC");
            while (cursor.moveToNext()) {
                StepGoalRecord stepGoal = new StepGoalRecord();
                stepGoal.setPrimaryKey(cursor.getLong(0));
                stepGoal.parseJson(new JSONObject(cursor.getString(1)));
                listStepGoal.add(stepGoal);
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return listStepGoal;
    }

    public void deleteStepGoalsBetween(long dateStart, long dateEnd) {
        // Truncated to seconds like getStepGoalsBetween, so the same arguments delete exactly the
        // rows that query would return.
        String condition = "int_StepGoal" + " BETWEEN " + dateStart / 1000 + " AND " + dateEnd / 1000;
        database.delete("tb_StepGoal", condition, null);
    }

    public void deleteAllStepGoals() {
        database.delete("tb_StepGoal", null, null);
    }

    // -------------------- DAILY REPORT RECORD --------------------
    public void saveDailyReports(ArrayList<ReportRecord> listReportRecord) {
        database.execSQL("PRAGMA synchronous=OFF");
        database.beginTransaction();
        // Upsert by exact int_DailyReport value, stored as getDateTime() returns it.
        for (ReportRecord reportRecord : listReportRecord) {
            ContentValues values = new ContentValues();
            values.put("obj_DailyReport", reportRecord.toJsonString());
            values.put("int_DailyReport", reportRecord.getDateTime());
            String strCondition = "int_DailyReport" + "=" + reportRecord.getDateTime();

            int affectedRow = database.update("tb_DailyReport", values, strCondition, null);

            if (affectedRow == 0) {
                database.insert("tb_DailyReport", null, values);
            }
        }
        database.setTransactionSuccessful();
        database.endTransaction();
        database.execSQL("PRAGMA synchronous=NORMAL");
    }

    public List<ReportRecord> getDailyReports() {
        List<ReportRecord> listReport = new ArrayList<ReportRecord>();
        Cursor cursor = null;
        try {
            // All reports, newest first.
            cursor = database.query("tb_DailyReport", dailyReportColumns, null, null, null, null, "int_DailyReport" + " DESC");
            while (cursor.moveToNext()) {
                ReportRecord reportRecord = new ReportRecord();
                reportRecord.setPrimaryKey(cursor.getLong(0));
                reportRecord.parseJson(new JSONObject(cursor.getString(1)));
                listReport.add(reportRecord);
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return listReport;
    }

    public List<ReportRecord> getDailyReportsBetween(long timeStampFrom, long timeStampTo) {
        // Millisecond arguments are divided by 1000 before the inclusive comparison, unlike the
        // weight and step record ranges, which use their bounds unchanged.
        String condition = "int_DailyReport" + " BETWEEN " + timeStampFrom / 1000 + " AND " + timeStampTo / 1000;
        List<ReportRecord> listDailyReport = new ArrayList<ReportRecord>();
        Cursor cursor = null;
        try {
            cursor = database.query("tb_DailyReport", dailyReportColumns, condition, null, null, null, "int_DailyReport" +
                    " DESC");
            while (cursor.moveToNext()) {
                ReportRecord dailyReport = new ReportRecord();
                dailyReport.setPrimaryKey(cursor.getLong(0));
                dailyReport.parseJson(new JSONObject(cursor.getString(1)));
                listDailyReport.add(dailyReport);
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return listDailyReport;
    }

    public void deleteDailyReportsBetween(long timeStampFrom, long timeStampTo) {
        // Same seconds conversion as getDailyReportsBetween, so one pair of arguments selects the
        // same rows in both.
        String condition = "int_DailyReport" + " BETWEEN " + timeStampFrom / 1000 + " AND " + timeStampTo / 1000;
        database.delete("tb_DailyReport", condition, null);
    }

    public void deleteAllDailyReports() {
        database.delete("tb_DailyReport", null, null);
    }
}
