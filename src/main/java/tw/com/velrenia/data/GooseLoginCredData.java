package tw.com.velrenia.data;

/**
 * 鵝登入認證資料
 */
public class GooseLoginCredData extends BaseDataModel
{
	// 帳號
	public String username;
	// 密碼
	public String password;
}
