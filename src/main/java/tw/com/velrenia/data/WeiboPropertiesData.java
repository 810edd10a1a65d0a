/*
 * Carries a Weibo login as four public strings, in the same shape as QQPropertiesData. toString
 * renders them for logging, and toJson writes them under their field names.
 */
package tw.com.velrenia.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p> weibo登入類別</p>
 * @see FacebookPropertiesData
 * 
 *
 */
public class WeiboPropertiesData extends BaseDataModel
{
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("WeiboPropertiesData[");
		sb.append("gid = ").append(gid);
		sb.append(", serviceUID = ").append(serviceUID);
		sb.append(", serviceAccessToken = ").append(serviceAccessToken);
		sb.append(", serviceProviderID = ").append(serviceProviderID);
		sb.append(" ").append("]");
		return sb.toString();

	}

	public String toJson()
	{
		// Returned as null if a put throws JSONException; any null field is left out as a key.
		String result = null;
		JSONObject json = new JSONObject();
		try
		{
			json.put("gid", gid);
			json.put("serviceUID", serviceUID);
			json.put("serviceAccessToken", serviceAccessToken);
			json.put("serviceProviderID", serviceProviderID);

			result = json.toString();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return result;
	}


	public String gid;
	public String serviceUID;
	public String serviceAccessToken;
	public String serviceProviderID; // 服務商代碼
}
