/*
 * Carries the same Facebook login as FacebookPropertiesData, plus a provider code that starts
 * null. toString prints all four fields, but toJson writes only gid, facebookID and
 * facebookAccessToken, so the provider code never reaches the JSON.
 */
package tw.com.velrenia.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p> 登入類別</p>
 */
public class FacebookPropertiesDatav20141007 extends BaseDataModel {
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("FacebookPropertiesData[");
        sb.append("gid = ").append(gid);
        sb.append(", facebookID = ").append(facebookID);
        sb.append(", phfacebookAccessTokentoUrl = ").append(facebookAccessToken);
        sb.append(", serviceProviderID").append(serviceProviderID);
        sb.append("]");

        return sb.toString();
    }

    public String toJson() {
        // Null comes back if JSONException is raised, and null fields are left out as keys.
        String result = null;
        JSONObject json = new JSONObject();
        try {
            json.put("gid", gid);
            json.put("facebookID", facebookID);
            json.put("facebookAccessToken", facebookAccessToken);

            result = json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

	public String gid;
	public String facebookID;// 社群帳號
	public String facebookAccessToken;
	public String serviceProviderID = null; // 服務商代碼
}
