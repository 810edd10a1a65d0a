/*
 * Static file helpers for recursive delete and copy, lookup of an existing save folder, free and
 * total space via StatFs, and discovery of writable vfat mount points. GetMountablePaths runs the
 * mount command and returns its raw lines, which GetVfatPaths filters. GetVfatPaths keeps only
 * those paths that pass SpaceCanWrite's probe-file test. copyDir reuses one static byte buffer,
 * allocated on first use and shared by every copy.
 */
package tw.com.velrenia.io;

import android.content.Context;
import android.os.StatFs;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import tw.com.velrenia.util.HelperUtil;

public class AnyFileUtils {
	public static final String MelriDorPhoto_FOLDER = "MelriDorPhoto";
	public static final String Tmp_FOLDER = "tmp";
	
	private static final int _INTERNAL_BUFFER_SIZE = 1024;
	
	private static byte[] _internalBuffer = null;
	
	/**
	 * Depth-first: children are removed before their directory, because File.delete fails on a
	 * non-empty directory; the result reports only the top-level delete.
	 */
	public static boolean delete(File file) {
		if(file.isDirectory()) {
			File[] files = file.listFiles();
			for(File childFile: files)
				delete(childFile);
		}
		return file.delete();
	}
	
	private static void allocInteralBuffer() {
		_internalBuffer = new byte[_INTERNAL_BUFFER_SIZE];
	}
	
	/**
	 * Directories are recreated one level at a time (the outer recursion already made the parent)
	 * and walked by child name; files are streamed in 1024-byte chunks through the shared buffer.
	 */
	public static void copyDir(final File src, final File des) throws IOException {
		if(_internalBuffer == null) {
			allocInteralBuffer();
		}
		
		if(src.isDirectory()) {
			if(!des.exists()) {
				des.mkdir();
			}
			for(String f: src.list()) {
				copyDir(new File(src, f), new File(des, f));
			}
		} else {
			InputStream fis = new FileInputStream(src);
			OutputStream fos = new FileOutputStream(des);
			int len;
			while((len = fis.read(_internalBuffer)) > 0) {
				fos.write(_internalBuffer, 0, len);
			}
			fis.close();
			fos.close();
			
		}
	}
	
	/**
	 * Tries <folder found by GetFolder>/<guid> first, then
	 * <sysGoLiifePhotoPath>/<folderName>/<guid>, and returns the first that exists, else null.
	 */
	public static String getSaveFolder(String address_imgGuid, String folderName, String sysGoLiifePhotoPath, Context cxt) {
		if(GetFolder.getFullPath(folderName, address_imgGuid, cxt) != null) {
			File file = new File(GetFolder.getFullPath(folderName, address_imgGuid, cxt) + FileIO_Common_Variable.fileSeparator + address_imgGuid);
			if(file.exists()) return file.getPath();
		}
		
		File file = new File(sysGoLiifePhotoPath + FileIO_Common_Variable.fileSeparator + folderName + FileIO_Common_Variable.fileSeparator + address_imgGuid);
		if(file.exists()) return file.getPath();
		
		return null;
	}   
    
    public static long getAvaiableSizeInBytes(File f) {
		long retval = 0;
		
        if(f.exists()) {
            StatFs sfs = new StatFs(f.getPath());
            long bsize = sfs.getBlockSize();
            long bcount = sfs.getAvailableBlocks();
            // Computed in long, e.g. 4096-byte blocks times 1,000,000 available gives
            // 4,096,000,000, beyond int range.
            retval = bsize * bcount;
            HelperUtil.LogD("AnyFileUtils::getAvaiableSizeInBytes", f.getAbsolutePath() + " = " + retval);
        }
		
		return retval;
    }
   
    /**
     * Returns 0 for a path that does not exist, same as the File overload.
     */
    public static long getAvaiableSizeInBytes(String path) {
		long retval = 0;
		File f = new File(path);
		if(f.exists()) {
			retval = getAvaiableSizeInBytes(f);
        	HelperUtil.LogD("AnyFileUtils::getAvaiableSizeInBytes", f.getAbsolutePath() + " = " + retval);
		}
		return retval;
    }

    public static long getTotalSizeInBytes(File f) {
		long retval = 0;
		
        if(f.exists()) {
            StatFs sfs = new StatFs(f.getPath());
            long bsize = sfs.getBlockSize();
            // getBlockCount counts all blocks, not only the free ones, so this is the volume's
            // capacity.
            long bcount = sfs.getBlockCount();
            retval = bsize * bcount;
            HelperUtil.LogD("AnyFileUtils::getTotalSizeInBytes", f.getAbsolutePath() + " = " + retval);
        }
		
		return retval;
    }

    public static long getTotalSizeInBytes(String path) {
		long retval = 0;
		File f = new File(path);
		if(f.exists()) {
			retval = getTotalSizeInBytes(f);
        	HelperUtil.LogD("AnyFileUtils::getTotalSizeInBytes", f.getAbsolutePath() + " = " + retval);
		}
		
		return retval;
    }
    
	public static String[] GetMountablePaths() {
		Process process = null;
		String[] cmdLine = null;
		
		try {
			process = new ProcessBuilder().command("mount").redirectErrorStream(true).start();
			// Waits for the process to exit before reading its output, with stderr merged in; any
			// exception leaves the result null.
			process.waitFor();
			
			InputStream is = process.getInputStream();
			byte[] buffer = new byte[1024];
			String output = "";
			int len;
			
			while((len = is.read(buffer)) != -1)
			{
				output += new String(buffer, 0, len);
			}
			is.close();
			
			cmdLine = output.split("\n");
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return cmdLine;
	}
	
	public static ArrayList<String> GetVfatPaths(String [] cmdLine, String pkg_name) {
		ArrayList<String> path = new ArrayList<String>();
		
		if(cmdLine == null || cmdLine.length == 0)
			return path;
		
		for(int i = 0; i < cmdLine.length; i++) {
			// Any line containing vfat counts; its second single-whitespace-separated token is
			// taken as the mount point, so "dev /mnt/x vfat rw" yields
			// /mnt/x/Android/data/<pkg_name>/.
			if(-1 != cmdLine[i].indexOf("vfat")) {
				
				String p = cmdLine[i].split("\\s")[1];
				p += FileIO_Common_Variable.fileSeparator + "Android" 
						+ FileIO_Common_Variable.fileSeparator + "data" 
						+ FileIO_Common_Variable.fileSeparator + pkg_name
						+ FileIO_Common_Variable.fileSeparator;
				
				// SpaceCanWrite creates the package folder as a side effect, and only paths where
				// the probe write succeeds are kept.
				if(SpaceCanWrite(p)) {
					path.add(p); 
				}
			}
		}

		return path;
	}
	
	/**
	 * Creates missing directories, writes a probe file named writetest, and deletes it in finally
	 * whatever happened; true only if writing and closing succeeded.
	 */
	public static Boolean SpaceCanWrite(String path) {
		Boolean retval = false;
		
		File f = new File(path);
		if(!f.exists()) {
			f.mkdirs();
		}
		
		try {	
			f = new File(path, "writetest");
			BufferedWriter out = new BufferedWriter(new FileWriter(f));
			out.write("Yes, I can write");
			out.close();
		    retval = true;
		} catch (IOException e) {
		    retval = false;
		} finally {
			f = new File(path, "writetest");
			if(f.exists())
				f.delete();
		}
		
		return retval;
	}
}
