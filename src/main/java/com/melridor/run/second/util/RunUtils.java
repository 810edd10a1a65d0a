/*
 * Collects process-wide static helpers for unit conversion, number, pace and date formatting, byte
 * packing, log files on external storage, analytics events, network and Bluetooth checks, and
 * reconnection of paired watches. Many display formatters read the unit choice from the static
 * userSettings profile, and the device helpers read and save through the static deviceManager
 * store, so both fields must be assigned before those methods are called. Distances arrive in
 * meters and durations in seconds, and each helper divides them down to km, miles, minutes or
 * hours itself. Each date formatting or parsing helper builds its own SimpleDateFormat per call,
 * and on a parse failure returns the current time or text built from the input rather than
 * throwing. Account and device state is shared through SharedPreferences files,
 * GlobalState.accountName and the static sync fields.
 */
package com.melridor.run.second.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.melridor.run.second.R;
import com.melridor.run.second.auth.callback.AuthCallbacks;
import com.melridor.run.second.ble.gatt.CareWatchConfig;
import com.melridor.run.second.ble.gatt.Watch110iConfig;
import com.melridor.run.second.ble.gatt.Watch110iPlusConfig;
import com.melridor.run.second.ble.gatt.XProConfig;
import com.melridor.run.second.cloud.login.AccountManager2;
import com.melridor.run.second.data.ActivityRecord;
import com.melridor.run.second.data.DeviceInfo;
import com.melridor.run.second.data.HealthDataDao;
import com.melridor.run.second.data.MemberProfile;
import com.melridor.run.second.notification.NotificationListenerForRUN;
import com.melridor.run.second.ui.data.TotalStats;
import com.melridor.run.second.ui.data.TotalSummary;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.nio.ByteOrder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.velrenia.net.AnyRestClient;
import tw.com.velrenia.net.AnyRestClientWithoutSSL;

/**
 * Shared utility functions and constants.
 */
public class RunUtils {
	public final static boolean DEBUG_ENABLED = false;

	public enum ReportKind {
		Summary,
		Activity
	}
	
	public static final int DEFAULT_TIMEOUT_SECONDS = 120;
	/**
	 * Unit codes matched against userSettings.getUnitSetting(). The helpers that take an int
	 * unitSetting compare with 0 directly, so there any value other than 0 is handled as imperial.
	 */
	public static final int UNIT_METRIC = 0;
	public static final int UNIT_IMPERIAL = 1;
	public final static boolean ENABLE_LOG_UPLOAD = false;
	public final static String VERSION_NAME = "1.01.07";

	/**
	 * Delays in milliseconds (3000, 5000, 10000), the unit delayFunction expects.
	 */
	public static final int DELAY_SHORT_MS = 3 * 1000;
	public static final int DELAY_MEDIUM_MS = 5 * 1000;
	public static final int DELAY_LONG_MS = 10 * 1000;

	public static final int SPORT_CYCLING = 2;
	public static final int SPORT_CYCLING_INDOOR = 2;
	/**
	 * Sport type 3 is the type the distance helpers keep in plain meters; getShareMessage's switch
	 * uses the same numbering for its cases 2 to 6.
	 */
	public static final int SPORT_SWIMMING = 3;
	public static final int SPORT_TRITHLON = 4;
	public static final int SPORT_MARATHON = 5;
	public static final int SPORT_HALF_MARATHON = 6;

	public static final String SERVICE_PACKAGE_NAME = "com.goyourlife.services";
	public static final int SERVICE_PACK_VERSION = 33;
	public static final String SERVICE_PACK_APK = "MelriDor_ServicePack.apk";
	public static final int REQUEST_CODE = 8193;

	/**
	 * Process-wide slot for a response from the WeChat SDK; every writer and reader share this
	 * single static reference.
	 */
	public static BaseResp weChatResp;

    /**
     * Converts a metric value to imperial: height in cm becomes inches without rounding, and
     * weight in kg becomes whole pounds via Math.round. Example: 70 kg gives 70 × 2.2046227 =
     * 154.32, returned as 154.0; 180 cm gives 70.866 inches. A null measureType matches neither
     * branch and yields 0.
     */
    public static float toImperial(float num,MeasureType measureType) {
		float result=0;
		if (measureType==MeasureType.height){
			result= RunUtils.INCHES_PER_CM*num;
		}else if(measureType==MeasureType.weight){
			result= Math.round(RunUtils.POUNDS_PER_KG*num);
		}
		return result;
	}
	
	/**
	 * Reverse of toImperial, but weight is not rounded here: 154 lb gives 69.853 kg, and 70.866
	 * inches gives 180.0 cm. Converting a weight out and back therefore need not return the
	 * starting value.
	 */
	public static float toMetric(float num,MeasureType measureType) {
		float result=0;
		if (measureType==MeasureType.height){
			result= RunUtils.CM_PER_INCH*num;
		}else if(measureType==MeasureType.weight){
			result= RunUtils.KG_PER_POUND*num;
		}
		return result;
	}
	/**
	 * Selects which conversion factor toImperial and toMetric apply.
	 */
	public enum MeasureType{
		height,weight
	}

	/**
	 * Each pair of factors is mutually reciprocal, e.g. 2.54 × 0.39370078 ≈ 1; the distance
	 * helpers use MILES_PER_KM and FEET_PER_METER, and the profile converters use the cm, inch, kg
	 * and pound factors.
	 */
	public static final float METERS_PER_FOOT = 0.3048f;
	public static final float FEET_PER_METER = 3.28084f;
	public static final float KM_PER_MILE = 1.609344f;
	public static final float MILES_PER_KM = 0.6213712f;
	public static final float CM_PER_INCH = 2.54f;
	public static final float INCHES_PER_CM = 0.39370078f;
	public static final float KG_PER_POUND = 0.45359236f;
	public static final float POUNDS_PER_KG = 2.2046227f;

	/**
	 * Splits a second count into hours, minutes and seconds by successive division and remainder.
	 * Example: 3725 gives h = 1, then 125 left, m = 2, s = 5, formatted "1:02:05". Hours are
	 * neither padded nor capped, so 36000 gives "10:00:00".
	 */
	public static String formatSeconds(int arg){
		String r;
		int total = arg;
		int h = arg/3600;
		arg %= 3600;
		int m = (int) arg/60;
		arg %= 60;
		int s=arg;
		// Zero is special-cased to a two-digit hour; any other value, e.g. 59, formats as
		// "0:00:59".
		if(total==0)
			r = "00:00:00";
		else
        	r = String.format("%d:%02d:%02d",h,m,s);
		return r;
	}

	/**
	 * Converts meters to km or miles with two decimals, using the profile's unit. If userSettings
	 * is null, the NullPointerException is swallowed and the initial "0" is returned. Example:
	 * 5000 m gives "5.00" metric and "3.11" imperial (5 × 0.6213712 = 3.107).
	 */
	public static String formatDistance(float distance) {
	 	String unit = "0";
	 	try {
		 	if (userSettings.getUnitSetting() == UNIT_METRIC)
		 		unit = String.format("%.2f", distance / 1000);
		 	else
		 		unit = String.format("%.2f", MILES_PER_KM * distance / 1000);
	 	}catch(NullPointerException ex){
	 	}
		return unit;
	}

	/** Format distance in meters using the current km or mi unit setting. Non-localized value only (no suffix). */
	public static String formatDistanceValue(float distMeters) {
		// Same arithmetic as formatDistance but without the null guard, so userSettings must be
		// set first; any unit code other than UNIT_METRIC takes the miles branch.
		if (userSettings.getUnitSetting() != UNIT_METRIC) {
			return String.format("%.2f", MILES_PER_KM * distMeters / 1000);
		}
		return String.format("%.2f", distMeters / 1000);
	}

