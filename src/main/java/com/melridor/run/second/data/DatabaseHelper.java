/*
 * Defines the SQLite schema for the app's local store and opens it through SQLiteOpenHelper under
 * a fixed file name and version. The schema has ten tables: account history, member profile, and
 * eight per-member tables whose fkey column references the member profile's primary key. Each
 * table has an AUTOINCREMENT integer key and an obj_ TEXT column, with some extra typed columns
 * beside it. onCreate builds all the tables. onUpgrade drops them all, blanks a stored
 * lastUpdateTime preference and rebuilds them, so any version change wipes local data.
 */
package com.melridor.run.second.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
	/**
	 * Kept only so onUpgrade can reach SharedPreferences; it is the context passed to the
	 * constructor.
	 */
	private Context context;
	private static final String databaseName = "RUN_Database.db";
	/**
	 * SQLiteOpenHelper compares this with the version stored in the database file, and raising it
	 * runs onUpgrade, which erases every table. Lowering it is not handled here, and
	 * SQLiteOpenHelper's default onDowngrade throws.
	 */
	private static final int databaseVersion = 56;

	public static final String accountHistoryTable = "tb_AccountHistory";
	public static final String accountHistoryPrimaryKey = "pKey_AccountHistory";
	public static final String accountHistoryObject = "obj_AccountHistory";
	public static final String accountHistoryGid = "int_AccountHistoryGID";
	public static final String accountHistoryLastUpdateTime = "int_AccountHistoryLastUpdateTime";

	public static final String memberProfileTable = "tb_MemberProfile";
	public static final String memberProfilePrimaryKey = "pkey_MemberProfile";
	public static final String memberProfileObject = "obj_MemberProfile";

	public static final String personalActivityStatisticsTable = "tb_PersonalActivityStatistics";
	public static final String personalActivityStatisticsPrimaryKey = "pkey_PersonalActivityStatistics";
	public static final String personalActivityStatisticsObject = "obj_PersonalActivityStatistics";
	public static final String personalActivityStatisticsForeignKey = "fkey_PersonalActivityStatistics";

	public static final String activityTable = "tb_Activity";
	public static final String activityPrimaryKey = "pkey_Activity";
	public static final String activityObject = "obj_Activity";
	public static final String activityId = "int_ActivityID";
	public static final String activityDate = "int_ActivityDate";
	/**
	 * Declared TEXT in createActivitySql despite the int_ prefix, so SQLite compares its values as
	 * text; the for_fetchall column is INTEGER.
	 */
	public static final String activityDateForFetchAll = "int_ActivityDate_for_fetchall";
	public static final String activityForeignKey = "fkey_Activity";

	public static final String deviceInfoTable = "tb_DeviceInfo";
	public static final String deviceInfoPrimaryKey = "pkey_DeviceInfo";
	public static final String deviceInfoObject = "obj_DeviceInfo";
	public static final String deviceInfoText = "text_DeviceInfo";
	public static final String deviceInfoForeignKey = "fkey_DeviceInfo";

	public static final String weightRecordTable = "tb_WeightRecord";
	public static final String weightRecordPrimaryKey = "pkey_WeightRecord";
	public static final String weightRecordObject = "obj_WeightRecord";
	public static final String weightRecordInt = "int_WeightRecord";
	public static final String weightRecordForeignKey = "fkey_WeightRecord";

	public static final String sleepRecordTable = "tb_SleepRecord";
	public static final String sleepRecordPrimaryKey = "pkey_SleepRecord";
	public static final String sleepRecordObject = "obj_SleepRecord";
	public static final String sleepRecordInt = "int_SleepRecord";
	public static final String sleepRecordForeignKey = "fkey_SleepRecord";

	public static final String stepRecordTable = "tb_StepRecord";
	public static final String stepRecordPrimaryKey = "pkey_StepRecord";
	public static final String stepRecordObject = "obj_StepRecord";
	public static final String stepRecordInt = "int_StepRecord";
	public static final String stepRecordForeignKey = "fkey_StepRecord";

	public static final String stepGoalTable = "tb_StepGoal";
	public static final String stepGoalPrimaryKey = "pkey_StepGoal";
	public static final String stepGoalObject = "obj_StepGoal";
	public static final String stepGoalInt = "int_StepGoal";
	/**
	 * Holds a commit marker as INTEGER because SQLite has no boolean type; stepGoal is the only
	 * table with such a column.
	 */
	public static final String stepGoalIsCommit = "int_StepIsCommit";
	public static final String stepGoalForeignKey = "fkey_StepGoal";

	public static final String dailyReportTable = "tb_DailyReport";
	public static final String dailyReportPrimaryKey = "pkey_DailyReport";
	public static final String dailyReportObject = "obj_DailyReport";
	public static final String dailyReportInt = "int_DailyReport";
	public static final String dailyReportForeignKey = "fkey_DailyReport";

	/**
	 * Built once at class load by joining the name constants. For account history this gives
	 * pKey_AccountHistory as the autoincrement key, obj_AccountHistory as TEXT, and two INTEGER
	 * columns for gid and last update time.
	 */
	private static final String createAccountHistorySql = "CREATE TABLE " + accountHistoryTable + "(" + accountHistoryPrimaryKey + " INTEGER PRIMARY KEY AUTOINCREMENT, " + accountHistoryObject + " TEXT," + accountHistoryGid + " INTEGER," + accountHistoryLastUpdateTime + " INTEGER);";

	private static final String createMemberProfileSql = "CREATE TABLE " + memberProfileTable + "(" + memberProfilePrimaryKey + " INTEGER PRIMARY KEY AUTOINCREMENT, " + memberProfileObject + " TEXT);";

	/**
	 * From here on every table has the same shape: an autoincrement key, obj_ TEXT, optional extra
	 * columns, and an INTEGER fkey column with a FOREIGN KEY clause to
	 * tb_MemberProfile(pkey_MemberProfile). SQLite enforces such clauses only when foreign keys
	 * are switched on for the connection, and nothing in this class does that.
	 */
	private static final String createPersonalActivityStatisticsSql = "CREATE TABLE " + personalActivityStatisticsTable + "(" + personalActivityStatisticsPrimaryKey + " INTEGER PRIMARY KEY AUTOINCREMENT, " + personalActivityStatisticsObject + " TEXT," + personalActivityStatisticsForeignKey + " INTEGER," + "FOREIGN KEY(" + personalActivityStatisticsForeignKey + ") REFERENCES " + memberProfileTable + "(" + memberProfilePrimaryKey + ")" + ");";

	private static final String createActivitySql = "CREATE TABLE " + activityTable + "(" + activityPrimaryKey + " INTEGER PRIMARY KEY AUTOINCREMENT, " + activityObject + " TEXT," + activityForeignKey + " INTEGER," + activityId + " INTEGER," + activityDate + " TEXT," + activityDateForFetchAll + " INTEGER," + "FOREIGN KEY(" + activityForeignKey + ") REFERENCES " + memberProfileTable + "(" + memberProfilePrimaryKey + ")" + ");";

	private static final String createDeviceInfoSql = "CREATE TABLE " + deviceInfoTable + "(" + deviceInfoPrimaryKey + " INTEGER PRIMARY KEY AUTOINCREMENT, " + deviceInfoObject + " TEXT," + deviceInfoText + " TEXT," + deviceInfoForeignKey + " INTEGER," + "FOREIGN KEY(" + deviceInfoForeignKey + ") REFERENCES " + memberProfileTable + "(" + memberProfilePrimaryKey + ")" + ");";

	private static final String createWeightRecordSql = "CREATE TABLE " + weightRecordTable + "(" + weightRecordPrimaryKey + " INTEGER PRIMARY KEY AUTOINCREMENT, " + weightRecordObject + " TEXT," + weightRecordInt + " INTEGER," + weightRecordForeignKey + " INTEGER," + "FOREIGN KEY(" + weightRecordForeignKey + ") REFERENCES " + memberProfileTable + "(" + memberProfilePrimaryKey + ")" + ");";

	private static final String createSleepRecordSql = "CREATE TABLE " + sleepRecordTable + "(" + sleepRecordPrimaryKey + " INTEGER PRIMARY KEY AUTOINCREMENT, " + sleepRecordObject + " TEXT," + sleepRecordInt + " INTEGER," + sleepRecordForeignKey + " INTEGER," + "FOREIGN KEY(" + sleepRecordForeignKey + ") REFERENCES " + memberProfileTable + "(" + memberProfilePrimaryKey + ")" + ");";

	private static final String createStepRecordSql = "CREATE TABLE " + stepRecordTable + "(" + stepRecordPrimaryKey + " INTEGER PRIMARY KEY AUTOINCREMENT, " + stepRecordObject + " TEXT," + stepRecordInt + " INTEGER," + stepRecordForeignKey + " INTEGER," + "FOREIGN KEY(" + stepRecordForeignKey + ") REFERENCES " + memberProfileTable + "(" + memberProfilePrimaryKey + ")" + ");";

	private static final String createStepGoalSql = "CREATE TABLE " + stepGoalTable + "(" + stepGoalPrimaryKey + " INTEGER PRIMARY KEY AUTOINCREMENT, " + stepGoalObject + " TEXT," + stepGoalInt + " INTEGER," + stepGoalIsCommit + " INTEGER," + stepGoalForeignKey + " INTEGER," + "FOREIGN KEY(" + stepGoalForeignKey + ") REFERENCES " + memberProfileTable + "(" + memberProfilePrimaryKey + ")" + ");";

	private static final String createDailyReportSql = "CREATE TABLE " + dailyReportTable + "(" + dailyReportPrimaryKey + " INTEGER PRIMARY KEY AUTOINCREMENT, " + dailyReportObject + " TEXT," + dailyReportInt + " INTEGER," + dailyReportForeignKey + " INTEGER," + "FOREIGN KEY(" + dailyReportForeignKey + ") REFERENCES " + memberProfileTable + "(" + memberProfilePrimaryKey + ")" + ");";

	/**
	 * Passes null as the CursorFactory, so SQLite's default cursors are used. Building the helper
	 * does not open the file; onCreate or onUpgrade runs on the first getWritableDatabase or
	 * getReadableDatabase call.
	 */
	public DatabaseHelper(Context context) {
		super(context, databaseName, null, databaseVersion);
		this.context = context;
	}

	/**
	 * Runs when the database file is new, inside the transaction SQLiteOpenHelper opens for it. If
	 * any statement throws, the whole creation rolls back and is tried again on the next open.
	 * Member profile is created before the tables that reference it, although SQLite also accepts
	 * a FOREIGN KEY to a table that does not exist yet.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(createAccountHistorySql);
		db.execSQL(createMemberProfileSql);
		db.execSQL(createPersonalActivityStatisticsSql);
		db.execSQL(createActivitySql);
		db.execSQL(createDeviceInfoSql);
		db.execSQL(createWeightRecordSql);
		db.execSQL(createSleepRecordSql);
		db.execSQL(createStepRecordSql);
		db.execSQL(createStepGoalSql);
		db.execSQL(createDailyReportSql);
	}

	/**
	 * Ignores oldVersion and newVersion. Any upgrade, whether from 55 or from 1 to 56, drops all
	 * ten tables and recreates them empty, so every locally stored row is lost. DROP TABLE IF
	 * EXISTS keeps a step from failing when the old file never had one of these tables.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + accountHistoryTable);
		db.execSQL("DROP TABLE IF EXISTS " + memberProfileTable);
		db.execSQL("DROP TABLE IF EXISTS " + personalActivityStatisticsTable);
		db.execSQL("DROP TABLE IF EXISTS " + activityTable);
		db.execSQL("DROP TABLE IF EXISTS " + deviceInfoTable);
		db.execSQL("DROP TABLE IF EXISTS " + weightRecordTable);
		db.execSQL("DROP TABLE IF EXISTS " + sleepRecordTable);
		db.execSQL("DROP TABLE IF EXISTS " + stepRecordTable);
		db.execSQL("DROP TABLE IF EXISTS " + stepGoalTable);
		db.execSQL("DROP TABLE IF EXISTS " + dailyReportTable);

		// After the tables are gone, sets the lastUpdateTime string in the "Cloud_API" preferences
		// to empty, so any reader of that key finds no recorded update time to go with the empty
		// tables. commit writes synchronously, and its boolean result is ignored.
		context.getSharedPreferences("Cloud_API", Context.MODE_MULTI_PROCESS).edit().putString("lastUpdateTime", "").commit();
		// Reuses onCreate so an upgraded schema is the same as a fresh install's.
		onCreate(db);
	}
}
