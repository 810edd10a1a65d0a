/*
 * Static helpers for logging, number and coordinate conversion, dp-to-pixel conversion, distance
 * text, dialog building and file logging. The Log* methods share the public flag _isEnableLogging,
 * so one assignment turns all their output on or off. Coordinates go from decimal strings to
 * engine integers through iPOIPointToEnginePointString, which calls RemoveDot and then AddZero
 * before parsing. EnginePointToString goes the other way by putting a dot back after the third
 * digit of longitude and the second digit of latitude. AddLog writes to a file only when a marker
 * file named "logme" exists in the given folder.
 */
package tw.com.velrenia.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;

import tw.com.velrenia.io.FileIO_Common_Variable;

public class HelperUtil {
	private HelperUtil() {
	}

	/**
	 * Logs groups 1 to groupCount through LogD, so nothing appears unless _isEnableLogging is
	 * true; group 0, the whole match, is left out. The matcher must already hold a successful
	 * match, or Matcher.group throws IllegalStateException.
	 */
	public void debugDumpMatches(Matcher m) {
		final int nGroups = m.groupCount();
		int nGroup = 1;
		while (nGroup <= nGroups) {
			LogD("HelperUtil::debugDumpMatches", "group #" + nGroup + " = "
					+ m.group(nGroup));
			++nGroup;
		}
	}

	/**
	 * 回傳字串中數字字元的個數
	 * 
	 * @param str
	 * @return
	 * 
	 */
	public static int countDigits(CharSequence str) {
		// The assert runs only with assertions enabled; otherwise a null argument fails at
		// length(). Character.isDigit accepts any Unicode digit, not just ASCII; for example,
		// "a1b22" gives 3.
		assert str != null;
		int count = 0;
		for (int i = 0; i < str.length(); ++i) {
			char ch = str.charAt(i);
			if (Character.isDigit(ch)) {
				++count;
			}
		}
		return count;
	}

	// 是否可以使用log
	public static boolean _isEnableLogging = false;

	/**
	 * LogE() 使用 Log.e 記錄 Errors
	 * 
	 * @param message
	 * 
	 */
	public static final void LogE(final String TAG, final String message) {
		// Each Log* helper reads _isEnableLogging on every call, and the flag is false by default.
		if (_isEnableLogging) {
			Log.e(TAG, message);
		}
	}

	/**
	 * LogW() 使用 Log.w 記錄 warning
	 * 
	 * @param message
	 * 
	 */
	public static final void LogW(final String TAG, final String message) {
		if (_isEnableLogging) {
			Log.w(TAG, message);
		}
	}

	/**
	 * LogD() 使用 Log.d 記錄 debug 資料
	 * 
	 * @param message
	 * 
	 */
	public static final void LogD(final String TAG, final String message) {
		if (_isEnableLogging) {
			Log.d(TAG, message);
		}
	}

	/**
	 * LogI() 使用 Log.i 記錄 info 資料
	 * 
	 * @param message
	 * 
	 */
	public static final void LogI(final String TAG, final String message) {
		if (_isEnableLogging) {
			Log.i(TAG, message);
		}
	}

	/**
	 * LogV() 使用 Log.v 記錄 verbose 資料
	 * 
	 * @param message
	 * 
	 */
	public static final void LogV(final String TAG, final String message) {
		if (_isEnableLogging) {
			Log.v(TAG, message);
		}
	}

	/**
	 * getInstalledApps() 取得已安裝的軟體版本
	 * 
	 * @param _name
	 *            AndroidManifest.xml的package值 <br/>
	 * @param _context
	 *            PackageManager 透過這個物件'取得已安裝軟體資訊' <br/>
	 * @return String[0] 軟體版號 (versionCode) <br/>
	 *         String[1] 軟體版本名稱 (versionName)
	 * 
	 */
	public static String[] getInstalledApps(String _name, Context _context) {
		// If no installed package matches the name (compared without case), both slots stay empty
		// strings. A null versionName becomes the text "null" through String.valueOf.
		String[] _result = { "", "" };
		PackageManager pm = _context.getPackageManager();

		List<PackageInfo> lst = pm.getInstalledPackages(0);

		for (int i = 0; i < lst.size(); i++) {
			PackageInfo pi = lst.get(i);
			if (pi.packageName.equalsIgnoreCase(_name)) {
				_result[0] = String.valueOf(pi.versionCode); // 取軟體版號
				_result[1] = String.valueOf(pi.versionName);
			}
		}
		return _result;
	}

