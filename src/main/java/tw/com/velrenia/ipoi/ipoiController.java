/*
 * Reads and writes locally stored POI rows and photo-list rows through a content provider, using
 * one fixed authority with one path per operation and passing local or global ids as the selection
 * string. Add and update methods first replace nulls in the POI object with defaults. They then
 * write the flat columns (global id, name, category, X, Y, change status) alongside the whole
 * object serialized into IPOI_DATA. Read methods rebuild LocalProfilePoiGpsDataData from those
 * columns, and only QueryPoiData also deserializes the blob. The change status runs through all of
 * it: UpdatePOIByLocalProfilePoiGpsDataData keeps status 1 rows at 1, and the list readers can
 * drop status 2 rows.
 */
package tw.com.velrenia.ipoi;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;

import tw.com.velrenia.io.AnyFileUtils;
import tw.com.velrenia.io.FileIO_Common_Variable;
import tw.com.velrenia.io.GetFreeSpace;

public class ipoiController {
	
	/**
	 * The context argument is not stored; every operation is static and takes its own Context.
	 */
	public ipoiController(Context ctx) {
		
	}

    /**
     * 新增POI
     * @param o_AddPoiData 要增加的POI物件資料<br>以下值不可為NULL:<br>[ProfilePoiGpsDataData].category.id<br>[ProfilePoiGpsDataData].gpsDataData.x<br>[ProfilePoiGpsDataData].gpsDataData.y<br>其他為NULL時則改填入長度0的字串值"".
     * @param Change 變更狀態。0=無變動、1=新增、2=刪除、3=修改
     * @param CategoryId 若有值，則以此ID代替[ProfilePoiGpsDataData].CategoryID
     * @return 新增POI後行號
     * @param ctx Context
     */
    public static long AddPOI(ProfilePoiGpsDataData o_AddPoiData, int Change, Integer CategoryId, Context ctx) {
       // Delegates with a null fallback name, so a null or empty name becomes "Unnamed"; the
       // returned Long is unboxed on return.
       java.lang.Long Check=AddPOI(o_AddPoiData,Change,CategoryId,ctx,null);
       return Check;
    }
    /**
     * 新增POI
     * @param o_AddPoiData 要增加的POI物件資料<br>以下值不可為NULL:<br>[ProfilePoiGpsDataData].category.id<br>[ProfilePoiGpsDataData].gpsDataData.x<br>[ProfilePoiGpsDataData].gpsDataData.y<br>其他為NULL時則改填入長度0的字串值"".
     * @param Change 變更狀態。0=無變動、1=新增、2=刪除、3=修改
     * @param CategoryId 若有值，則以此ID代替[ProfilePoiGpsDataData].CategoryID
     * @param error_for_null_poiname 若o_AddPoiData.name(poi name)為NULL或空字串時，則以此取代
     * @param ctx Context
     * @return 新增POI後行號
     * 
     */
	public static long AddPOI(ProfilePoiGpsDataData o_AddPoiData, int Change, Integer CategoryId, Context ctx, String error_for_null_poiname) {
		
		// The passed object is changed in place before it is serialized, so the defaults filled in
		// below are stored in IPOI_DATA and stay visible to the caller afterwards.
		if (o_AddPoiData.category.id == null) {
			o_AddPoiData.category.id = 0; // 為NULL則改0
		}
		// A non-null CategoryId always wins over the object's own id: with category.id null and
		// CategoryId 5, the id first becomes 0, then 5.
		if (CategoryId != null) {
			o_AddPoiData.category.id = CategoryId; // 放入另給Category ID。
		}
		// equalsIgnoreCase against an empty string matches only the empty string, so a
		// whitespace-only name such as " " is kept as given.
		if (o_AddPoiData.name == null || o_AddPoiData.name.equalsIgnoreCase("")) {
			o_AddPoiData.name = (error_for_null_poiname==null)?"Unnamed":error_for_null_poiname; // 名稱為空則改用替代名稱
		}
		if (o_AddPoiData.tel == null) {
			o_AddPoiData.tel = ""; // 電話為NULL則改長度0的字串值
		}
		if (o_AddPoiData.address == null) {
			o_AddPoiData.address = ""; // 地址為NULL則改長度0的字串值
		}
		if (o_AddPoiData.createTime == null) {
			o_AddPoiData.createTime = "";
		}
		if (o_AddPoiData.description == null) {
			o_AddPoiData.description = "";
		}
		if (o_AddPoiData.visibility == null) {
			o_AddPoiData.visibility = 0;
		}
		
		// Every put comes after the defaulting above, so the flat columns and the serialized blob
		// describe the same values, for example the same fallback name.
		ContentValues values = new ContentValues();
		values.put("IPOI_PID", o_AddPoiData.id);
		values.put("IPOI_NAME", o_AddPoiData.name);
		values.put("IPOI_CATEGORY", o_AddPoiData.category.id);
		// Unlike the other fields, x and y get no default in this method, so the caller must
		// supply them.
		values.put("_IPOI_X", o_AddPoiData.gpsDataData.x); // 空白, NOT NULL
		values.put("_IPOI_Y", o_AddPoiData.gpsDataData.y); // 空白, NOT NULL
		values.put("IPOI_DATA", ipoiDatabaseHelper.serializeObject(o_AddPoiData));
		values.put("IPOI_CHANGE", Change);
		// The provider's returned Uri must read as a plain number: "42" gives 42L, while any
		// non-numeric text makes Long.valueOf throw NumberFormatException.
		Uri uri = ctx.getContentResolver().insert(Uri.parse("content://com.goyourlife.syncpoi.MelriDorPoiProvider/INSERT_A_DATA"), values);
		return Long.valueOf(uri.toString());
		
	}
	
