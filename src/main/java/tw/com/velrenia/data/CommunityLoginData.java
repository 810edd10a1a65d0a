/*
 * Carries one community-service login as four public strings that callers set directly. toString
 * gives a bracketed line for logging, and toJson gives a JSON object with the same four keys.
 */
package tw.com.velrenia.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 社群登入資料類別
 */
public class CommunityLoginData extends BaseDataModel
{
	@Override
	public String
			toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("CommunityLoginData[");
		sb.append("gid = ").append(gid);
		sb.append(", serviceUID = ").append(this.serviceUID);
		sb.append(", serviceAccessToken = ").append(this.serviceAccessToken);
		sb.append(", serviceProviderID = ").append(this.serviceProviderID);
		sb.append(" ").append("]");

		return sb.toString();
	}

	public String
			toJson()
	{
		// Stays null if any put throws JSONException, so callers get null instead of partial JSON.
		String result = null;
		JSONObject json = new JSONObject();
		try
		{
			// org.json drops a key whose value is null, so unset fields are absent from the
			// output.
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
	public String serviceUID;// 社群帳號
	public String serviceAccessToken;
	public String serviceProviderID; // 服務商代碼
}
