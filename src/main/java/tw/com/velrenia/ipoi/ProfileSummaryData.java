/*
 * Summary of the owner of a POI or category, with string and integer profile fields and a nested
 * GooseSummaryData in goose.
 */
package tw.com.velrenia.ipoi;

import java.io.Serializable;

import tw.com.velrenia.data.BaseDataModel;

public class ProfileSummaryData extends BaseDataModel implements Serializable {

	public String gid;
	public String photoUrl;
	public String lang;
	public Integer requestCnt;
	public String gotoUserActionUrl;
	public GooseSummaryData goose;
	public String showPhotoUrl;
	
}