	/**
     * 依Poi Local ID更新POI
     * @param o_UpdPoiData 要更新的POI物件資料<br>以下值不可為NULL:<br>[ProfilePoiGpsDataData].category.id<br>[ProfilePoiGpsDataData].gpsDataData.x<br>[ProfilePoiGpsDataData].gpsDataData.y<br>[ProfilePoiGpsDataData].id<br>其他為NULL時則改填入長度0的字串值"".
     * @param Change 變更狀態。0=無變動、1=新增、2=刪除、3=修改
     * @param ctx Context
     * @return 是否更新成功
     */
	public static boolean UpdatePOIByLocalProfilePoiGpsDataData(LocalProfilePoiGpsDataData o_UpdPoiData, int Change, Context ctx) {
		
		// 原狀態為新增時維持新增狀態
		if (o_UpdPoiData.ChangeStatus.intValue()==1) {Change=1;}
		
		// ChangeStatus has already been unboxed above, so it must not be null. When PoiData is
		// null, as it is for every entry built by GetAllPoiList or GetSearchRecordPoiList, the
		// stored row is reloaded by LocalID and the argument's flat fields are written onto its
		// deserialized object.
		if (o_UpdPoiData.PoiData==null) {
			
			// 只輸入列號
			LocalProfilePoiGpsDataData data = ipoiController.QueryPoiData(null, o_UpdPoiData.LocalID, ctx);
			// LocalID must name an existing row, because data is used without a null check;
			// afterwards the caller's object shares the reloaded PoiData instance that is edited
			// below.
			o_UpdPoiData.PoiData = data.PoiData;
			
			// PoiID must be non-null here. An empty PoiID keeps the id stored in the blob, "123"
			// becomes id 123, and a non-numeric value throws NumberFormatException.
			if (o_UpdPoiData.PoiID.length()>0) {
				data.PoiData.id = Integer.valueOf(o_UpdPoiData.PoiID); // 填入更新用的PID
			}
			// The flat fields override the blob's values, so a CategoryID changed by
			// ChangePoiCategoryIdToOther reaches both the IPOI_CATEGORY column and IPOI_DATA.
			data.PoiData.name = o_UpdPoiData.PoiName; // 填入名稱
			data.PoiData.category.id = o_UpdPoiData.CategoryID; // 填入更新用的CategoryID
			data.PoiData.gpsDataData.x = o_UpdPoiData.X;
	        data.PoiData.gpsDataData.y = o_UpdPoiData.Y;
	        boolean ok = ipoiController.UpdatePOIByProfilePoiGpsDataData(data.PoiData, Change, o_UpdPoiData.LocalID, ctx);
	        return ok;
			
		} else {
			// With PoiData already present, its contents are written as they are, and the
			// argument's flat name, coordinates and CategoryID are ignored.
			boolean ok = ipoiController.UpdatePOIByProfilePoiGpsDataData(o_UpdPoiData.PoiData, Change, o_UpdPoiData.LocalID, ctx);
	        return ok;
		}
		
	}