	/**
	 * 將dp的單位轉成pixel的單位
	 * 
	 * @param dp
	 * @param context
	 * @return 
	 * 
	 */
	public static int convertDpToPixel(float dp, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// 160 dpi is the baseline density. For example, 10 dp at 480 dpi gives 10 * 3 = 30 px; the
		// int cast truncates, so 3 dp at 240 dpi gives 4.5, which becomes 4.
		float px = dp * (metrics.densityDpi / 160f);
		return (int) px;
	}

	/**
	 * 將引擎的座標(int, int)，轉成經緯度座標([0]xxx.xxxxx, [1]xx.xxxxx)
	 * 
	 * @param lon
	 *            經度
	 * @param lat
	 *            緯度
	 * @return 
	 * 
	 */
	public static String[] EnginePointToString(int lon, int lat) {
		return EnginePointToString(new Point(lon, lat));
	}

	/**
	 * 將引擎的座標(int, int)，轉成經緯度座標([0]xxx.xxxxx, [1]xx.xxxxx)
	 * 
	 * @param p
	 *            引擎的座標資訊
	 * @return 
	 * 
	 */
	public static String[] EnginePointToString(Point p) {
		String[] point = { "0", "0" };

		try {
			// If either coordinate is zero, the result stays {"0","0"}. Otherwise 121500000
			// becomes "121.500000" and 25033000 becomes "25.033000". A number with too few digits
			// makes substring throw, and the catch then returns zeros.
			if (p.x != 0 && p.y != 0) {

				String str_x = Integer.toString(p.x);
				point[0] = str_x.substring(0, 3) + "." + str_x.substring(3, str_x.length());

				String str_y = Integer.toString(p.y);
				point[1] = str_y.substring(0, 2) + "." + str_y.substring(2, str_y.length());
			}
		} catch (Exception e) {
			// Calls Log.d directly, so this line is logged even when _isEnableLogging is false.
			Log.d("HelperUtil", e.toString());
			point[0] = "0";
			point[1] = "0";
		}
		return point;
	}

	/**
	 * 
	 * @param orgStr： 原始字串
	 * @param num： 經緯度字串長度，經度184709236，緯度100259397
	 * @return 結果字串長度為num：不足補0，過長則截斷
	 * 
	 */
	public static String AddZero(String orgStr, int num) {
		// Appends '0' or removes the last character, one at a time, until the length equals num.
		// Padding on the right keeps the implied decimal position: ("1215", 9) gives "121500000",
		// and ("1215000001", 9) gives "121500000".
		String result = orgStr;

		// 字串長度只能得到num個長度
		while (result.length() != num) {
			// 字串長度低於num個長度的話，就接0下去
			if (result.length() < num) {
				result += '0';
				continue;
			}
			// 字串長度高於經緯度字串長度 num，就只取num個數字
			if (result.length() > num) {
				result = result.substring(0, result.length() - 1);
			}
		}
		return result;
	}

	/**
	 * 將地圖的經緯度座標轉為engine的座標資料
	 * 
	 * @param lon
	 *            經度點
	 * @param lat
	 *            緯度點
	 * @return 
	 *         返回 引擎的經度/緯度點
	 * 
	 */
	public static int[] iPOIPointToEnginePointString(String lon, String lat) {
		int[] pointToEngine = { 0, 0 };

		try {
			// An empty string leaves {0,0}. The fixed widths of 9 and 8 digits put the implied dot
			// after 3 and 2 digits, which matches EnginePointToString. For example, "121.5" and
			// "25.03" become 121500000 and 25030000. A null argument or a non-numeric string
			// throws inside the try, and the result falls back to {0,0}.
			if (lon.length() > 0 && lat.length() > 0) {

				lon = AddZero(RemoveDot(lon), 9); // int 2147483647,所以使用9個

				lat = AddZero(RemoveDot(lat), 8); // int 2147483647,所以使用8個

				pointToEngine[0] = Integer.parseInt(lon);
				pointToEngine[1] = Integer.parseInt(lat);
			}
		} catch (Exception e) {
			Log.d("HelperUtil", e.toString());
			pointToEngine[0] = 0;
			pointToEngine[1] = 0;
		}

		return pointToEngine;
	}