	/** Format distance for a specific sport type, overriding the user unit setting for m-only sports. */
	public static String formatDistanceForUnit(float distMeters, int activityType) {
		// Sport type 3 and type 240 bypass the unit setting and print raw meters, e.g. 1500 m
		// stays "1500.00"; every other type is divided to km or miles as in formatDistanceValue.
		if (activityType == SPORT_SWIMMING || activityType == 240) {
			return String.format("%.2f", distMeters);
		}
		if (userSettings.getUnitSetting() != UNIT_METRIC) {
			return String.format("%.2f", MILES_PER_KM * distMeters / 1000);
		}
		return String.format("%.2f", distMeters / 1000);
	}

	/** Return the unit string resource (m / km / mi) for a specific sport type. */
	public static int distanceUnitResId(int activityType) {
		// Uses the same type test as formatDistanceForUnit, so for the same type and unit setting
		// the label returned here matches the number that method prints.
		if (activityType == SPORT_SWIMMING || activityType == 240) {
			return R.string.ui_layout_unit_m;
		}
		return (userSettings.getUnitSetting() == UNIT_METRIC) ? R.string.ui_layout_unit_km : R.string.ui_layout_unit_mi;
	}

	public static String formatAltitude(float distance) {
		// -9999 is the sentinel for a missing altitude and prints as "--" whatever the unit.
		if (distance == -9999)
			return "--";

		String unit = String.format("%.2f", distance);
		// Imperial replaces the meter string with feet, e.g. 100 m gives "328.08".
		if (userSettings.getUnitSetting() != UNIT_METRIC)
			unit = String.format("%.2f", FEET_PER_METER * distance);
		return unit;
	}