	/**
     * 依Poi Local ID或Poi ID更新POI
     * @param o_UpdPoiData 要更新的POI物件資料<br>以下值不可為NULL:<br>[ProfilePoiGpsDataData].category.id<br>[ProfilePoiGpsDataData].gpsDataData.x<br>[ProfilePoiGpsDataData].gpsDataData.y<br>[ProfilePoiGpsDataData].id<br>其他為NULL時則改填入長度0的字串值"".
     * @param Change 變更狀態。0=無變動、1=新增、2=刪除、3=修改
     * @param LuuID POI LocalID，若為NULL則依Poi ID更新
     * @param ctx Context
     * @return 是否更新成功
     */
	public static boolean UpdatePOIByProfilePoiGpsDataData(ProfilePoiGpsDataData o_UpdPoiData, int Change, String LuuID, Context ctx) {
		
		// Defaults match AddPOI except that a null name becomes an empty string rather than a
		// fallback name; category.id, x and y are not defaulted.
		if (o_UpdPoiData.name == null) {
			o_UpdPoiData.name = ""; // 名稱為NULL則改長度0的字串值
		}
		if (o_UpdPoiData.tel == null) {
			o_UpdPoiData.tel = ""; // 電話為NULL則改長度0的字串值
		}
		if (o_UpdPoiData.address == null) {
			o_UpdPoiData.address = ""; // 地址為NULL則改長度0的字串值
		}
		if (o_UpdPoiData.description == null) {
			o_UpdPoiData.description = "";
		}
		if (o_UpdPoiData.createTime == null) {
			o_UpdPoiData.createTime = "";
		}
		if (o_UpdPoiData.visibility == null) {
			o_UpdPoiData.visibility = 0;
		}

		// All values are gathered after defaulting, so the blob from serializeObject and the flat
		// columns hold the same state.
		ContentValues values = new ContentValues();
		values.put("IPOI_PID", o_UpdPoiData.id);
		values.put("IPOI_NAME", o_UpdPoiData.name);
		values.put("IPOI_CATEGORY", o_UpdPoiData.category.id);
		values.put("_IPOI_X", o_UpdPoiData.gpsDataData.x);
		values.put("_IPOI_Y", o_UpdPoiData.gpsDataData.y);
		values.put("IPOI_DATA", ipoiDatabaseHelper.serializeObject(o_UpdPoiData));
		values.put("IPOI_CHANGE", Change);
		
		// LuuID takes priority and is passed as the selection string. Only when LuuID is null is
		// the global id used, and that id must then be non-null because toString is called on it.
		if (LuuID!=null) {
			ctx.getContentResolver().update(Uri.parse("content://com.goyourlife.syncpoi.MelriDorPoiProvider/UPDATE_DATA_BYLID"), values, LuuID, null);
		} else {
			ctx.getContentResolver().update(Uri.parse("content://com.goyourlife.syncpoi.MelriDorPoiProvider/UPDATE_DATA_BYPID"), values, o_UpdPoiData.id.toString(), null);
		}
        // The row count from update is not read, so true comes back even when no row matched.
        return true;
        
	}
	
	/**
     * 更新POI狀態
     * @param Change 變更狀態。0=無變動、1=新增、2=刪除、3=修改
     * @param Luid POI Luid
     * @param Pid POI Pid
     * @param ctx Context
     * @return 是否更新成功
     */
	public static boolean UpdatePOIStatus(int Change, String Pid, String Luid, Context ctx) {

		// Only IPOI_CHANGE is written, leaving the row's name, coordinates, category and
		// serialized data untouched.
		ContentValues values = new ContentValues();
		values.put("IPOI_CHANGE", Change);
		
		// The argument order is Pid before Luid; Luid wins when both are given, and Pid is used
		// only when Luid is null.
		if (Luid!=null) {
			ctx.getContentResolver().update(Uri.parse("content://com.goyourlife.syncpoi.MelriDorPoiProvider/UPDATE_DATA_BYLID"), values, Luid, null);
		} else {
			ctx.getContentResolver().update(Uri.parse("content://com.goyourlife.syncpoi.MelriDorPoiProvider/UPDATE_DATA_BYPID"), values, Pid, null);
		}
        // The update count is not checked, so the result is true whenever no exception is thrown.
        return true;
        
	}
	
