/*
 * Stores points of interest and their photo records in SQLite. Each insert, update and delete
 * method opens the writable database, runs one statement in a transaction, closes the database and
 * returns the new row id or affected row count, while the query methods return open cursors for
 * the caller to read and close. Photo rows refer to a POI only by PHOTO_LID and PHOTO_PID values,
 * with no foreign key, so deleting a POI leaves its photos. Two static methods convert objects to
 * and from Java serialization bytes.
 */
package tw.com.velrenia.ipoi;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;

public class ipoiDatabaseHelper extends SQLiteOpenHelper {
	
	/**
	 * LID is the AUTOINCREMENT primary key, so SQLite hands out rising ids from 1 and never reuses
	 * a deleted one; PID has no unique constraint, so the by-PID methods act on every row sharing
	 * that PID.
	 */
	private static final String _Create_IPOI_Table_ = 
			"CREATE TABLE "	+ ipoiDBInfo._IPOI_TABLE_+ "("
			+ ipoiDBInfo._IPOI_LID_	+ " INTEGER PRIMARY KEY AUTOINCREMENT ,"
			+ ipoiDBInfo._IPOI_PID_	+ " INTEGER ,"
			+ ipoiDBInfo._IPOI_NAME_ + " TEXT ,"
			+ ipoiDBInfo._IPOI_CATEGORY_ + " INTEGER ,"
			+ ipoiDBInfo._IPOI_X_ + " TEXT ,"
			+ ipoiDBInfo._IPOI_Y_ + " TEXT ,"
			+ ipoiDBInfo._IPOI_USECOUNT_ + " INTEGER ,"
			+ ipoiDBInfo._IPOI_DATA_ + " TEXT ,"
			+ ipoiDBInfo._IPOI_CHANGE_	+ " INTEGER"
			+ ")";

	private static final String _Create_PHOTO_Table_ = "CREATE TABLE "+ipoiDBInfo._PHOTO_TABLE_
			+"("
			+ ipoiDBInfo._PHOTO_PK_
			+ " INTEGER PRIMARY KEY AUTOINCREMENT ,"
			+ ipoiDBInfo._PHOTO_LID_
			+ " INTEGER ,"
			+ ipoiDBInfo._PHOTO_PID_
			+ " INTEGER ,"
			+ ipoiDBInfo._PHOTO_PATH_
			+ " TEXT "
			+ ")";	
	
	public ipoiDatabaseHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {

		super(context, name, factory, version);
	}

	/**
	 * Runs only when the database file does not exist yet, on its first open, so both tables are
	 * created together.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		
		db.execSQL(_Create_IPOI_Table_);
		db.execSQL(_Create_PHOTO_Table_);

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	/**
	 * Returns the new PHOTO_PK; SQLiteDatabase.insert itself returns -1 on failure, while an
	 * exception leaves 0 and rolls back, so both 0 and -1 mean no row was stored.
	 */
	public long InsertUpPhotoList(ContentValues initialValues){
	
		long res = 0;		
		SQLiteDatabase db = this.getWritableDatabase();
		// endTransaction commits only if setTransactionSuccessful was reached, so a throw from the
		// statement undoes it.
		db.beginTransaction();

		try {
			
			res = db.insert(ipoiDBInfo._PHOTO_TABLE_, null, initialValues);
			db.setTransactionSuccessful();			
			
		}catch (Exception e) {
			
			e.printStackTrace();
			
		} finally {
			
			db.endTransaction();
			
		}
		db.close();
		return res;
		
	}
	
	/**
	 * Updates every photo row whose PHOTO_LID equals the argument and returns how many changed, 0
	 * when none match or the update throws; the text argument still matches the INTEGER column
	 * through SQLite's type affinity.
	 */
	public int UpdateUpPhotoListByLID(String _LID_, ContentValues initialValues){
		
		int res = 0;		
		SQLiteDatabase db = this.getWritableDatabase();
		db.beginTransaction();

		try {
			
			String strCondition = ipoiDBInfo._PHOTO_LID_ + " = ?";
			res = db.update(ipoiDBInfo._PHOTO_TABLE_,initialValues,strCondition,new String[] { _LID_ });
			db.setTransactionSuccessful();			
			
		}catch (Exception e) {
			
			e.printStackTrace();
			
		} finally {
			
			db.endTransaction();
			
		}
		db.close();
		return res;
		
	}
	
