/*
 * Gathers the names and integer codes shared by the local point-of-interest store and its sync:
 * the database, table and column names that ipoiDatabaseHelper builds its schema and queries from,
 * sync keys and relative server paths, and codes for categories, change commands, visibility,
 * sorting and list types. Category ids also index CategoryStr and each language row of
 * CategoryStr2, so the ids, the arrays and their order must change together.
 */
package tw.com.velrenia.ipoi;

public class ipoiDBInfo {
	
	/**
	 * The nine keys from _SyncStart_ to _Sync_CMD_OfficalAccount_ repeat this text as a literal
	 * prefix instead of building on this constant, so changing it here leaves them unchanged.
	 */
	public final static String _Authority_ = "com.goyourlife.syncpoi.MelriDorPoiProvider";    
	
	public final static String _Sync_Request_From_ = "Request from ";    
		
	public final static String _List_Type_ = "LIST_TYPE";
			
	public final static String _SyncStart_ = "com.goyourlife.syncpoi.MelriDorPoiProvider_Start_";	
	
	public final static String _SyncOK_ = "com.goyourlife.syncpoi.MelriDorPoiProvider_OK_";
	
	public final static String _SyncFailed_ = "com.goyourlife.syncpoi.MelriDorPoiProvider_Failed_";
	
	public final static String _Sync_CMD_Request_ = "com.goyourlife.syncpoi.MelriDorPoiProvider_SyncRequest_";

	public final static String _Sync_CMD_Photo_ = "com.goyourlife.syncpoi.MelriDorPoiProvider_SyncPhoto_";
	
	public final static String _Sync_CMD_IPOI_ = "com.goyourlife.syncpoi.MelriDorPoiProvider_SyncIPOI_";

	public final static String _Sync_CMD_PhotoListLen_ = "com.goyourlife.syncpoi.MelriDorPoiProvider_SyncLocalPhotoListLen_";
	
	public final static String _Sync_CMD_PhotoList_ = "com.goyourlife.syncpoi.MelriDorPoiProvider_SyncLocalPhotoList_";
	
	public final static String _Sync_CMD_OfficalAccount_ = "com.goyourlife.syncpoi.MelriDorPoiProvider_Sync_OfficalAccount_";
	
	public final static String _Sync_SaveFolder_ = "Sync_SaveFolder";
	
	/**
	 * These are relative paths; only _URL_DOWN_PHOTO_ begins with a slash, so any base joined to
	 * them has to allow for both forms.
	 */
	public final static String _URL_PHOTO_UPLOAD_ = "20130412/myPois/photoUpload/";
	
	public final static String _URL_DOWN_PHOTO_ = "/app/get/res/";
	
	public final static String _URL_SYNC_ = "20130412/myPois/sync";	
													
	public final static String _URL_LOGIN_ = "m11/aaa/register";	
	
	public final static String _IPOI_DBNAME_ = "ipoiDB";
		
	public final static String _IPOI_TABLE_ = "IPOI_TABLE"; // IPOI

	/**
	 * The helper makes this column the AUTOINCREMENT primary key, while _IPOI_PID_ has no unique
	 * constraint, so several rows may share one PID.
	 */
	public final static String _IPOI_LID_ = "IPOI_LID"; // 點唯一值

	public final static String _IPOI_PID_ = "IPOI_PID"; // 店家編號

	public final static String _IPOI_NAME_ = "IPOI_NAME"; // 名稱

	public final static String _IPOI_CATEGORY_ = "IPOI_CATEGORY"; // 分類編號

	/**
	 * Unlike the other columns these names start with an underscore, and the helper declares both
	 * as TEXT, so coordinates come back as strings.
	 */
	public final static String _IPOI_X_ = "_IPOI_X"; // 經度
	
	public final static String _IPOI_Y_ = "_IPOI_Y"; // 緯度

	public final static String _IPOI_USECOUNT_ = "IPOI_USECOUNT"; // 使用次數

	public final static String _IPOI_DATA_ = "IPOI_DATA"; // yamlString      
			
	/**
	 * getPoiStatusChangeData treats any value other than _CMD_NONE_ as a pending change and skips
	 * _CATEGORY_ID_FIND_RESULT_ rows; a NULL here fails the test, so such a row is not picked up.
	 */
	public final static String _IPOI_CHANGE_ = "IPOI_CHANGE"; // 是否被修改過，0為沒有改變
	
	public final static String _PHOTO_TABLE_ = "PHOTO_TABLE";
	
	public final static String _PHOTO_PK_ = "PHOTO_PK";
	
	public final static String _PHOTO_LID_ = "PHOTO_LID";
	
	public final static String _PHOTO_PID_ = "PHOTO_PID";
	
	public final static String _PHOTO_PATH_ = "PHOTO_PATH";
	
