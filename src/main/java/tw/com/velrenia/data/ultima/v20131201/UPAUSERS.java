/*
 * Extends the base user row with three more string columns, which also default to "".
 */
package tw.com.velrenia.data.ultima.v20131201;

/**
 * 擴充欄位的使用者資料表 UPAUSERS
 */

public class UPAUSERS extends tw.com.velrenia.data.ultima.UPAUSERS
{

	public String mileage = "";
	public String fbid = "";
	public String naviStatus = "";
}
