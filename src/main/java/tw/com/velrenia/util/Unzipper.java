/*
 * Extracts a zip archive into a destination folder and tells Observers each time the running count
 * of written bytes passes another multiple of a set step. Callers construct the object, may call
 * setSizeEveryNotify, then call unzip. unzip treats the first entry as the main folder and returns
 * its name. The byte count behind getCurrentSize grows across the whole extraction and is never
 * reset. Observers are called on the thread running unzip, with a null argument.
 */
package tw.com.velrenia.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Observable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * 用來解開zip檔，用觀察者模式知道是否有進度更新的狀態
 */
public class Unzipper extends Observable {
    private String _zipFile;
    private String _destPath;
    private long _extractedSize;
    private long _sizeEveryNotify;
    private static final int _BUFFER_SIZE = 1024;

    /**
     * 解壓縮的類別
     * @param zipFile zip的檔案路徑
     * @param destPath 解壓至的資料夾
     */
    public Unzipper(String zipFile, String destPath) {
        _zipFile = zipFile;
        _destPath = destPath;
        // With Long.MAX_VALUE as the step, no notification fires unless setSizeEveryNotify is
        // called.
        _sizeEveryNotify = Long.MAX_VALUE;
    }

    /**
     * 設定每次觀察者通知的檔案大小
     * @param sizeEveryNotify 每次會通知的檔案大小
	 */
    public void setSizeEveryNotify(long sizeEveryNotify) {
    	// One read returns at most _BUFFER_SIZE bytes, and each read moves nextNotify forward by
    	// only one step. A smaller step could therefore fall behind the real count.
    	if (sizeEveryNotify < _BUFFER_SIZE) {
    		throw new IllegalArgumentException("sizeEveryNotify must be greater than or equal to " + 
    				                           _BUFFER_SIZE);
     	}
    	_sizeEveryNotify = sizeEveryNotify;
    }

    /**  
     * @return 取得目前已解壓縮的檔案大小
     */
    public long getCurrentSize() {
    	return _extractedSize;
    }

    /**
     * 
     * @return 取得目前Zip裡面的檔案數量
     * @throws IOException 
     */
    public int getNumEntries() throws IOException {
    	// ZipFile.size() counts every entry, directories included.
    	ZipFile zipFile = new ZipFile(_zipFile);
    	int entries = zipFile.size();
    	return entries;
    }

    /**
     * 解壓縮
     * @return 回傳主資料夾名稱
     * @throws IOException
     */
    public String unzip() throws IOException {
		// 確認_destPath存在 => 若不存在=>創建目錄
		makeDirIfNotExists("");
		ZipInputStream zis = new ZipInputStream(new BufferedInputStream(
				new FileInputStream(_zipFile)));
		// 讀取用的緩衝區
		byte[] buffer = new byte[_BUFFER_SIZE];
		// With a step of 4096, notifications fire once the total reaches 4096, then 8192, and so
		// on.
		long nextNotify = _sizeEveryNotify;
		// Assume the first Entry is the main data folder
		ZipEntry ze = zis.getNextEntry();
		assert(ze != null);
		assert(ze.isDirectory());		
		// The asserts are checked only with -ea. Without them, an empty archive throws
		// NullPointerException here, and a first entry that is a file is still used as the folder
		// name.
		String mainDataFolderName = ze.getName();
		makeDirIfNotExists(mainDataFolderName); // 確認mainDataFolder存在
		while ((ze = zis.getNextEntry()) != null) {
			if (ze.isDirectory()) {
				// Assume directories are stored parents first then children.
				makeDirIfNotExists(ze.getName()); // 確認mainDataFolder裡面的folder存在
				continue;
			}
			// The canonical path must lie under the destination plus a separator. An entry such as
			// "../x" closes the stream and aborts extraction, and files already written stay on
			// disk.
			File outFile = new File(_destPath + File.separator + ze.getName());
			// 不允許解壓到目標資料夾之外
			if (!outFile.getCanonicalPath().startsWith(
					new File(_destPath).getCanonicalPath() + File.separator)) {
				zis.close();
				throw new IOException("Entry is outside of the target dir: " + ze.getName());
			}
			BufferedOutputStream fout = new BufferedOutputStream(
							new FileOutputStream(outFile));
			for (int c = zis.read(buffer); c != -1; c = zis.read(buffer)) {
				fout.write(buffer, 0, c);
				_extractedSize += c;
				// Example: with a step of 4096 and a total going from 3900 to 4924, one
				// notification fires and nextNotify becomes 8192.
				if (_extractedSize >= nextNotify) {
					stateChanged();
					nextNotify += _sizeEveryNotify;
				}
			}
			zis.closeEntry();
			fout.close();
		}
		zis.close();
		return mainDataFolderName;
	}

    /**
     * 如果目錄不存在，就創建目錄 
     * @param dirName 目錄名稱
     * @throws IOException
     */
    private void makeDirIfNotExists(String dirName) throws IOException {
        // An empty dirName checks the destination folder itself. An existing folder passes, and a
        // failed mkdirs throws IOException.
        File destDir = new File(_destPath + File.separator + dirName);
        if (!destDir.isDirectory() && !destDir.mkdirs()) {
        	throw new IOException("Cannot mkdirs - path = " + destDir.getAbsolutePath()); 
        }
    }
	/**
	 * 產生一個通知就叫用
	 */
	private void stateChanged() {
		// notifyObservers does nothing unless setChanged was called first.
		setChanged();
		notifyObservers();
	}
    
    public static final String ZIP_FILE_SUFFIX = "zip";
}
