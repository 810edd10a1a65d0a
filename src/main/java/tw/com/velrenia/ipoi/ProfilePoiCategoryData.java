/*
 * Describes a POI category with its owner, visibility, timestamps, action URLs and icon; the
 * controller writes only its id to the IPOI_CATEGORY column.
 */
package tw.com.velrenia.ipoi;

import java.io.Serializable;

import tw.com.velrenia.data.BaseDataModel;

public class ProfilePoiCategoryData extends BaseDataModel implements Serializable {

	public Integer id;
	public String name;
	public String createTime;
	public String lastUpdateTime;
	public String deleteTime;
	public Integer visibility;
	public Integer ownerGID;
	public ProfileSummaryData ownerProfile;
	public String updateActionUrl;
    public String deleteActionUrl;
    
    public String iconUrl;
    public String iconClass;
	
}
