package tw.com.velrenia.data;

/**
 * device使用的帳號模型
 */
public class PpgmAccountInfoData extends BaseDataModel
{
	/**
	 * device的imei
	 */
	public String imei;
	/**
	 * device的subscriber ID
	 */
	public String subscriberID;
	/**
	 * device的名稱
	 */
	public String deviceName;

}
