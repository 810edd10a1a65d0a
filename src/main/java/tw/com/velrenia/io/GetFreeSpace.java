/*
 * Picks a writable directory with more than enough_spacesize free bytes. It tries the app's
 * external files dirs on API 19 and up, then vfat mounts, then hard-coded roots, and stops at the
 * first match or returns null. Each candidate passes SpaceCanWrite, which may create directories,
 * before its free space is read.
 */
package tw.com.velrenia.io;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

import java.io.File;
import java.util.ArrayList;

public class GetFreeSpace {
	public static String getPath_with_EnoughSpace(long enough_spacesize, Context context){
		String retval = null; 
		
		if(Build.VERSION.SDK_INT >= 19)
			retval = GetPath_With_APILevel_19(enough_spacesize, context);
		
		if(null == retval) {
			retval = GetPath_With_Vfat(context.getPackageName(), enough_spacesize);
		}
		
		if(null == retval) {
			retval = GetPath_With_HardCodePaths(context.getPackageName(), enough_spacesize);
		}
		return retval;
		
	}
	
	@TargetApi(19)
	private static String GetPath_With_APILevel_19(long enough_spacesize, Context context) {
		String folder_path = null;
		
		File[] temp_dirs = context.getExternalFilesDirs(null);
		for(int i = temp_dirs.length -1; i >= 0; i--) {
			if(temp_dirs[i] != null) {	
				if(AnyFileUtils.SpaceCanWrite(temp_dirs[i].getAbsolutePath())){
					// Strictly greater: a volume with exactly the requested bytes free is passed
					// over.
					if(AnyFileUtils.getAvaiableSizeInBytes(temp_dirs[i].getAbsolutePath()) > enough_spacesize){
						return temp_dirs[i].getAbsolutePath();
					}
				}
			}
		}
		
		return folder_path;
	}
	
	private static String GetPath_With_Vfat(String pkg_name,long enough_spacesize) {
		String folder_path = null;
		String[] cmdLineString = AnyFileUtils.GetMountablePaths();
		ArrayList<String> cmdPath = AnyFileUtils.GetVfatPaths(cmdLineString, pkg_name);
		
		for(int i = 0; i < cmdPath.size(); i++) {
			// GetVfatPaths entries already end in Android/data/<pkg_name>/, so they contain the
			// package name and are used unchanged.
			if(cmdPath.get(i).contains(pkg_name)){
				folder_path = cmdPath.get(i);
			}else{
				folder_path = cmdPath.get(i) + 
							FileIO_Common_Variable.fileSeparator + 
							FileIO_Common_Variable.Android_Data_subPath +
							pkg_name + FileIO_Common_Variable.fileSeparator + 
							"files";
			}
			
			if(AnyFileUtils.SpaceCanWrite(folder_path)){
				if(AnyFileUtils.getAvaiableSizeInBytes(folder_path) > enough_spacesize){
					return folder_path;
				}
			}
		}
		folder_path = null;
		return folder_path;
	}
	
	private static String GetPath_With_HardCodePaths(String pkg_name, long enough_spacesize) {
		String folder_path = null;
		
		for(int i = 0; i < FileIO_Common_Variable.Hard_Code_Paths.length; i++) {
			File temp = null;
			temp = new File(FileIO_Common_Variable.Hard_Code_Paths[i]);
			// Roots that do not exist are skipped; for existing ones the app's files folder under
			// Android_Data_subPath is tested.
			if(temp.exists()){
				folder_path = FileIO_Common_Variable.Hard_Code_Paths[i] + 
						FileIO_Common_Variable.fileSeparator + 
						FileIO_Common_Variable.Android_Data_subPath +
						pkg_name + FileIO_Common_Variable.fileSeparator + 
						"files";
				
				if(AnyFileUtils.SpaceCanWrite(folder_path)){
					if(AnyFileUtils.getAvaiableSizeInBytes(folder_path) > enough_spacesize){
						return folder_path;
					}
				}
				
			}else
				continue;
		}
		
		return null;
	}
	
}
