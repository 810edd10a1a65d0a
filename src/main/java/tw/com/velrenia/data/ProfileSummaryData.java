/*
 * Summarises a profile and is Serializable, with an embedded GooseSummaryData. toString shows only
 * gid, photoUrl and goose.
 */
package tw.com.velrenia.data;

import java.io.Serializable;

/**
 * 描述檔摘要資料
 */
@SuppressWarnings("rawtypes")
public class ProfileSummaryData extends BaseDataModel implements Serializable {
	/**
	 * Sets every reference to null and requestCnt to -1, which repeats what the field initializers
	 * already give.
	 */
	public ProfileSummaryData() {
		this.gid = null;
		this.photoUrl = null;
		this.showPhotoUrl = null;
		this.gotoUserActionUrl = null;
		this.goose = null;
		this.lang = null;
		this.requestCnt = -1;
	}

	@Override
    public String toString() {
        return "ProfileSummaryData[gid = " + gid + ", photoUrl = " + photoUrl + " goose = " + goose + "]";
    }

    public String gid;
	public String photoUrl;
	public String showPhotoUrl;

	public String gotoUserActionUrl;

	public GooseSummaryData goose;

	public String lang;

	public Integer requestCnt = -1;
}