	/**
	 * 去掉引擎經緯度座標的小數點
	 * 
	 * @param str
	 *            輸入經緯度字串
	 * @return 
	 *         回傳去掉小數點的字串
	 * 
	 */
	public static String RemoveDot(String str) {
		String result = "";

		byte[] getBuffer = str.getBytes();
		for (int i = 0; i < getBuffer.length; i++) {
			// 0x2e 為小數點，先換成 'Z' 再移除
			if (getBuffer[i] == 0x2e)
				getBuffer[i] = 90;
		}

		// The bytes use the platform default charset in both directions. Because every 'Z' is then
		// stripped, any uppercase Z already in the input is removed as well.
		result = new String(getBuffer);
		result = result.replaceAll("Z", "");

		return result;
	}

	// 依數字距離回傳公里或公尺的字串
	public static String GetDistanceString(int range) {
		String temp;

		// The test is strictly greater than, so 1000 gives "1000m" and 1500 gives "1.5km".
		// String.format uses the default locale, so the decimal separator may be a comma.
		if (range > 1000) {
			temp = String.format("%.1fkm", range / 1000f); // Distance in KM
		} else {
			temp = String.format("%dm", range); // Distance in M
		}

		return temp;
	}

	public static AlertDialog ShowCustomizeDialog(Context context,
			String title, String description, String positiveText,
			String negtiveText,
			DialogInterface.OnClickListener positiveListener,
			DialogInterface.OnClickListener negativeListener,
			DialogInterface.OnCancelListener cancelListener) {
		// The dialog can be cancelled only when a cancelListener is given. A button is added only
		// when its listener is non-null, even if its text is set. The dialog is created but not
		// shown, so the caller must call show().
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		if (title != null)
			dialog.setTitle(title);
		if (description != null)
			dialog.setMessage(description);

		if (cancelListener != null) {
			dialog.setOnCancelListener(cancelListener);
			dialog.setCancelable(true);
		} else {
			dialog.setCancelable(false);
		}

		if (positiveListener != null)
			dialog.setPositiveButton(positiveText, positiveListener);
		if (negativeListener != null)
			dialog.setNegativeButton(negtiveText, negativeListener);

		return dialog.create();
	}

	/**
	 * Appends a timestamped line to log/mylog under guiPath and creates the log folder on first
	 * use, but only when a "logme" file exists there. In the timestamp, month and day are not
	 * zero-padded, while hours, minutes and seconds are. An IOException is printed and not
	 * rethrown.
	 */
	public static void AddLog(String guiPath, String message) {
		boolean isOutPutLog = false;

		try {
			if (new File(guiPath + FileIO_Common_Variable.fileSeparator + "logme").exists()) {
				isOutPutLog = true;
			}
			if (isOutPutLog) {

				if (!new File(guiPath + FileIO_Common_Variable.fileSeparator + "log").exists()) {
					// 目錄不存在的情況下，創建目錄。
					new File(guiPath + FileIO_Common_Variable.fileSeparator + "log").mkdir();
				}

				File log = new File(guiPath + FileIO_Common_Variable.fileSeparator + "log", "mylog");
				synchronized (log) {
					BufferedWriter writer = new BufferedWriter(new FileWriter(
							log, true));
					Date dt = new Date();
					writer.write(String.format("%s/%s/%s %02d:%02d:%02d",
							1900 + dt.getYear(), 1 + dt.getMonth(),
							dt.getDate(), dt.getHours(), dt.getMinutes(),
							dt.getSeconds())
							+ " -> " + message + "\n");
					writer.close();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
