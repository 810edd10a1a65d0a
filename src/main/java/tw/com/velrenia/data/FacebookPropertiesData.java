/*
 * Carries a Facebook login as three public strings that callers set directly. toJson writes them
 * under the field names, and toString renders them for logging.
 */
package tw.com.velrenia.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p> 登入類別</p>
 */
public class FacebookPropertiesData extends BaseDataModel {
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("FacebookPropertiesData[");
        sb.append("gid = ").append(gid);
        sb.append(", facebookID = ").append(facebookID);
        sb.append(", phfacebookAccessTokentoUrl = ").append(facebookAccessToken);
        sb.append("]");

        return sb.toString();
    }

    public String toJson() {
        // Returned as null when building the JSON throws, and org.json leaves out the key of any
        // field that is null.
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
}