	/**
	 * Uses the default locale and time zone; the result has a literal " - " between the date and
	 * the minutes.
	 */
	public static String formatDateTimeMinutes(Date date) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd - HH:mm");
		return sdf.format(date);
	}
	public static String formatDateTimeSeconds(Date date) {
		// The pattern embeds a newline, so the output spans two lines with the time in parentheses
		// on the second.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd\n (HH:mm:ss)");
		return sdf.format(date);
	}
	/**
	 * Parses "yyyy-MM-dd HH:mm:ss" in the default time zone. On a ParseException the current time
	 * is returned, so a bad string yields a now-dated value.
	 */
	public static Date parseDateTime(String date){
		Date dateStr;
		try {
			dateStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date);
		} catch (ParseException e) {
			dateStr=new Date();
		}
		return dateStr;
	}
	public static String formatDate(Date date){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		return sdf.format(date);
	}

	/**
	 * Date-only variant: parsed values land at midnight in the default time zone, while
	 * unparseable text yields the current time including its time of day.
	 */
	public static Date parseDate(String dateStr) {
		Date date = null;
		try {
			date = new SimpleDateFormat("yyyy-MM-dd").parse(dateStr);
		} catch (ParseException e) {
			date = new Date();
		}
		return date;
	}


	/** Format date-time in locale default format: yyyy-MM-dd HH:mm:ss */
	public static String formatDateTimeLocale(Date date) {
		// Same pattern as formatDateTimeSimple but with Locale.getDefault() spelled out; both use
		// the default time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		return sdf.format(date);
	}

	/** Parse a yyyy-MM-dd HH:mm:ss date-time string. Returns current time on failure. */
	public static Date parseDateTimeOrNow(String dateStr) {
		// Behaves like parseDateTime: default time zone, and the current time on failure.
		try {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dateStr);
		} catch (ParseException e) {
			return new Date();
		}
	}

	/** Format date-time in GMT: yyyy-MM-dd HH:mm:ss */
	public static String formatDateTimeGmt(Date date) {
		// Renders the instant in GMT instead of the device zone, so devices in different zones
		// print the same text for the same Date.
		TimeZone tz = TimeZone.getTimeZone("GMT");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sdf.setTimeZone(tz);
		return sdf.format(date);
	}

	/** Build a log file path from filename prefix, directory, and GMT date-time. */
	public static String buildLogFileName(String filename, String directory, String dateAndTime) {
		// Builds directory + filename + timestamp + ".log"; no separator is added, so directory
		// must end with one. Example: a " 08:30:00" time part becomes "_08-30-00".
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
		TimeZone tz = TimeZone.getTimeZone("GMT");
		sdf.setTimeZone(tz);
		sdf2.setTimeZone(tz);
		String name;
		try {
			// Both formatters use GMT, so parsing and formatting cancel out and no zone shift
			// enters the name; only the space and the colons change.
			name = directory + filename + sdf2.format(sdf.parse(dateAndTime)) + ".log";
		} catch (ParseException e) {
			// If the text does not parse, the same character substitution is done by string
			// replacement, so the name keeps the same shape.
			name = directory + filename + dateAndTime.replace(" ", "_").replace(":", "-") + ".log";
		}
		return name;
	}
	
	/**
	 * Time of day only, in GMT; a Date at midnight GMT prints "00:00:00" whatever the device zone.
	 */
	public static String formatTimeGmt(Date date) {
		TimeZone tz = TimeZone.getTimeZone("GMT");
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
		sdf.setTimeZone(tz);
		return sdf.format(date);
	}
	/**
	 * Turns a "yyyy-MM-dd HH:mm:ss" GMT string into four little-endian bytes of Unix seconds. If
	 * parsing fails, the stack trace is printed and the current time is encoded instead.
	 */
	public static byte[] toLittleEndianTimestampBytes(String dateStr) {
		TimeZone tz = TimeZone.getTimeZone("GMT");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sdf.setTimeZone(tz);
		Date datetime=new Date();
		try {
			datetime= sdf.parse(dateStr);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// Milliseconds are divided to seconds and then cast to int, which keeps only the low 32
		// bits. Example: a seconds value of 0x12345678 comes out as bytes 78 56 34 12.
		long tsLong = datetime.getTime() / 1000;
		int timestamp = (int) tsLong;
		return intToBytes(timestamp, ByteOrder.LITTLE_ENDIAN);
	}
	/**
	 * Same GMT parse and int cast as toLittleEndianTimestampBytes, returned as a decimal string
	 * instead of bytes; a failed parse likewise falls back to the current time.
	 */
	public static String toUnixTimestampString(String dateStr){
		TimeZone tz = TimeZone.getTimeZone("GMT");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sdf.setTimeZone(tz);
		Date datetime=new Date();
		try {
			datetime= sdf.parse(dateStr);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		long tsLong = datetime.getTime() / 1000;
		return String.valueOf((int)tsLong);
	}

	public static String formatIso8601(Date date){
		// The quoted 'Z' is literal text; it matches the zone only because the formatter is set to
		// GMT on the next line.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		return sdf.format(date);
	}
	
	/**
	 * Default locale and time zone; counterpart of parseDateTime, which reads the same pattern.
	 */
	public static String formatDateTimeSimple(Date date){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sdf.format(date);
	}
	/**
	 * Expects a numeric zone offset after the seconds, such as "+0800", to match the Z pattern
	 * letter. The output "MMM dd,yyyy" is in the device's default zone and locale, so the day can
	 * differ from the input's. On failure the stack trace is printed and the original string is
	 * returned unchanged.
	 */
	public static String formatDateShort(String date){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");

		try {
				Date dateStr = sdf.parse(date);
				SimpleDateFormat sdf2 = new SimpleDateFormat("MMM dd,yyyy");
				date = sdf2.format(dateStr);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return date;
	}
	public static String formatDateAmPm(Date date){
		SimpleDateFormat sdf = new SimpleDateFormat("MMM dd,yyyy - a h:mm");
		return sdf.format(date);
	}
	/**
	 * Same input rules as formatDateShort; the output adds an AM/PM marker and the 12-hour time.
	 * Unparseable input comes back unchanged.
	 */
	public static String formatDateAmPmString(String date){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
		try {
			Date dateStr = sdf.parse(date);
			SimpleDateFormat sdf2 = new SimpleDateFormat("MMM dd,yyyy - a h:mm");
			date = sdf2.format(dateStr);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return date;
	}
	/**
	 * Extracts "HH:mm:ss" in the default zone from an offset-bearing string, so the hour shifts
	 * when the input offset differs from the device zone. On failure the input is returned.
	 */
	public static String formatTimeOnly(String date){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
		try {
			Date dateStr = sdf.parse(date);
			SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm:ss");
			date = sdf2.format(dateStr);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date;

	}
	public static String formatTimeOrDash(String time){
		// Exactly "00:00:00" marks a missing time and becomes dashes; the check calls equals on
		// the argument, so null input throws here.
		if(time.equals("00:00:00")){
			time = "--:--:--";
		}else{
			// Anything else must be a full date-time; a bare time such as "07:15:00" fails to
			// parse and is returned as-is, because the catch is empty.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			try {
				Date dateStr = sdf.parse(time);
				SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm:ss");
				time = sdf2.format(dateStr);
			} catch (ParseException e) {
			}
		}
		return time;
	}

	/**
	 * Turns a GMT "yyyy-MM-dd HH:mm:ss" string into a localized age label based on elapsed
	 * seconds. Under 600 s gives the just-now string, under an hour gives rounded minutes, under a
	 * day rounded hours, under 30 days rounded days, under 365 days rounded 30-day months, and
	 * otherwise 365-day years. Any exception, including a parse failure or a null context, leaves
	 * the input text as the result.
	 */
	public static String formatRelativeTime(String date, TimeZone timezone, Context context){
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// Parsing happens in GMT; TimeZone.getTimeZone also returns GMT for any ID it does not
			// recognise.
			sdf.setTimeZone(TimeZone.getTimeZone("GMT00:00"));
			Date postTime = new Date();
			Date now = new Date();
			postTime = sdf.parse(date);
			// Whole seconds elapsed from the posted instant to now. A future timestamp gives a
			// negative count, which falls into the first branch.
			long sss = (now.getTime() - postTime.getTime()) / 1000;
			if (sss < 60*10) {
				date = context.getString(R.string.STRING_M1_2_COMMENT_TIME_JUST);
			} else if (sss < 60*60) {
				// Each band rounds separately: 1500 s gives 25 minutes, 5400 s rounds 1.5 up to 2
				// hours, and 45 days rounds 1.5 months up to 2.
				long min = Math.round(sss / 60.0);
				date = String.format(context.getString(R.string.STRING_M1_2_COMMENT_TIME_MIN), min);
			} else if (sss < 60*60*24) {
				long hours = Math.round(sss / 3600.0);
				date = String.format(context.getString(R.string.STRING_M1_2_COMMENT_TIME_HOUR), hours);
			} else if (sss < 60*60*24*30) {
				long days = Math.round(sss / (60*60*24.0));
				date = String.format(context.getString(R.string.STRING_M1_2_COMMENT_TIME_DAY), days);
			} else if (sss < 60*60*24*365) {
				long months = Math.round(sss / (60*60*24*30.0));
				date = String.format(context.getString(R.string.STRING_M1_2_COMMENT_TIME_MONTH), months);
			} else {
				long years = Math.round(sss / (60*60*24*365.0));
				date = String.format(context.getString(R.string.STRING_M1_2_COMMENT_TIME_YEAR), years);
			}
		} catch (Exception e) {
		}

		return date;
	}

	/**
	 * Converts a hex string to zero-padded binary by going hex → BigInteger → base-2 text, then
	 * reading that text as a decimal int so %08d can pad it. Example: "a" → "1010" → 1010 →
	 * "00001010". Values from 256 to 1023 return more than eight digits. Values of 1024 or more
	 * give eleven or more digits, which exceed int range, so parseInt throws
	 * NumberFormatException.
	 */
	public static String formatBinary8(String arg){
		BigInteger bint1 = new BigInteger(arg, 16);
		String result1 = bint1.toString(2);
		return String.format("%08d", Integer.parseInt(result1));

	}
	/**
	 * Reads a binary string as a number, passes it through hex text and narrows it to a byte.
	 * Example: "10000001" is 129, which the byte cast turns into -127; only the low eight bits
	 * survive. Inputs of 2^31 or more make parseInt throw.
	 */
	public static byte binaryToByte(String arg){
		BigInteger bint1 = new BigInteger(arg, 2);
		int result1 = Integer.parseInt(bint1.toString(16), 16);
		return (byte) result1;

	}
	
	
	/**
	 * Splits an int into four bytes by shifting and masking. LITTLE_ENDIAN puts the lowest byte
	 * first; any other ByteOrder, including null, yields big-endian. Example: 0x01020304 gives 04
	 * 03 02 01 little-endian and 01 02 03 04 otherwise.
	 */
	public static byte[] intToBytes( final int i, ByteOrder byteOrder ) {
        byte[] result = new byte[4];
        if(byteOrder == ByteOrder.LITTLE_ENDIAN){
           result[0] = (byte) (i & 0xFF);
           result[1] = (byte) ((i >> 8) & 0xFF);
           result[2] = (byte) ((i >> 16) & 0xFF);
           result[3] = (byte) ((i >> 24) & 0xFF);
        }else{
           result[0] = (byte) ((i >> 24) & 0xFF);
           result[1] = (byte) ((i >> 16) & 0xFF);
           result[2] = (byte) ((i >> 8 ) & 0xFF);
           result[3] = (byte) (i & 0xFF);
        }
	    return result;
	    
	}
	
	/**
	 * Packs the low 16 bits of i into the first two bytes of a four-byte array; bytes 2 and 3 stay
	 * 0. Example: 0x1234 gives 34 12 00 00 little-endian and 12 34 00 00 for any other order.
	 * Higher bits of i are discarded.
	 */
	public static byte[] shortToBytes( final int i, ByteOrder byteOrder ) {
	    byte[] result = new byte[4];
	    if(byteOrder == ByteOrder.LITTLE_ENDIAN){
	       result[0] = (byte) (i & 0xFF);
	       result[1] = (byte) ((i >> 8) & 0xFF);
	    }else{
	       result[1] = (byte) (i & 0xFF);
	       result[0] = (byte) ((i >> 8) & 0xFF);
	    }
	    return result;
	}

	/**
	 * Returns a pace as "m:ss" per km or mile from meters and seconds. Metric example: 5000 m in
	 * 1500 s is 1500 / 5 = 300 s per km, "5:00". Imperial example: 1500 / 3.107 = 482.8, rounded
	 * up to 483, "8:03". A pace of 5460 s or more per unit makes formatMinutesSeconds return "--".
	 */
	public static String formatPace(float distance, int time/* sec */, int unitSetting, boolean showDecimal) {

		if (distance == 0 || time == 0)
			return "--";

		int pace = (int) Math.ceil(time / toKmOrMiles(distance, unitSetting));

		// With showDecimal, the per-unit result is replaced by seconds per 100 raw meters and
		// unitSetting is ignored: 1500 s over 5000 m gives ceil(30.0) = 30, "0:30".
		if (showDecimal)
			pace = (int) Math.ceil(time / distance * 100);

		return formatMinutesSeconds(pace);
	}

	/**
	 * Treats distance as a per-hour figure (unchanged for unit 0, otherwise scaled by
	 * MILES_PER_KM). It takes 3600 divided by that figure, rounds up to whole seconds per unit,
	 * and returns the result as fractional minutes. Example: 12 with unit 0 gives 300 s, returned
	 * as 5.0. Zero distance returns 0 instead of dividing by zero.
	 */
	public static float paceToSpeed(float distance, int unitSetting) {

		if (distance == 0)
			return 0;

		return minutesFromSeconds((int) Math.ceil(3600 / toImperialDistance(distance, unitSetting)));
	}

	/**
	 * Converts seconds to minutes as a float whose fraction is seconds / 60. Example: 150 gives h
	 * = 2 and s = 150 % 120 = 30, so 2.5. The test is strictly greater than 60, so 60 takes the h
	 * = 0 path and still gives 1.0.
	 */
	public static float minutesFromSeconds(int time) {


		int h = 0;
		if (time > 60)
			h = time / 60;

		// More than 90 whole minutes (5460 s or more) is reported as 0.
		if (h > 90)
			return 0;

		// time % (h * 60) equals time - h*60 here, because h*60 ≤ time < 2*h*60 for every h ≥ 1;
		// this leaves only the seconds past the minute.
		int s = (h != 0) ? time % (h * 60) : time;


		return h + s / 60f;
	}

	/**
	 * Like paceToSpeed but formatted: 3600 divided by the per-hour distance gives seconds per
	 * unit, rounded up and shown as "m:ss". Example: 12 with unit 0 gives 300 s, "5:00"; zero
	 * distance returns "--".
	 */
	public static String formatSpeed(float distance, int unitSetting) {
		if (distance == 0)
			return "--";

		int speedTime =
				(int) Math.ceil(3600 / toImperialDistance(distance, unitSetting));

		return formatMinutesSeconds(speedTime);


	}

	/**
	 * Formats seconds as "m:ss" with unpadded minutes. Example: 125 gives h = 2 and s = 125 % 120
	 * = 5, "2:05"; 59 gives "0:59". Unlike minutesFromSeconds the test here is >= 60, so 60 prints
	 * "1:00". Negative input keeps h = 0 and puts the negative value in the seconds field.
	 */
	public static String formatMinutesSeconds(int time) {
		String res = "";

		int h = 0;
		if (time >= 60)
			h = time / 60;

		// Above 90 minutes (5460 s or more), "--" is printed.
		if (h > 90)
			return "--";

		int s = (h != 0) ? time % (h * 60) : time;


		res = String.format("%d:%02d", h, s);

		return res;

	}

	/**
	 * Computes km or miles per hour: distance in the chosen unit divided by hours, with two
	 * decimals. Example: 5000 m in 1800 s metric is 5 / 0.5 = "10.00". Zero distance or zero time
	 * returns "0:00".
	 */
	public static String formatAveragePace(float distance, int time, int unitsSetting/*
																																	 * 0 --> metric
																																	 * 1 --> imperial
																																	 */) {

		String res = "0:00";
		float actualDistance = RunUtils.toKmOrMiles(distance, unitsSetting);
		if (actualDistance == 0 || time == 0)
			return res;

		return String.format("%.2f", actualDistance / (time / 3600f));
	}

	/**
	 * Leaves the value as-is for unit 0 and scales it by MILES_PER_KM for any other value; it does
	 * not divide by 1000, so the input must already be in km-based units.
	 */
	public static float toImperialDistance(float xValue, int unitSetting) {
		if (unitSetting == 0)
			return xValue;
		else
			return xValue * MILES_PER_KM;
	}

	/**
	 * Meters to km for unit 0, otherwise to miles. Example: 5000 gives 5.0 or 3.107.
	 */
	public static float toKmOrMiles(float distance, int unitSetting) {

		if (unitSetting == 0) {
			return distance / 1000f;
		} else {
			return (distance / 1000) * MILES_PER_KM;
		}
	}
	
	public static String formatTwoDecimals(float xValue){
		return String.format("%.2f", xValue);
	}
	
	/**
	 * A two-decimal km or mile value with a trailing slash, e.g. 5000 m gives "5.00/" metric and
	 * "3.11/" imperial.
	 */
	public static String formatDistanceSlash(float distance, int unitSetting) {
		String unit = "";
		distance = distance / 1000;

		if (unitSetting == 0)
			unit = String.format("%.2f/", distance);
		else
			unit = String.format("%.2f/", (MILES_PER_KM * distance));

		return unit;
	}
	
	/**
	 * Hours and minutes, each padded to two digits, with leftover seconds dropped. Example: 3725
	 * gives "01:02", and 360000 gives "100:00" because %02d only sets a minimum width.
	 */
	public static String formatHourMinute(int time){
		return String.format("%02d:%02d", time/3600, (time%3600)/60);
	}
	
	/**
	 * Mutates and returns the same Date, set to 00:00:00 in the default time zone through the
	 * deprecated setters; milliseconds keep their old value. Callers that need the original must
	 * pass a copy.
	 */
	public static Date startOfDay(Date today){
		today.setHours(0);
		today.setMinutes(0);
		today.setSeconds(0);
		return today;
		
	}
	/**
	 * Same in-place change as startOfDay, to 23:59:59 of the same day; passing one Date to both
	 * leaves it at whichever ran last.
	 */
	public static Date endOfDay(Date today){
		today.setHours(23);
		today.setMinutes(59);
		today.setSeconds(59);
		return today;
	}
	
	/**
	 * Returns the default zone's RFC 822 offset at that instant, e.g. "+0800", so daylight-saving
	 * changes show up.
	 */
	public static String getTimeZoneOffset(Date date){
		DateFormat df=new SimpleDateFormat("Z", Locale.getDefault());
		return df.format(date);
	}
	
	/**
	 * Input is Celsius; imperial applies 9/5 × C + 32, e.g. 25 gives "77.00", and metric returns
	 * the value unchanged with two decimals.
	 */
	public static String formatCelsiusOrFahrenheit(float arg){
		if (userSettings.getUnitSetting() == UNIT_METRIC) {
			return (String.format("%.2f", (arg)));
		} else{
			return(String.format("%.2f", (9*arg)/5 + 32.0));

		}
	}

	/**
	 * Rounds to a whole number half-up, e.g. 72.5 gives "73".
	 */
	public static String formatHeartRate(float heartRate) {
		return String.format("%.0f", heartRate);
	}

	/**
	 * Plain labels, not string resources; any non-zero code yields "mi".
	 */
	public static String getDistanceUnitLabel(int unitType) {
		return unitType == UNIT_METRIC ? "km" : "mi";
	}
	
	/**
	 * Reads three totals from the nested object under key. If key is absent, optJSONObject returns
	 * null and the next call throws NullPointerException; missing fields inside default to 0, or
	 * to NaN for the distance read by optDouble.
	 */
	public static TotalSummary parseActivityStats(JSONObject item, String key) {
		TotalSummary summary = new TotalSummary();
		summary.setTotalActivities(item.optJSONObject(key).optInt("totalActivities"));
		summary.setTotalDistance(item.optJSONObject(key).optDouble("totalDistance"));
		summary.setTotalCalories(item.optJSONObject(key).optInt("totalCalories"));
		return summary;
	}

	/**
	 * Same lookup as parseActivityStats, but distance is read with optInt, so a fractional value
	 * is truncated (12.9 becomes 12), and calories are not read.
	 */
	public static TotalStats parseSummaryBasic(JSONObject item, String key) {
		TotalStats summary = new TotalStats();
		summary.setTotalActivities(item.optJSONObject(key).optInt("totalActivities"));
		summary.setTotalDistance(item.optJSONObject(key).optInt("totalDistance"));
		return summary;
	}

	/**
	 * Builds share text by picking a per-sport template and filling it with distance, unit label
	 * and calories. Distance and unit come from the same sport-aware helpers, so swimming is
	 * reported in meters.
	 */
	public static String getShareMessage(ActivityRecord activityRecord, Context context){
		String message = "";
		String totalactivitities = RunUtils.formatDistanceForUnit(activityRecord.getSummary().getDistance(), activityRecord.getSportType());
		String unit;
		// The first test reuses distanceUnitResId and the two later branches repeat its km/mi
		// choice, so the label agrees with the number.
		if (distanceUnitResId(activityRecord.getSportType()) == R.string.ui_layout_unit_m)
			unit = context.getString(R.string.ui_layout_unit_m);
		else if (userSettings.getUnitSetting() == UNIT_METRIC)
			unit = context.getString(R.string.ui_layout_unit_km);
		else
			unit = context.getString(R.string.ui_layout_unit_mi);
		// Calories are shown with two decimals, without any unit conversion.
		String totalClaories = RunUtils.formatTwoDecimals(activityRecord.getSummary().getCalories());
		// Only types 1 to 11 have templates; any other type returns the empty string set above.
		switch (activityRecord.getSportType()) {
			case 1:
				// Running
				message = String.format(context.getString(R.string.STRING_M1_2_SHARE_FACEBOOK_MESSAGE_TYPE_RUNNING), totalactivitities, unit, totalClaories);
				break;
			case 2:
				//Cycling
				message = String.format(context.getString(R.string.STRING_M1_2_SHARE_FACEBOOK_MESSAGE_TYPE_CYCLING), totalactivitities, unit, totalClaories);
				break;
			case 3:
				//Swimming
				message = String.format(context.getString(R.string.STRING_M1_2_SHARE_FACEBOOK_MESSAGE_TYPE_SWIMMING), totalactivitities, unit, totalClaories);
				break;
			case 4:
				//Trithlon
				message = String.format(context.getString(R.string.STRING_M1_2_SHARE_FACEBOOK_MESSAGE_TYPE_TRITHLON), totalactivitities, unit, totalClaories);
				break;
			case 5:
				//Marathon
				message = String.format(context.getString(R.string.STRING_M1_2_SHARE_FACEBOOK_MESSAGE_TYPE_MARATHON), totalactivitities, unit, totalClaories);
				break;
			case 6:
				//Half Marathon
				message = String.format(context.getString(R.string.STRING_M1_2_SHARE_FACEBOOK_MESSAGE_TYPE_HALF_MARATHON), totalactivitities, unit, totalClaories);
				break;
			case 7:
				//Climbing
				message = String.format(context.getString(R.string.STRING_M1_2_SHARE_FACEBOOK_MESSAGE_TYPE_CLIMBING), totalactivitities, unit, totalClaories);
				break;
			case 8:
				//Hiking
				message = String.format(context.getString(R.string.STRING_M1_2_SHARE_FACEBOOK_MESSAGE_TYPE_HIKING), totalactivitities, unit, totalClaories);
				break;
			case 9:
				//Indoor Running
				message = String.format(context.getString(R.string.STRING_M1_2_SHARE_FACEBOOK_MESSAGE_TYPE_INDOOR_RUNNING), totalactivitities, unit, totalClaories);
				break;
			case 10:
				//Others
				message = String.format(context.getString(R.string.STRING_M1_2_SHARE_FACEBOOK_MESSAGE_TYPE_OTHERS), totalactivitities, unit, totalClaories);
				break;
			case 11:
				//Indoor Cycling
				message = String.format(context.getString(R.string.STRING_M1_2_SHARE_FACEBOOK_MESSAGE_TYPE_INDOOR_CYCLING), totalactivitities, unit, totalClaories);
				break;
		}
		return message;
	}

	public enum DeviceCommand {
		deleteDevice, checkDeviceVersion, listUserAccount
	}

	/**
	 * BLE device scan result
	 */
	public static class DeviceScanResult {
		public BluetoothDevice device;
		public String name;
		public int rssi;
		public byte[] scanRecord;
		public int majorNumber;

		/**
		 * The default entry has no device, an empty name and rssi -999, which sorts after any real
		 * reading.
		 */
		public DeviceScanResult() {
			this.device = null;
			this.name = "";
			this.rssi = -999;
		}

		public DeviceScanResult(BluetoothDevice device, String name, int rssi) {
			this.device = device;
			this.name = name;
			this.rssi = rssi;
		}

		/**
		 * Sorts in place by rssi, strongest (least negative) first, so -40 comes before -70; for
		 * RSSI-range values the subtraction does not overflow.
		 */
		public static void sortDevicesByRssi(ArrayList<DeviceScanResult> devices) {
			java.util.Collections.sort(devices, new java.util.Comparator<DeviceScanResult>() {
				@Override
				public int compare(DeviceScanResult a, DeviceScanResult b) {
					return b.rssi - a.rssi;
				}
			});
		}
	}

	/**
	 * Entry i is i written as five binary digits, covering 0 to 31, so BIT_PATTERN_MAX_INDEX is
	 * 31.
	 */
	public static final String[] BIT_PATTERNS = {
		"00000", "00001", "00010", "00011", "00100", "00101", "00110", "00111",
		"01000", "01001", "01010", "01011", "01100", "01101", "01110", "01111",
		"10000", "10001", "10010", "10011", "10100", "10101", "10110", "10111",
		"11000", "11001", "11010", "11011", "11100", "11101", "11110", "11111"
	};
	public static final int BIT_PATTERN_MAX_INDEX = BIT_PATTERNS.length - 1;

	public static final String CODE_00 = "00";
	public static final String CODE_01 = "01";
	public static final String CODE_11 = "11";
	public static final String CODE_10 = "10";

	/** Returns true if Bluetooth adapter exists and is enabled. */
	public static boolean isBluetoothEnabled(Context context) {
		// A null context, a device without an adapter, or a disabled adapter all give false.
		if (context != null) {
			BluetoothManager btManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
			BluetoothAdapter bluetoothAdapter = btManager.getAdapter();
			if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
				return true;
			}
		}
		return false;
	}

	/** Returns the current account GID, caching from SharedPreferences. */
	public static String getAccountGid(Context context) {
		// The preference is read only while GlobalState.accountName is null. A missing gid is
		// stored as the empty default, so a call before login caches it, and later calls keep
		// returning it until something else, such as hasLoginCredentials, assigns the field.
		if (GlobalState.accountName == null) {
			final String pname = "CurrentAccount";
			final String pkeyGid = "gid";
			SharedPreferences accountPreferences = context.getSharedPreferences(pname, Context.MODE_PRIVATE);
			GlobalState.accountName = accountPreferences.getString(pkeyGid, "");
		}
		return GlobalState.accountName;
	}

	/** Clears all stored run preferences. */
	public static void clearRunPreferences(Context context) {
		// Clears every key in the run preferences file; apply() writes asynchronously, so the
		// in-memory preferences are empty at once but the disk write may finish later.
		String pname = "GOLiFERUN";
		SharedPreferences devicePreferences = context.getSharedPreferences(pname, Context.MODE_PRIVATE);
		SharedPreferences.Editor settingEditor = devicePreferences.edit();
		settingEditor.clear();
		settingEditor.apply();
	}

	/** Writes a timestamped log message to the run log file. */
	public static void logRunMessage(Context context, String info) {
		// Each line is "@HH:mm:ss-" plus the message, appended to the day's file by writeLogFile.
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
		String s = sdf.format(new Date()) + "-" + info;
		s = "@" + s;
		writeLogFile(context, "MelriDor_RUN_Log", s);
	}

	/** Writes a timestamped log message to the HTTP status log file. */
	public static void logHttpStatus(Context context, String info) {
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
		String s = sdf.format(new Date()) + "-" + info;
		s = "@" + s;
		writeLogFile(context, "MelriDor_RUN_Http_Status_Log", s);
	}

	/**
	 * Process-wide sync state, readable and writable from anywhere; lastSyncTime holds -1 until
	 * something assigns it.
	 */
	public static boolean syncInProgress = false;
	/**
	 * Starts true, so logSync writes nothing until something sets it to false.
	 */
	public static boolean syncLogDisabled = true;
	public static long lastSyncTime = -1;

	/** Writes a timestamped sync log message to Sync_Log file (when not disabled). */
	public static void logSync(Context context, String info) {
		if (syncLogDisabled)
			return;

		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
		String s = sdf.format(new Date()) + "-" + info;
		s = "@" + s;
		writeLogFile(context, "Sync_Log", s);
	}

	/** Shared file-writing logic for log utilities. */
	public static void writeLogFile(Context context, String prefix, String message) {
		try {
			// Logs go to one folder directly under external storage. mkdir creates only that
			// single level; if it fails, the later createNewFile throws IOException, which the
			// catch prints.
			String sdcard_root = Environment.getExternalStorageDirectory().getAbsolutePath();
			String fm = sdcard_root + "/MelriDor_RUN";
			File md = new File(fm);
			if (!md.exists())
				md.mkdir();

			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
			String day = sdf.format(new Date());
			// One file per prefix per local calendar day, named prefix_yyyyMMdd.txt.
			String logPath = fm + File.separator + prefix + "_" + day + ".txt";
			// The media scan is requested before this line is written, so the scan can run before
			// the new text reaches the file.
			if (context != null)
				MediaScannerConnection.scanFile(context, new String[] { logPath }, null, null);
			File Log = new File(logPath);
			if (Log.exists() || Log.createNewFile()) {
				// FileWriter in append mode keeps earlier lines; each call opens the file, writes
				// one line and closes it.
				FileWriter MyFileWriter = new FileWriter(Log, true);  //寫入記憶卡檔案
				BufferedWriter MyWriter = new BufferedWriter(MyFileWriter);
				MyWriter.write(message);
				MyWriter.newLine();
				MyWriter.close();
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Reports HTTP status code and phone info to UMeng analytics. */
	public static void reportHttpStatus(Context context, int statusCode, String detailMessage) {
		// Sends two analytics events. The first carries the status code and, only when non-empty,
		// the detail text. The second carries the device model and OS release, and counts as
		// success only for exactly 200, so 201 or 204 are filed as failures.
		HashMap<String, String> map = new HashMap<>();
		map.put("httpStatusCode", String.valueOf(statusCode));
		if (detailMessage != null && detailMessage.length() > 0) {
			map.put("detalMessage", detailMessage);
		}
		MobclickAgent.onEvent(context, "GetCookieCallBack", map);

		String phoneModel = Build.MANUFACTURER + "-" + Build.PRODUCT;
		String androidVersion = Build.VERSION.RELEASE;
		HashMap<String, String> model = new HashMap<>();
		model.put("PhoneModel", phoneModel);
		model.put("AndroidVersion", androidVersion);
		model.put("MergeInformation", phoneModel + "-" + androidVersion);

		if (statusCode == 200) {
			MobclickAgent.onEvent(context, "GetCookieCallBackSuccess", model);
		} else {
			MobclickAgent.onEvent(context, "GetCookieCallBackFailed", model);
		}
	}

	/** Refreshes device BLE connections from the stored device list. */
	public static void updateDeviceConnections(Context context, boolean isAppStart) {

		// Reconciles the stored watch list with one preference file per product line, then
		// connects, reconnects or resets each of the four watch types. For each product line the
		// first stored entry is kept and any later duplicate is deleted from the store.
		List<DeviceInfo> deviceList = RunUtils.deviceManager.getDeviceInfos();

		SharedPreferences xprosp = context.getSharedPreferences("Seletc_XPRO_Setting", Context.MODE_MULTI_PROCESS);
		SharedPreferences swsp = context.getSharedPreferences("Seletc_110i_Setting", Context.MODE_MULTI_PROCESS);
		SharedPreferences sw110isp = context.getSharedPreferences("Seletc_110i_Plus_Setting", Context.MODE_MULTI_PROCESS);
		SharedPreferences sw318sp = context.getSharedPreferences("Seletc_CareWatch_Setting", Context.MODE_MULTI_PROCESS);

		// Per-line flags start at 1 and drop to 0 only when the stored MAC equals the one saved in
		// that line's preferences.
		int sw318 = 1;
		int xpro = 1;
		int sw = 1;
		int sw110i = 1;
		DeviceInfo xproDeviceInfo = null;
		DeviceInfo swDeviceInfo = null;
		DeviceInfo sw110iDeviceInfo = null;
		DeviceInfo sw318DeviceInfo = null;

		for (DeviceInfo deviceInfo : deviceList) {
			if (deviceInfo.getProductLine().equals("GoWatchXPRO")) {
				if (xproDeviceInfo != null) {
					// 無使用，將之前加入的DB刪除
					RunUtils.deviceManager.deleteDeviceInfo(deviceInfo.getMacAddress());
				} else {
					// The comparison ignores case. A mismatch overwrites the saved MAC with this
					// entry's address, so the next call sees a match and leaves the flag at 0.
					String mac = xprosp.getString("macAddress", "");
					if ((mac.equalsIgnoreCase(deviceInfo.getMacAddress()))) {
						xpro = 0;
					}else{
						xprosp.edit().putString("macAddress", deviceInfo.getMacAddress()).commit();
					}
					xproDeviceInfo = deviceInfo;
				}
			} else if (deviceInfo.getProductLine().equals("GoWatch110i")) {
				// Same keep-first, delete-duplicates and MAC bookkeeping as the branch above,
				// applied to the next product line.
				if (swDeviceInfo != null) {
					// 無使用，將之前加入的DB刪除
					RunUtils.deviceManager.deleteDeviceInfo(deviceInfo.getMacAddress());
				} else {
					String mac = swsp.getString("macAddress", "");
					if (mac.equalsIgnoreCase(deviceInfo.getMacAddress())) {
						sw = 0;
					}else{
						swsp.edit().putString("macAddress", deviceInfo.getMacAddress()).commit();
					}
					
					swDeviceInfo = deviceInfo;
				}
			} else if (deviceInfo.getProductLine().equals("GoWatch110iPlus")) {
				if (sw110iDeviceInfo != null) {
					// 無使用，將之前加入的DB刪除
					RunUtils.deviceManager.deleteDeviceInfo(deviceInfo.getMacAddress());
				} else {
					String mac = sw110isp.getString("macAddress", "");
					if (mac.equalsIgnoreCase(deviceInfo.getMacAddress())) {
						sw110i = 0;
					}else{
						sw110isp.edit().putString("macAddress", deviceInfo.getMacAddress()).commit();
					}
					
					sw110iDeviceInfo = deviceInfo;
				}
			} else if (deviceInfo.getProductLine().equals("CareWatch")) {
				if (sw318DeviceInfo != null) {
					// 無使用，將之前加入的DB刪除
					RunUtils.deviceManager.deleteDeviceInfo(deviceInfo.getMacAddress());
				} else {
					String mac = sw318sp.getString("macAddress", "");
					if (mac.equalsIgnoreCase(deviceInfo.getMacAddress())) {
						sw318 = 0;
					}else{
						sw318sp.edit().putString("macAddress", deviceInfo.getMacAddress()).commit();
					}
					
					sw318DeviceInfo = deviceInfo;
				}
			}
		}

		// Outside app start, auto-connect is turned off on all four profiles before any reconnect
		// below.
		if (!isAppStart) {
			XProConfig.profile.setAutoConnect(false);
			Watch110iConfig.DEVICE_CONFIG.setAutoConnect(false);
			Watch110iPlusConfig.DEVICE_CONFIG.setAutoConnect(false);
			CareWatchConfig.profile.setAutoConnect(false);
		}

		// With no stored entry for this line, the connection is dropped, the saved MAC is cleared
		// and connect is called with true.
		if (xproDeviceInfo == null) {
			// reset
			NotificationListenerForRUN.disconnectXpro();
			
			SharedPreferences.Editor editor = xprosp.edit();
			editor.putString("macAddress", "");
			editor.commit();
			NotificationListenerForRUN.connectXpro(true);
		} else if ((xpro == 1 || !XProConfig.profile.isConnected() && ((System.currentTimeMillis() - xprosp.getLong("lastConnectTime", 0)) > 60000)) && XProConfig.profile.getDevice() != null) {
			// Reached when the MAC changed, or when the watch is not connected and the last
			// reconnect was over 60000 ms ago; && binds tighter than ||, and the device-present
			// check applies to both cases. Example: disconnected 30 s after the last attempt with
			// the same MAC does nothing, while at 90 s it reconnects. A missing lastConnectTime
			// reads as 0, so the time test passes on first use.
			NotificationListenerForRUN.disconnectXpro();
			NotificationListenerForRUN.connectXpro(true);
			SharedPreferences.Editor editor = xprosp.edit();
			// Recording the attempt time limits the not-connected retry to once per minute;
			// commit() writes to disk before returning.
			editor.putLong("lastConnectTime", System.currentTimeMillis());
			editor.commit();
		}

		if (swDeviceInfo == null) {
			// reset
			NotificationListenerForRUN.disconnect110i();
			
			SharedPreferences.Editor editor = swsp.edit();
			editor.putString("macAddress", "");
			editor.commit();
			NotificationListenerForRUN.connect110i(true);
		} else if ((sw == 1 || !Watch110iConfig.DEVICE_CONFIG.isConnected() && ((System.currentTimeMillis() - swsp.getLong("lastConnectTime", 0)) > 60000)) && Watch110iConfig.DEVICE_CONFIG.getDevice() != null) {
			// Same reconnect rule and once-per-minute limit as the first watch type, using this
			// line's flag and preference file.
			NotificationListenerForRUN.disconnect110i();
			NotificationListenerForRUN.connect110i(true);
			SharedPreferences.Editor editor = swsp.edit();
			editor.putLong("lastConnectTime", System.currentTimeMillis());
			editor.commit();
		}

		if (sw110iDeviceInfo == null) {
			// reset
			NotificationListenerForRUN.disconnectPlus110i();
			SharedPreferences.Editor editor = sw110isp.edit();
			editor.putString("macAddress", "");
			editor.commit();
			NotificationListenerForRUN.connectPlus110i(true);
		} else if ((sw110i == 1 || !Watch110iPlusConfig.DEVICE_CONFIG.isConnected() && ((System.currentTimeMillis() - sw110isp.getLong("lastConnectTime", 0)) > 60000)) && Watch110iPlusConfig.DEVICE_CONFIG.getDevice() != null) {
			NotificationListenerForRUN.disconnectPlus110i();
			NotificationListenerForRUN.connectPlus110i(true);
			SharedPreferences.Editor editor = sw110isp.edit();
			editor.putLong("lastConnectTime", System.currentTimeMillis());
			editor.commit();

		}

		if (sw318DeviceInfo == null) {
			// reset
			NotificationListenerForRUN.disconnectCareWatch();
			SharedPreferences.Editor editor = sw318sp.edit();
			editor.putString("macAddress", "");
			editor.commit();
			NotificationListenerForRUN.connectCareWatch(true);
		} else if ((sw318 == 1 || !CareWatchConfig.profile.isConnected() && ((System.currentTimeMillis() - sw318sp.getLong("lastConnectTime", 0)) > 60000)) && CareWatchConfig.profile.getDevice() != null) {
			NotificationListenerForRUN.disconnectCareWatch();
			NotificationListenerForRUN.connectCareWatch(true);
			SharedPreferences.Editor editor = sw318sp.edit();
			editor.putLong("lastConnectTime", System.currentTimeMillis());
			editor.commit();

		}

	}

	public static boolean isTablet(Context context) {
		// True for the large and xlarge screen size classes, because the size bits are compared
		// with >=.
		return (context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static void delayFunction(Runnable task, int delayMs) {
		// Runs task on the main thread after delayMs milliseconds; a new Handler is made on each
		// call and not returned, so the post cannot be cancelled through this method.
		new Handler(Looper.getMainLooper()).postDelayed(task, delayMs);
	}

	/** Keeps a paired watch's Bluetooth state (BluetoothGatt.STATE_*) in its stored details. */
	public static void updateBTConnectState(DeviceInfo deviceInfo, Context context, int state) {
		try {
			// A null or empty details string starts a new object; any other content must be valid
			// JSON, or the JSONException is printed and nothing is saved. Other keys in details
			// are kept, and only connectState is replaced.
			JSONObject details = new JSONObject(deviceInfo.getDetails() == null || deviceInfo.getDetails().isEmpty() ? "{}" : deviceInfo.getDetails());
			details.put("connectState", state);
			deviceInfo.setDetails(details.toString());
			// Saved keyed by the device's MAC address, the same key clearCloudSyncData saves
			// under.
			deviceManager.saveDeviceInfo(deviceInfo, deviceInfo.getMacAddress());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/** Marks the stored watches of one product line as not yet sent to the cloud. */
	public static void clearCloudSyncData(Context context, String productLine) {
		for (DeviceInfo deviceInfo : deviceManager.getDeviceInfos()) {
			// productLine is the receiver of equals, so a null productLine throws
			// NullPointerException, while stored entries with a null product line are simply
			// skipped.
			if (productLine.equals(deviceInfo.getProductLine())) {
				deviceInfo.setCommit(false);
				deviceManager.saveDeviceInfo(deviceInfo, deviceInfo.getMacAddress());
			}
		}
	}

	/** Returns true if WiFi or mobile data network is connected. */
	public static boolean isNetworkAvailable(Context context) {
		boolean result = false;
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// If both the Wi-Fi and mobile entries report down, the active network is checked as a
		// fallback. getNetworkInfo can return null on devices without that radio; a missing
		// entry counts as down.
		NetworkInfo wifiInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobileInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (!(wifiInfo != null && wifiInfo.isConnected()) && !(mobileInfo != null && mobileInfo.isConnected())) {
			NetworkInfo net = connectivity.getActiveNetworkInfo();
			if (net != null && net.isConnected()) {
				result = true;
			} else {
				result = false;
			}
		} else {
			result = true;
		}
		return result;
	}

	/** Removes all bonded watch BLE devices. */
	public static void removeBondedWatchDevices(Context context) {
		// Bonded devices without a name are skipped, since the name is the only filter applied.
		Set<BluetoothDevice> bluetoothDeviceList = getBluetoothAdapter(context).getBondedDevices();

		if (bluetoothDeviceList != null) {
			for (BluetoothDevice device : bluetoothDeviceList) {
				if (device.getName() == null) {
					continue;
				}

				// Only the four fixed watch names match, compared case-insensitively; the
				// non-short-circuit | evaluates all four comparisons, which has no effect beyond
				// the result because the name is non-null here.
				if (device.getName().equalsIgnoreCase("MelriDor_X-PRO") | device.getName().equalsIgnoreCase("MelriDor_110i") | device.getName().equalsIgnoreCase("MelriDor_110i_Plus") | device.getName().equalsIgnoreCase("MelriDor_CARE_WATCH")) {
					try {
						// removeBond is reached by reflection because it is not part of the public
						// BluetoothDevice API; any failure, including a missing method, is printed
						// and the loop moves on.
						Method removeBondMethod = device.getClass().getMethod("removeBond");
						removeBondMethod.invoke(device);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			}
		}
	}

	/** Returns the BluetoothAdapter instance. */
	private static BluetoothAdapter getBluetoothAdapter(Context context) {
		// BluetoothManager.getAdapter() returns null on hardware without Bluetooth, and that null
		// is passed straight to the caller.
		BluetoothAdapter bluetoothAdapter;
		BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		bluetoothAdapter = bluetoothManager.getAdapter();
		return bluetoothAdapter;
	}

	/**
	 * Package names probed by getSecurityApps, in the order its results are returned.
	 */
	public static final String[] SECURITY_APP_PACKAGES = {
		"com.asus.mobilemanager", "com.huawei.systemmanager",
		"com.coloros.safecenter", "com.miui.securitycenter",
		"com.miui.powerkeeper", "com.meizu.safe",
		"com.lenovo.safecenter", "com.iqoo.secure",
		"cn.nubia.security2", "com.letv.android.supermanager",
		"com.yulong.android.security", "com.tencent.qqpimsecure",
		"com.tencent.qqpimsecureglobal", "cn.opda.a.phonoalbumshoushou",
		"com.cleanmaster.mguard_cn", "com.cleanmaster.lite_cn",
		"com.cleanmaster.mguard", "com.cmcm.lite",
		"com.qihoo360.mobilesafe", "com.anguanjia.safe",
		"com.moxiu.launcher", "com.qihoo360.launcher",
		"com.gau.go.launcherex", "com.tencent.qqlauncher"
	};

	/** Returns a list of installed third-party security/protection apps. */
	public static ArrayList<HashMap<String, Object>> getSecurityApps(Context context) {
		// Returns one map per installed package, each with the single key "packagename"; the list
		// is empty when none are found or context is null.
		ArrayList<HashMap<String, Object>> appList = new ArrayList<>();
		appList.clear();
		for (String pk : Arrays.asList(SECURITY_APP_PACKAGES)) {
			if (isPackageInstalled(context, pk)) {
				HashMap<String, Object> item = new HashMap<>();
				item.put("packagename", pk);
				appList.add(item);
			}
		}

		return appList;
	}

	private static boolean isPackageInstalled(Context context, String packagename) {
		boolean result = false;
		try {
			PackageManager pm = null;
			if (context != null) {
				pm = context.getPackageManager();
				// getPackageInfo throws NameNotFoundException for a missing package, so reaching
				// the next line shows the package is installed.
				pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
				result = true;
			} else {
				result = false;
			}
		} catch (Exception e) {
			result = false;
		}
		return result;
	}

	public static String getAppLabel(Context context, String packagename) {

		PackageManager pm = context.getPackageManager();
		ApplicationInfo info = null;
		try {
			info = pm.getApplicationInfo(packagename, 0);
		} catch (PackageManager.NameNotFoundException e) {

		}
		// Falls back to "(unknown)" when the package is not installed; otherwise the label is cast
		// to String.
		String label = (String) ((info != null) ? pm
				.getApplicationLabel(info) : "(unknown)");

		return label;
	}

	/**
	 * Acts only on 301 and 302 responses: it scans headers for Location case-insensitively, skips
	 * the null key, and returns that header's last value. Other statuses, or no Location header,
	 * return "". An IOException returns the exception text itself, so callers get a non-empty
	 * string that is not a location.
	 */
	public static String getRedirectLocation(AnyRestClient client) {
		String newloc = "";
		try {
			if (client.getHttpStatusCode() == 301 || client.getHttpStatusCode() == 302) {
				Map<String, List<String>> map = client.getHeaderFields();
				List<String> mapList = null;
				for (String key : map.keySet()) {
					if (key != null && key.compareToIgnoreCase("Location") == 0) {
						mapList = map.get(key);
						break;
					}
				}
				if (mapList != null)
					newloc = mapList.get(mapList.size() - 1);
			}
		} catch (IOException e) {
			newloc = e.toString();
		}
		return newloc;
	}

	/**
	 * Same lookup as getRedirectLocation, for the client type without SSL.
	 */
	public static String getRedirectLocationNoSsl(AnyRestClientWithoutSSL client) {
		String newloc = "";
		try {
			if (client.getHttpStatusCode() == 301 || client.getHttpStatusCode() == 302) {
				Map<String, List<String>> map = client.getHeaderFields();
				List<String> mapList = null;
				for (String key : map.keySet()) {
					if (key != null && key.compareToIgnoreCase("Location") == 0) {
						mapList = map.get(key);
						break;
					}
				}
				if (mapList != null)
					newloc = mapList.get(mapList.size() - 1);
			}
		} catch (IOException e) {
			newloc = e.toString();
		}
		return newloc;
	}

	public static void startCloudSync(Context context, AuthCallbacks.LoginCallback listener) {
		AccountManager2 accountManager = new AccountManager2();
		// The account type decides the login path: the stored username and password for the app's
		// own accounts, otherwise the saved third-party request body; listener receives the
		// outcome either way.
		if (accountManager.isMelridorAccount(context)) {
			accountManager.login(context, accountManager.getUsername(context), accountManager.getPassword(context), listener);
		} else {
			accountManager.loginWithSocialNetwork(context, accountManager.getThirdPartyRequestBody(context), listener);
		}
	}

	/**
	 * True only when both gid and AuthToken are non-empty in the CurrentAccount preferences.
	 */
	public static boolean hasLoginCredentials(Context context) {
		boolean result = false;
		final String pname = "CurrentAccount";
		final String pkeyGid = "gid";
		SharedPreferences accountPreferences = context.getSharedPreferences(pname, Context.MODE_PRIVATE);
		String gid = accountPreferences.getString(pkeyGid, "");
		if (gid != null && gid.length() > 0) {
			// Side effect: a non-empty gid is cached for getAccountGid even when the token check
			// below fails.
			GlobalState.accountName = gid;
			final String pkeyAuthToken = "AuthToken";
			String AuthToken = accountPreferences.getString(pkeyAuthToken, "");
			result = !(AuthToken == null || AuthToken.length() <= 0);
		}
		return result;
	}

	public enum SyncMode {None, App, Service, Both}

	public static boolean securityScanDone = false;
	/**
	 * Device store used by updateDeviceConnections, updateBTConnectState and clearCloudSyncData;
	 * calling those while it is null throws NullPointerException.
	 */
	public static HealthDataDao deviceManager;
	/**
	 * Profile whose unit setting is read by formatDistanceValue, formatAltitude,
	 * formatCelsiusOrFahrenheit, getShareMessage and others; only formatDistance tolerates it
	 * being null.
	 */
	public static MemberProfile userSettings;
}