	/**
     * 依Poi local ID更新POI照片
     * @param o_UpdPoiData 要更新的POI物件資料、照片ID。<br>以下值不可為NULL:<br>[ProfilePoiGpsDataData].id
     * @param LuuID POI LocalID
     * @param ctx Context
     * @return 是否更新成功
     */
	public static boolean UpdatePhotoList(ProfilePoiGpsDataData o_UpdPoiData, String LuuID, Context ctx) {
		// Only the POI's global id is read from the object and written to PHOTO_PID of the photo
		// rows selected by LuuID; the object's other fields are not used.
		ContentValues values = new ContentValues();
		values.put("PHOTO_PID", o_UpdPoiData.id);
		ctx.getContentResolver().update(Uri.parse("content://com.goyourlife.syncpoi.MelriDorPoiProvider/PHOTO_UPDATE_BY_LID"), values, LuuID, null);
        return true;
	}
	
	/**
     * 依照片檔名刪除照片列表資料
     * @param Filename 欲刪除之照片檔名。
     * @param ctx Context
     * @return 是否更新成功
     */
	public static boolean DeletePhotoListByFileName(String Filename, Context ctx) {
        // The file name is passed as the selection string, and the number of deleted rows is not
        // read.
        ctx.getContentResolver().delete(Uri.parse("content://com.goyourlife.syncpoi.MelriDorPoiProvider/PHOTO_DELETE_BY_NAME"), Filename, null);
        return true; // 沒出Exception即OK
	}
	
	/**
     * 依Poi global ID刪除POI
     * @param Pid POI ID
     * @param ctx Context
     * @return POI是否存在並刪除成功
     */
	public static boolean DeletePoiByPID(String Pid, String context_filedir, Context ctx) {
        // Resolves the global id to the local id first, because the photo directories are named
        // after the local id.
        String[] projection = null;
        Uri uri = Uri.parse("content://com.goyourlife.syncpoi.MelriDorPoiProvider/QUERY_LID_BY_PID");
		Cursor cursor = ctx.getContentResolver().query(uri, projection, Pid, null, null);
		
        // Exactly one match is required: zero rows, or several rows sharing one Pid, return false
        // and delete nothing.
        if (cursor.getCount() == 1) {
			cursor.moveToFirst();
			// The local id is read as an int and turned into text, so 17 becomes "17", the last
			// part of both photo directory paths.
			String forlid = String.valueOf(cursor.getInt(cursor.getColumnIndex("IPOI_LID")));
			cursor.close();
			// Two candidate photo directories are passed to AnyFileUtils.delete: one under the
			// path GetFreeSpace returns for 1L, and one under context_filedir. The database row is
			// deleted by Pid only after both.
			String freesdcard_path = GetFreeSpace.getPath_with_EnoughSpace(1L, ctx) + 
	  		    	FileIO_Common_Variable.fileSeparator + "MelriDorPhoto" + FileIO_Common_Variable.fileSeparator + forlid;
			String internalmem_path = context_filedir + FileIO_Common_Variable.fileSeparator + "MelriDorPhoto" + FileIO_Common_Variable.fileSeparator + forlid;
			File delfile1 = new File(freesdcard_path);
			File delfile2 = new File(internalmem_path);
			AnyFileUtils.delete(delfile1);
	        AnyFileUtils.delete(delfile2);
	        ctx.getContentResolver().delete(Uri.parse("content://com.goyourlife.syncpoi.MelriDorPoiProvider/DELETE_A_DATA_BYPID"), Pid, null); // 從資料庫中移除
	        return true;
        } else {
        	// The cursor is closed on this path too, because the close above runs only in the
        	// single-match case.
        	cursor.close();
        	return false;
        }
	}
	
