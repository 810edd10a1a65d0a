/*
 * Holds one goose account record in public fields. The two-argument constructor seeds it from a
 * login pair, and toString logs it without password or state_check.
 */
package tw.com.velrenia.data;

/**
 * 鵝的資料
 */
public class GooseData extends BaseDataModel
{
	public GooseData()
	{
	}

	/**
	 * Sets gid to -1, while the no-arg constructor leaves it 0. A null username throws
	 * NullPointerException at indexOf.
	 */
	public GooseData(String username, String password)
	{
		this.gid = -1;
		this.username = username;
		this.password = password;

		// 以 '@' 前的部分作為全名
		int findatintstr = username.indexOf('@');
		// Without an '@', fullname stays null; "abc@def" gives index 3 and fullname "abc".
		if (findatintstr != -1)
		{
			this.fullname = username.substring(0, findatintstr);
		}
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("GooseData[");
		sb.append("gid = ").append(gid);
		sb.append(", username = ").append(this.username);
		sb.append(", fullname = ").append(this.fullname);
		sb.append(", regTime = ").append(this.regTime);
		sb.append(", lastLogin = ").append(this.lastLogin);
		sb.append(", validated = ").append(this.validated);
		sb.append("]");

		return sb.toString();
	}

	public int gid;

	public String username;

	public String fullname;

	public String regTime;

	public String lastLogin;

	public boolean validated;

	public String password;

	public String state_check;
}