	/**
	 * Removes every photo row with exactly this path and returns the count, 0 if none match or on
	 * an exception.
	 */
	public int DeleteUpPhotoListByFilePath(String strFilePath){
		
		int res = 0;		
		SQLiteDatabase db = this.getWritableDatabase();
		db.beginTransaction();

		try {
			
			String strCondition = ipoiDBInfo._PHOTO_PATH_ + " = ?";
			res = db.delete(ipoiDBInfo._PHOTO_TABLE_,strCondition,new String[] { strFilePath });
			db.setTransactionSuccessful();			
			
		}catch (Exception e) {
			
			e.printStackTrace();
			
		} finally {
			
			db.endTransaction();
			
		}
		db.close();
		return res;
		
	}
	
	public long InsertProfilePoiGpsDataData(ContentValues initialValues){
		
		long res = 0;		
		SQLiteDatabase db = this.getWritableDatabase();
		db.beginTransaction();

		try {
			
			res = db.insert(ipoiDBInfo._IPOI_TABLE_, null, initialValues);
			db.setTransactionSuccessful();			
			
		}catch (Exception e) {
			
			e.printStackTrace();
			
		} finally {
			
			db.endTransaction();
			
		}
		db.close();
		return res;
		
	}
	
	/**
	 * 修改 POI 資料，以 pid mapping
	 */
	public int UpdateProfilePoiGpsDataDataByPID(String _ID_, ContentValues initialValues){

		// Stays 0 when no row has this PID or the update throws; otherwise it counts every row
		// sharing the PID.
		int res = 0;
		
		SQLiteDatabase sd = this.getWritableDatabase();
		
		sd.beginTransaction();
		
		try {
			
			String strCondition = ipoiDBInfo._IPOI_PID_ + " = ?";
			
			res = sd.update(ipoiDBInfo._IPOI_TABLE_, initialValues, strCondition, new String[] { _ID_ });
			
			sd.setTransactionSuccessful();
			
		} catch (Exception e) {
			
			e.printStackTrace();
			
		} finally {
			
			sd.endTransaction();
		}

		sd.close();
		
		return res;
		
	}
	
	/**
	 * LID is the primary key, so this changes at most one row and returns 0 or 1.
	 */
	public int UpdateProfilePoiGpsDataDataByLID(String _ID_, ContentValues initialValues){

		int res = 0;
		
		SQLiteDatabase sd = this.getWritableDatabase();
		
		sd.beginTransaction();
		
		try {
			
			String strCondition = ipoiDBInfo._IPOI_LID_ + " = ?";
						
			res = sd.update(ipoiDBInfo._IPOI_TABLE_, initialValues, strCondition, new String[] { _ID_ });
			
			sd.setTransactionSuccessful();
			
		} catch (Exception e) {
			
			e.printStackTrace();
			
		} finally {
			
			sd.endTransaction();
		}

		sd.close();
		
		return res;
		
	}
	
	/**
	 * The arguments go straight to SQLiteDatabase.query over all columns; a null selection returns
	 * every row, and each ? in selection takes the next selectionArgs entry.
	 */
	public Cursor getAllPoiData(String selection, String[] selectionArgs,
			String groupBy, String having, String orderBy) {

		SQLiteDatabase sd = this.getWritableDatabase();

		Cursor cursor = sd.query(ipoiDBInfo._IPOI_TABLE_, null, selection,
				selectionArgs, groupBy, having, orderBy);

		return cursor;
	}
	
	public Cursor getAllPhotoData(String selection, String[] selectionArgs,
			String groupBy, String having, String orderBy) {

		SQLiteDatabase sd = this.getWritableDatabase();

		Cursor cursor = sd.query(ipoiDBInfo._PHOTO_TABLE_, null, selection,
				selectionArgs, groupBy, having, orderBy);

		return cursor;
	}
	
	/**
	 * Returns a cursor of only the LID and PID columns rather than a number; the count is the
	 * cursor's row count.
	 */
	public Cursor getPoiCount(String selection, String[] selectionArgs,
			String groupBy, String having, String orderBy) {

		SQLiteDatabase sd = this.getWritableDatabase();

		Cursor cursor = sd.query(ipoiDBInfo._IPOI_TABLE_, new String[] { ipoiDBInfo._IPOI_LID_, ipoiDBInfo._IPOI_PID_}, selection,
				selectionArgs, groupBy, having, orderBy);

		return cursor;
	}

	/**
	 * The argument is used as the whole WHERE clause, not as a value, so it must read like
	 * "IPOI_PID = 42"; passing only "42" gives WHERE 42, which is true for every row.
	 */
	public Cursor getLIDByPID(String _PID_) {

		SQLiteDatabase sd = this.getWritableDatabase();

		Cursor cursor = sd.query(ipoiDBInfo._IPOI_TABLE_,
				new String[] { ipoiDBInfo._IPOI_LID_, ipoiDBInfo._IPOI_PID_ },
				_PID_, null, null, null, null);

		return cursor;
	}	
	