	/**
	 * 清除POI資料。
	 * @param ctx Context
	 * @return 是否執行成功
	 */
    public static boolean ClearIPOIData(Context ctx) {
    	boolean clearok = false;
    	// Any exception from the provider is caught and clearok stays false, so callers learn of a
    	// failure only through the return value.
    	try {
        	ctx.getContentResolver().delete(Uri.parse("content://com.goyourlife.syncpoi.MelriDorPoiProvider/CLEAR_IPOI_DATA"), null, null); // 從資料庫中移除
        	clearok = true; // 若失敗至catch()
    	} catch (Exception e) {
    		// 沒作用
    	}
	    return clearok;
	}
    /**
     * 依Poi Luid刪除POI
     * @param Luid POI Luid
     * @param ctx Context
     * @return 固定回傳true
     */
	public static boolean DeletePoiByLID(String Luid, String context_filedir, Context ctx) {
        Uri uri = Uri.parse("content://com.goyourlife.syncpoi.MelriDorPoiProvider/DELETE_A_DATA_BYLID");
		// Unlike DeletePoiByPID, the row is deleted first and Luid goes straight into the photo
		// paths without a lookup.
		int count = ctx.getContentResolver().delete(uri, Luid, null);
        // Photo directories are removed only when the provider reports at least one deleted row;
        // the method still returns true when count is 0.
        if(count > 0)
        {
			String freesdcard_path = GetFreeSpace.getPath_with_EnoughSpace(1L, ctx) + 
	  		    	FileIO_Common_Variable.fileSeparator + "MelriDorPhoto" + FileIO_Common_Variable.fileSeparator + Luid;
			String internalmem_path = context_filedir + FileIO_Common_Variable.fileSeparator + "MelriDorPhoto" + FileIO_Common_Variable.fileSeparator + Luid;
			File delfile1 = new File(freesdcard_path);
			File delfile2 = new File(internalmem_path);
			AnyFileUtils.delete(delfile1);
	        AnyFileUtils.delete(delfile2);
        }
        return true;
	}
    
    /**
     * 返回所有照片列表
     */
    public static Cursor QueryUpPhotoList(Context ctx){
        // Returns the provider's cursor open and unread; the caller owns it and must close it.
        String projection[]=null;
        Uri uri = Uri.parse("content://com.goyourlife.syncpoi.MelriDorPoiProvider/PHOTO_QUERY_ALL_DATA");
		Cursor cursor = ctx.getContentResolver().query(uri, projection, null, null, null);
        return cursor;
    }
	
    /**
	 * 讀取POI資料。
	 * @param ListCategory 排序方式
	 * @param OnlySearchRecord 若為true只讀取CategoryID=12的資料，否則讀取其餘資料
	 * @param ctx Context
	 */
    public static Cursor QueryAllIPoiData(int ListCategory, boolean OnlySearchRecord, Context ctx) {
    	String projection[]=null;
        Uri uri = Uri.parse("content://com.goyourlife.syncpoi.MelriDorPoiProvider/QUERY_ALL_DATA");
		String sortOrder = null;
		
        // ListCategory chooses only the sort order: 147 sorts by global id descending, 148 by
        // category ascending, and 0, 149 or any other value leave the order to the provider.
        switch (ListCategory) {
		case 0:
			sortOrder = null; // system default，不排序
			break;
		case 147:
			sortOrder = "IPOI_PID DESC"; //新到舊
			break;
		case 148:
			sortOrder = "IPOI_CATEGORY ASC"; //型態
			break;
		case 149:
			sortOrder = null; // 不在資料庫排序
			break;
		default:
			sortOrder = null; // default，不排序
			break;
		}
        
        // The two selection strings split rows on category 12, so GetSearchRecordPoiList and
        // GetAllPoiList never read the same row; the returned cursor is left open for the caller
        // to close.
        if (OnlySearchRecord==true) {
    		Cursor cursor = ctx.getContentResolver().query(uri, projection, "IPOI_CATEGORY == 12", null, sortOrder);
            return cursor;
        } else {
    		Cursor cursor = ctx.getContentResolver().query(uri, projection, "IPOI_CATEGORY <> 12", null, sortOrder);
            return cursor;
        }
    }
	
