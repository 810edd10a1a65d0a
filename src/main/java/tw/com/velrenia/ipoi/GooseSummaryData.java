/*
 * Holds a username and full name; ProfileSummaryData keeps one in its goose field.
 */
package tw.com.velrenia.ipoi;

import java.io.Serializable;

import tw.com.velrenia.data.BaseDataModel;

public class GooseSummaryData extends BaseDataModel implements Serializable {
	
	public String username;
	public String fullname;

}
