package tw.com.velrenia.io;

import android.os.Environment;

import java.io.File;

public class FileIO_Common_Variable {
	public static final String fileSeparator = File.separator;

	/**
	 * Relative path ending in a separator, so a package name can be appended directly.
	 */
	public static final String Android_Data_subPath = "Android" + fileSeparator + "data" + fileSeparator;

	/**
	 * Resolved once, when the class loads.
	 */
	public static final String external_storage = Environment.getExternalStorageDirectory().getAbsolutePath();

	/** Storage roots tried when neither the platform nor the mount table gives a writable one. */
	public static final String[] Hard_Code_Paths = new String[] {
		"/storage/sdcard1", "/storage/extSdCard", "/mnt/extSdCard", "/mnt/external_sd", "/mnt/sdcard", "/sdcard"
	};
}