	/**
	 * 依Poi Global ID讀取POI
	 * @param Pid POI global ID。若Luid有值，更新依Luid存取。
	 * @param Luid POI Luid
	 * @param ctx Context
	 * @return 若無資料回傳null。
	 */
	public static LocalProfilePoiGpsDataData QueryPoiData(String Pid, String Luid , Context ctx) {
		// Luid is preferred; Pid becomes the selection only when Luid is null.
		Cursor cursor ;
		LocalProfilePoiGpsDataData returnd = null;
		if (Luid!=null) {
			Uri uri = Uri.parse("content://com.goyourlife.syncpoi.MelriDorPoiProvider/QUERY_A_DATA_BYLID");
			cursor = ctx.getContentResolver().query(uri, null, Luid, null, null);	        
		} else {
			Uri uri = Uri.parse("content://com.goyourlife.syncpoi.MelriDorPoiProvider/QUERY_A_DATA_BYPID");
			cursor = ctx.getContentResolver().query(uri, null, Pid, null, null);
		}
		
		// Only the first row is read, even if several match. A null or empty cursor leaves returnd
		// null, so callers must test the result.
		if (cursor != null && cursor.getCount()>0) { // 1筆以上
			cursor.moveToFirst();
			
			returnd = new LocalProfilePoiGpsDataData();
			// The local id comes out as an int and is kept as text, the same form the update and
			// delete methods take as a selection string.
			returnd.LocalID = String.valueOf(cursor.getInt(cursor.getColumnIndex("IPOI_LID")));
			returnd.PoiID = cursor.getString(cursor.getColumnIndex("IPOI_PID"));
			returnd.PoiName = cursor.getString(cursor.getColumnIndex("IPOI_NAME"));
			returnd.X = cursor.getString(cursor.getColumnIndex("_IPOI_X"));
			returnd.Y = cursor.getString(cursor.getColumnIndex("_IPOI_Y"));
			returnd.CategoryID = cursor.getInt(cursor.getColumnIndex("IPOI_CATEGORY"));
			// Only this method rebuilds the full POI object from the IPOI_DATA blob; the list
			// readers leave PoiData null.
			returnd.PoiData = (ProfilePoiGpsDataData)ipoiDatabaseHelper.deserializeObject(cursor.getBlob(cursor.getColumnIndex("IPOI_DATA")));
			returnd.ChangeStatus = cursor.getInt(cursor.getColumnIndex("IPOI_CHANGE"));
			//alternate invalid data
			if (returnd.CategoryID==null) {returnd.CategoryID=0;}
			if (returnd.PoiID==null) {returnd.PoiID="";}
			if (returnd.PoiName==null) {returnd.PoiName="";}
			// Missing coordinates default to "0" here, whereas the list readers default them to an
			// empty string.
			if (returnd.X==null) {returnd.X="0";}
			if (returnd.Y==null) {returnd.Y="0";}
		}
		if (cursor != null) {
			cursor.close();
		}

		return returnd;
	}
	
	/**
	 * 讀取資料庫中POI列表
	 * @param DataOnlyShow 若為false，則略過已刪除(狀態2)的資料。
	 * @param IgnoreAssectNotFound 若為true，則將為NULL的欄位改填預設值。
	 * @param ctx Context 
	 * @return 若回傳null表示Cursor空而非Exception
	 */
    public static ArrayList<LocalProfilePoiGpsDataData> GetAllPoiList(boolean DataOnlyShow, boolean IgnoreAssectNotFound, int ListCategory, Context ctx) {
		// 取回Cursor
		ArrayList<LocalProfilePoiGpsDataData> returnd = new ArrayList<LocalProfilePoiGpsDataData>();
    	returnd.clear();
		// Reads every row outside category 12, in the order chosen by ListCategory.
		Cursor cursor1 = ipoiController.QueryAllIPoiData(ListCategory, false, ctx);
		// A null cursor gives null, while a cursor with no rows gives an empty list, so callers
		// must handle both results.
		if (cursor1 != null) {
			int COUNT = cursor1.getCount();
			if (COUNT != 0) {
				cursor1.moveToFirst();
				// The loop runs exactly COUNT times and advances the cursor once per pass,
				// including passes that skip a row.
				for (int i = 0; i < COUNT ; i++) { // 0 .... count-1
					LocalProfilePoiGpsDataData aa = new LocalProfilePoiGpsDataData();
					// 要存取之資料
					aa.LocalID = String.valueOf(cursor1.getInt(cursor1.getColumnIndex("IPOI_LID")));
					aa.PoiID = cursor1.getString(cursor1.getColumnIndex("IPOI_PID"));
					aa.PoiName = cursor1.getString(cursor1.getColumnIndex("IPOI_NAME"));
					aa.X = cursor1.getString(cursor1.getColumnIndex("_IPOI_X"));
					aa.Y = cursor1.getString(cursor1.getColumnIndex("_IPOI_Y"));
					aa.CategoryID = cursor1.getInt(cursor1.getColumnIndex("IPOI_CATEGORY"));
					aa.ChangeStatus = cursor1.getInt(cursor1.getColumnIndex("IPOI_CHANGE"));
					
					// 忽略已刪除欄位
					if (DataOnlyShow==false && aa.ChangeStatus.intValue()==2) {
						// The cursor must advance before continue. Otherwise each later pass would
						// read this deleted row again and skip it again, so every row after it
						// would be lost.
						cursor1.moveToNext();
						continue;
					}
					//alternate invalid data
					if (IgnoreAssectNotFound) {
						// These defaults apply only when IgnoreAssectNotFound is true; otherwise
						// null strings from the cursor stay null.
						if (aa.CategoryID==null) {aa.CategoryID=0;}
						if (aa.PoiID==null) {aa.PoiID="";}
						if (aa.PoiName==null) {aa.PoiName="";}
						if (aa.X==null) {aa.X="";}
						if (aa.Y==null) {aa.Y="";}
					}
					// Each kept entry has its ids, name, coordinates, category and status set, but
					// PoiData stays null.
					returnd.add(aa);
					cursor1.moveToNext();
				}
			}
			cursor1.close();
		} else {
			returnd = null; // 空
		}
		
		return returnd;
    }
    