	/**
	 * Likewise the argument is the full WHERE clause, e.g. "IPOI_LID = 7".
	 */
	public Cursor getDataByLID(String _LID_) {

		SQLiteDatabase sd = this.getWritableDatabase();

		Cursor cursor = sd.query(ipoiDBInfo._IPOI_TABLE_, null,
				_LID_, null, null, null, null);

		return cursor;
	}	
		
	/**
	 * Selects rows where IPOI_CHANGE <> 0 and IPOI_CATEGORY <> 12; a row with change 3 and
	 * category 2 qualifies, while one with category 12 or a NULL in either column does not.
	 */
	public Cursor getPoiStatusChangeData(){
		
		SQLiteDatabase sd = this.getWritableDatabase();
	
		Cursor cursor = sd.query(ipoiDBInfo._IPOI_TABLE_, null , 
								ipoiDBInfo._IPOI_CHANGE_ + " <> "+ipoiDBInfo._CMD_NONE_ +" AND "+ipoiDBInfo._IPOI_CATEGORY_ +" <> "+ipoiDBInfo._CATEGORY_ID_FIND_RESULT_, 
								null, null, null, null);
		
		return cursor;
	}
	
	/**
	 * An exception is swallowed without a log, the delete rolls back and 0 is returned; matching
	 * photo rows are not touched.
	 */
	public int DeletePoiByPID(String _PID_){
		
		SQLiteDatabase db = this.getWritableDatabase();
		int res = 0;
		
		db.beginTransaction();
		try {
			
			String strCondition = ipoiDBInfo._IPOI_PID_ + " = ?"; 
			
			res = db.delete(ipoiDBInfo._IPOI_TABLE_, strCondition, new String[] { _PID_ });
			db.setTransactionSuccessful();
			
		} catch (Exception e) {
					
		} finally {
			db.endTransaction();
		}

		db.close();
				
		return res;
		
	}
	
	public int DeletePoiByLID(String _LID_){
		
		SQLiteDatabase db = this.getWritableDatabase();
		int res = 0;
		
		db.beginTransaction();
		try {
			
			String strCondition = ipoiDBInfo._IPOI_LID_ + " = ?"; 
			
			res = db.delete(ipoiDBInfo._IPOI_TABLE_, strCondition, new String[] { _LID_ });
			db.setTransactionSuccessful();
			
		} catch (Exception e) {
					
		} finally {
			db.endTransaction();
		}

		db.close();
				
		return res;
		
	}
	
	/**
	 * Empties the POI table but keeps it: every AUTOINCREMENT id is at least 1, so LID >= 0
	 * matches all such rows, and later inserts continue from the highest id ever used. This runs
	 * outside a transaction.
	 */
	public void DropProfilePoiGpsDataDataTable() {

		SQLiteDatabase sd = this.getWritableDatabase();

		sd.delete(ipoiDBInfo._IPOI_TABLE_, ipoiDBInfo._IPOI_LID_
				+ " >= 0 ", null);

		sd.close();

	}
	
	/**
	 * A null WHERE clause deletes every photo row.
	 */
	public void DropUpPhotoTable() {

		SQLiteDatabase sd = this.getWritableDatabase();

		sd.delete(ipoiDBInfo._PHOTO_TABLE_, null, null);

		sd.close();

	}	
	
	/**
	 * Returns the object's Java serialization bytes, or null if writing fails, for example when
	 * the object or one of its fields is not Serializable.
	 */
	public static byte[] serializeObject(Object o)
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = null;
		try{
		  ObjectOutput out = new ObjectOutputStream(bos);
		  out.writeObject(o);
		  // Closing before toByteArray flushes the stream's buffered data, which would otherwise
		  // be missing from the result.
		  out.close();

		  buf = bos.toByteArray();
		 
		}catch(IOException ioe){
			
		  ioe.printStackTrace();
		  Log.e("serializeObject","error", ioe);
		}
	
		return buf;   
	}
	
	/**
	 * Rebuilds an object from bytes made by serializeObject, returning null when its class is not
	 * present or the bytes cannot be read; the caller casts the result.
	 */
	public static Object deserializeObject(byte[] b) {
		try {
		   ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(b));
		   Object object = in.readObject(); 
		   in.close();
		
		   return object;
		} catch(ClassNotFoundException cnfe) {
			 cnfe.printStackTrace();
			 Log.e("deserializeObject", "class not found error", cnfe);
		
			 return null;
		} catch(IOException ioe) {
			
			ioe.printStackTrace();
			Log.e("deserializeObject", "io error", ioe);
		
			return null;
		}
	}
	
}
