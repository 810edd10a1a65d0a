/*
 * Finds an existing folder, or the folder holding a given file, on external storage by trying
 * three sources in turn: the app's external files dirs on API 19 and up, vfat mounts from the
 * mount command, then FileIO_Common_Variable.Hard_Code_Paths. The first source that finds the
 * target wins. Each returns the folder path rather than the file path, or null. CheckWirteable
 * separately tests a folder with a probe file.
 */
package tw.com.velrenia.io;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

import java.io.File;
import java.util.ArrayList;

public class GetFolder {
	
	/**
	 * A null from one source passes control to the next; null overall means nothing was found
	 * anywhere.
	 */
	public static String getFullPath(String folder_name, String file_name, Context context) {
		String retval = null; 
		
		if(Build.VERSION.SDK_INT >= 19)
			retval = GetPath_With_APILevel_19(folder_name, file_name, context);
		
		if(null == retval) {
			retval = GetPath_With_Vfat(folder_name, file_name, context.getPackageName());
		}
		
		if(null == retval) {
			retval = GetPath_With_HardCodePaths(folder_name, file_name, context.getPackageName());
		}
		return retval;
	}
	
	/**
	 * A null or empty path gives false without touching the disk.
	 */
	public static boolean CheckWirteable(String folder_path){
		return ((folder_path != null && folder_path.length() > 0) ? AnyFileUtils.SpaceCanWrite(folder_path) : false);
	}
	
	@TargetApi(19)
	private static String GetPath_With_APILevel_19(String folder_name, String file_name, Context context) {
		String folder_path = null;
		
		// Walks from the last entry down, so volumes listed after the primary are checked first;
		// null entries are skipped.
		File[] temp_dirs = context.getExternalFilesDirs(null);
		for(int i = temp_dirs.length -1; i >= 0; i--) {
			if(temp_dirs[i] != null) {
				File temp = null;
				
				// file_name 為 null 時檢查 folder_name 資料夾本身，否則檢查其底下的 file_name；皆回傳資料夾路徑
				if(file_name == null) {
					temp = new File(temp_dirs[i].getAbsolutePath() + 
								FileIO_Common_Variable.fileSeparator + 
								folder_name);
				} else {
					temp = new File(temp_dirs[i].getAbsolutePath() + 
							FileIO_Common_Variable.fileSeparator + 
							folder_name, file_name);
				}
				
				if(temp.exists()) {
					// With a file name, getParent yields <dir>/<folder_name>, the folder
					// containing the file, not the file itself.
					folder_path = (file_name == null ? temp.getAbsolutePath() : temp.getParent());
					return folder_path;
				}
			}
		}
		
		return folder_path;
	}
	
	/**
	 * For each writable vfat path, checks <mount>/<folder_name>, then the same under
	 * Android_Data_subPath, the package name and files; the first hit is returned.
	 */
	private static String GetPath_With_Vfat(String folder_name, String file_name, String pkg_name) {
		String folder_path = null;
		String[] cmdLineString = AnyFileUtils.GetMountablePaths();
		// Runs the mount command anew on every call.
		ArrayList<String> cmdPath = AnyFileUtils.GetVfatPaths(cmdLineString, pkg_name);
		
		for(int i = 0; i < cmdPath.size(); i++) {
			File temp = null;

			if(file_name == null) {
				temp = new File(cmdPath.get(i) + 
						FileIO_Common_Variable.fileSeparator + 
						folder_name);
			} else {
				temp = new File(cmdPath.get(i) + 
						FileIO_Common_Variable.fileSeparator + 
						folder_name, file_name);
			}
			
			if(temp.exists()) {
				folder_path = (file_name == null ? temp.getAbsolutePath() : temp.getParent());
				return folder_path;
			}
			
			if(file_name == null) {
				temp = new File(cmdPath.get(i) + 
						FileIO_Common_Variable.fileSeparator + 
						FileIO_Common_Variable.Android_Data_subPath + 
						pkg_name + FileIO_Common_Variable.fileSeparator + 
						"files" + FileIO_Common_Variable.fileSeparator + 
						folder_name);
			} else {
				temp = new File(cmdPath.get(i) + 
						FileIO_Common_Variable.fileSeparator + 
						FileIO_Common_Variable.Android_Data_subPath + 
						pkg_name + FileIO_Common_Variable.fileSeparator + 
						"files" + FileIO_Common_Variable.fileSeparator + 
						folder_name, file_name);
			}
			
			if(temp.exists()) {
				folder_path = (file_name == null ? temp.getAbsolutePath() : temp.getParent());
				return folder_path;
			}
		}
		
		return folder_path;
	}
	
	/**
	 * Same two-candidate check as the vfat search, per hard-coded root in array order, but with no
	 * writability test first.
	 */
	private static String GetPath_With_HardCodePaths(String folder_name, String file_name,  String pkg_name) {
		String folder_path = null;
		
		for(int i = 0; i < FileIO_Common_Variable.Hard_Code_Paths.length; i++) {
			File temp = null;
			if(file_name == null) {
				temp = new File(FileIO_Common_Variable.Hard_Code_Paths[i] +
						FileIO_Common_Variable.fileSeparator + 
						folder_name);
			} else {
				temp = new File(FileIO_Common_Variable.Hard_Code_Paths[i] +
						FileIO_Common_Variable.fileSeparator + 
						folder_name, file_name);
			}
			
			if(temp.exists()) {
				folder_path = (file_name == null ? temp.getAbsolutePath() : temp.getParent());
				return folder_path;
			}
			
			if(file_name == null) {
				temp = new File(FileIO_Common_Variable.Hard_Code_Paths[i] +
						FileIO_Common_Variable.fileSeparator + 
						FileIO_Common_Variable.Android_Data_subPath + 
						pkg_name + FileIO_Common_Variable.fileSeparator + 
						"files" + FileIO_Common_Variable.fileSeparator + 
						folder_name);
			} else {
				temp = new File(FileIO_Common_Variable.Hard_Code_Paths[i] +
						FileIO_Common_Variable.fileSeparator + 
						FileIO_Common_Variable.Android_Data_subPath + 
						pkg_name + FileIO_Common_Variable.fileSeparator + 
						"files" + FileIO_Common_Variable.fileSeparator +  
						folder_name, file_name);
			}
			
			if(temp.exists()) {
				folder_path = (file_name == null ? temp.getAbsolutePath() : temp.getParent());
				return folder_path;
			}
		}
		
		return folder_path;
	}
}