    /**
	 * 讀取資料庫中POI搜索過的景點列表，CategoryID=12。
	 * @param DataOnlyShow 若為false，則略過已刪除(狀態2)的資料。
	 * @param IgnoreAssectNotFound 若為true，則將為NULL的欄位改填預設值。
	 * @param ctx Context 
	 * @return 若回傳null表示Cursor空而非Exception
	 */
    public static ArrayList<LocalProfilePoiGpsDataData> GetSearchRecordPoiList(boolean DataOnlyShow, boolean IgnoreAssectNotFound, int ListCategory, Context ctx) {
		// 取回Cursor
		ArrayList<LocalProfilePoiGpsDataData> returnd = new ArrayList<LocalProfilePoiGpsDataData>();
    	returnd.clear();
		// Same loop as GetAllPoiList, but the cursor holds only category 12 rows.
		Cursor cursor1 = ipoiController.QueryAllIPoiData(ListCategory, true, ctx);
		if (cursor1 != null) {
			int COUNT = cursor1.getCount();
			if (COUNT != 0) {
				cursor1.moveToFirst();
				for (int i = 0; i < COUNT ; i++) { // 0 .... count-1
					LocalProfilePoiGpsDataData aa = new LocalProfilePoiGpsDataData();
					// 要存取之資料
					aa.LocalID = String.valueOf(cursor1.getInt(cursor1.getColumnIndex("IPOI_LID")));
					aa.PoiID = cursor1.getString(cursor1.getColumnIndex("IPOI_PID"));
					aa.PoiName = cursor1.getString(cursor1.getColumnIndex("IPOI_NAME"));
					aa.X = cursor1.getString(cursor1.getColumnIndex("_IPOI_X"));
					aa.Y = cursor1.getString(cursor1.getColumnIndex("_IPOI_Y"));
					aa.CategoryID = cursor1.getInt(cursor1.getColumnIndex("IPOI_CATEGORY"));
					aa.ChangeStatus = cursor1.getInt(cursor1.getColumnIndex("IPOI_CHANGE"));
					
					// 忽略已刪除欄位
					if (DataOnlyShow==false && aa.ChangeStatus.intValue()==2) {
						// Advancing before continue keeps the rows after a deleted one from being
						// lost, as in GetAllPoiList.
						cursor1.moveToNext();
						continue;
					}
					//alternate invalid data
					if (IgnoreAssectNotFound) {
						if (aa.CategoryID==null) {aa.CategoryID=0;}
						if (aa.PoiID==null) {aa.PoiID="";}
						if (aa.PoiName==null) {aa.PoiName="";}
						if (aa.X==null) {aa.X="";}
						if (aa.Y==null) {aa.Y="";}
					}
					returnd.add(aa);
					cursor1.moveToNext();
				}
			}
			cursor1.close();
		} else {
			returnd = null; // 空
		}
		
		return returnd;
    }
    
