/*
 * Holds a goose's username and full name in a Serializable form, so it can be embedded in
 * ProfileSummaryData; toString prints both.
 */
package tw.com.velrenia.data;

import java.io.Serializable;

/**
 * 鵝的摘要資料
 */
@SuppressWarnings("rawtypes")
public class GooseSummaryData extends BaseDataModel implements Serializable
{
	public String username;
	public String fullname;

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("GooseSummaryData[");
		sb.append("username = ").append(this.username);
		sb.append(", fullname = ").append(this.fullname);
		sb.append("]");

		return sb.toString();
	}
}
