/*
 * Wraps a single message string; toString prints it and shows "null" when it is unset.
 */
package tw.com.velrenia.data;

/**
 * 字串訊息模型
 */
public class StringMessageData extends BaseDataModel
{
	public String message;

	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("StringMessageData[");
		sb.append("message = ").append(this.message);
		sb.append("]");

		return sb.toString();
	}
}