    /**
     * 將POI內數據Category ID 批次更換為特定ID。<br>
     * 使用時機：當某景點Category遭受刪除，但欲保存資料時，將POI內分類歸類為其他
     * @param o_LocalProfilePoiGpsDataArray POI列表
     * @param FromCategoryID 欲更換之分類ID
     * @param ToNewCategoryID 新分類ID
     * @param ctx Context
     */
    public static void ChangePoiCategoryIdToOther(ArrayList<LocalProfilePoiGpsDataData> o_LocalProfilePoiGpsDataArray, int FromCategoryID, int ToNewCategoryID, Context ctx) {
    	// Only entries whose CategoryID equals FromCategoryID change; a null CategoryID throws
    	// NullPointerException when it is unboxed for the comparison.
    	for (int i=0; i<o_LocalProfilePoiGpsDataArray.size(); i++) {
    		if (o_LocalProfilePoiGpsDataArray.get(i).CategoryID==FromCategoryID) {
    			// Setting the flat CategoryID is enough: for list entries without PoiData, the
    			// update reloads the row by LocalID and copies this id into both the column and
    			// the blob.
    			o_LocalProfilePoiGpsDataArray.get(i).CategoryID = ToNewCategoryID;
    			// Status 3 marks a modification, but a row still at status 1 stays at 1 inside the
    			// update; the list is edited in place, so the caller sees the new ids.
    			UpdatePOIByLocalProfilePoiGpsDataData(o_LocalProfilePoiGpsDataArray.get(i), 3, ctx);
    		}
    	}
    }
	
	/**
	 * 依Poi Global ID讀取POI是否存在
	 * @param Pid POI global ID。若Luid有值，更新依Luid存取。
	 * @param Luid POI Luid
	 * @param ctx Context
	 * @return 若不存在回傳0，存在回傳筆數。
	 */
	public static int QueryPOICount(String Pid, String Luid , Context ctx) {
		// Luid wins over Pid, as in QueryPoiData.
		Cursor cursor ;
		if (Luid!=null) {
			Uri uri = Uri.parse("content://com.goyourlife.syncpoi.MelriDorPoiProvider/QUERY_DATA_COUNT_BYLID");
			cursor = ctx.getContentResolver().query(uri, null, Luid, null, null);	        
		} else {
			Uri uri = Uri.parse("content://com.goyourlife.syncpoi.MelriDorPoiProvider/QUERY_DATA_COUNT_BYPID");
			cursor = ctx.getContentResolver().query(uri, null, Pid, null, null);
		}
		// The result is the number of rows in the returned cursor, not a value read from one of
		// its columns.
		int count = cursor.getCount();
		cursor.close();
		return count;
	}
	
	/**
	 * 轉換GoLife網站Category ID和SyncPOI版本Category ID
	 * @param ID Category ID
	 * @param FromMelriDorToSyncPOI 若為true，程式輸入為GoLife網站ID，輸出為SyncPOI版本ID。若為false，程式輸入為SyncPOI版本ID，輸出為GoLife網站ID。
	 * @return 轉換後ID，無對應時回傳0
	 */
    public static int ConvertMelriDorCategory(int ID, boolean FromMelriDorToSyncPOI) {
    	// The two tables are inverses of each other: forward 2 gives 5 and backward 5 gives 2,
    	// forward 11 gives 63 and backward 63 gives 11.
    	if (FromMelriDorToSyncPOI) {
	    	switch (ID) {
				case 2: return 5;
				case 4: return 6;
				case 6: return 1;
				case 7: return 2;
				case 8: return 3;
				case 9: return 7;
				case 10: return 8;
				case 11: return 63;
	    	}
    	} else {
	    	switch (ID) {
				case 1: return 6;
				case 2: return 7;
				case 3: return 8;
				case 5: return 2;
				case 6: return 4;
				case 7: return 9;
				case 8: return 10;
				case 63: return 11;
	    	}
    	}
    	// Any id missing from the chosen table, such as 3 going forward, falls through to 0.
    	return 0;
    }
    
}
