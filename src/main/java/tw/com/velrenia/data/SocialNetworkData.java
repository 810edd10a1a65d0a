/*
 * Holds one social-network link as three strings and is Serializable. toString prints all three,
 * the access token included, and shows "null" for unset fields.
 */
package tw.com.velrenia.data;

import java.io.Serializable;

/**
 * 社群網站資料
 */
@SuppressWarnings("rawtypes")
public class SocialNetworkData extends BaseDataModel implements Serializable
{
	public String id;
	public String userID;
	public String accessToken;


	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("SocialNetworkData[");
		sb.append("id = ").append(id);
		sb.append(", userID = ").append(userID);
		sb.append(", accessToken = ").append(accessToken);
		sb.append("]");

		return sb.toString();
	}
}
