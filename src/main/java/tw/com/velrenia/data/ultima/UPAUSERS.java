/*
 * Mirrors one user row with every column as a String that defaults to "", so unset fields read as
 * empty instead of null. Columns that look numeric are strings too, so callers must parse them.
 */
package tw.com.velrenia.data.ultima;

import tw.com.velrenia.data.BaseDataModel;

/**
 * 使用者資料表 UPAUSERS
 */
@SuppressWarnings("rawtypes")
public class UPAUSERS extends BaseDataModel
{
	public String gid = "";

	public String name = "";

	public String profile_icon_id = "";

	public String thankscount = "";

	public String getthankscount = "";

	public String speed = "";

	public String createtime = "";

	public String lastupdatetime = "";

	public String visible = "";

	public String motd = "";

	public String lx = "";

	public String ly = "";

	public String snaplx = "";

	public String snaply = "";
}