	/**
	 * Ids run 0 to 12 without gaps and id n is the label at index n, e.g. _CATEGORY_ID_HOTEL_ 3
	 * gives 住宿 in CategoryStr and Accomodation in row 1 of CategoryStr2.
	 */
	public final static int _CATEGORY_ID_UNDEFINED_ = 0;
	 
	public final static int _CATEGORY_ID_TRAVEL_ = 1;
		 
	public final static int _CATEGORY_ID_FOOD_ = 2;
		 
	public final static int _CATEGORY_ID_HOTEL_ = 3;	 
		 
	public final static int _CATEGORY_ID_SHOPPING_ = 4;		
		 
	public final static int _CATEGORY_ID_OTHERS_ = 5;
		 
	public final static int _CATEGORY_ID_FAMILY_ = 6;
	 
	public final static int _CATEGORY_ID_FRIENDS_ = 7;
	
	public final static int _CATEGORY_ID_WORK_ = 8;
	
	public final static int _CATEGORY_ID_HOME_ = 9;
	
	public final static int _CATEGORY_ID_OFFICE_ = 10;
	
	public final static int _CATEGORY_ID_SPEED_CAMERA_ = 11;
	
	public final static int _CATEGORY_ID_FIND_RESULT_ = 12;
	
	/**
	 * The command codes 0 to 6 are distinct; _CMD_NONE_ is the one the helper compares against, as
	 * the marker of an unchanged row.
	 */
	public final static int _CMD_NONE_ = 0;

	public final static int _CMD_ADD_ = 1;

	public final static int _CMD_DELETE_ = 2;
	
	public final static int _CMD_REPLACE_ = 3;
	
	public final static int _CMD_CONFIRM_CMD_ADD_ = 4;
	
	public final static int _CMD_CONFIRM_CMD_DELETE_ = 5;
	
	public final static int _CMD_CONFIRM_CMD_REPLACE_ = 6;

	public final static int _INTENT_RESULT_SAVEOK_ = 123;

	/**
	 * [Keywords/Label:  0.未分類 1.旅遊 2.美食 3.住宿 4.購物 5.其他 6.家人 7.朋友]
	 */
	public static final String CategoryStr[] = {

			"未分類",

			"旅遊",

			"美食",

			"住宿",

			"購物",

			"其他",
			
			"家人",
			
			"朋友",
			
			"工作",
			
			"家",
			
			"公司",
			
			"測速照相",
			
			"查詢記錄"

			};

	// sync
	public static final int _VISIBILITY_PUBLIC_ = 0;

	/**
	 * Visibility codes 0, 100 and 200, sort codes 0x93 to 0x95 (147 to 149) and list types 201 and
	 * 202 share no value, so a code tells which group it came from.
	 */
	public static final int _VISIBILITY_FRIEND_ = 100;

	public static final int _VISIBILITY_JUSTME_ = 200;

	public static final int _SORT_BY_CREATE_TIME_ = 0x93;

	public static final int _SORT_BY_CATEGORY_ = 0x94;

	public static final int _SORT_BY_DIST_ = 0x95;

	public static final int _LIST_TYPE_IPOI_ = 201;

	public static final int _LIST_TYPE_FINDR_ESULT_ = 202;

	/**
	 * [Keywords/Label:  0.未分類 1.旅遊 2.美食 3.住宿 4.購物 5.其他 6.家人 7.朋友]
	 */
	public static final String CategoryStr2[][] = {
			{
				"未分類",

				"旅遊",

				"美食",

				"住宿",

				"購物",

				"其他",
				
				"家人",
				
				"朋友",
				
				"工作",
				
				"家",
				
				"公司",
					
				"測速照相", 
				
				"查詢記錄"
				//查詢記錄 不是分類 , 但是放在這裡統一好找
				},
			{ 
				"Unclassified",//未分類
				"Travel", //旅遊
				"Cuisine", //美食
				"Accomodation", //住宿
				"Shopping", //購物
				"Other", //其他
				"Family", //家人
				"Friend", //朋友
				  
				"Work", //工作
					
				"Home", //家
					
				"Company", //公司
					
				"Speed \u200b\u200bcamera", //測速照相
				
				"Search history" //查詢記錄
			},
			{ 
				"Chưa phân loại",//未分類
				"Du lịch", //旅遊
				"Ẩm thực", //美食
				"Khách sạn", //住宿
				"Mua sắm", //購物
				"Khác", //其他
				"Gia đình", //家人
				"Bạn bè", //朋友
				  
				"Công việc", //工作
					
				"Nhà", //家
					
				"Công ty", //公司
					
				"Camera bắn tốc độ", //測速照相
				
				"Lịch sử tìm kiếm" //查詢記錄
			}
	};
	
	
}
