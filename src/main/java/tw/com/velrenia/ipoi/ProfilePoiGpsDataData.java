/*
 * Full POI record with its category, owner, GPS point, map point list and stats. The controller
 * stores the whole object in the IPOI_DATA column through ipoiDatabaseHelper.serializeObject. It
 * also copies id, name, category.id and the gpsDataData x and y into their own columns.
 */
package tw.com.velrenia.ipoi;

import java.io.Serializable;
import java.util.ArrayList;

import tw.com.velrenia.data.BaseDataModel;

public class ProfilePoiGpsDataData extends BaseDataModel implements Serializable {

	public Integer id;
	public String name;
	public Integer type;
    public String description;
    public String photoUrl;
    public String address;
    public String tel;
    public Integer visibility;
    public ArrayList<ActivityMapPointUnitData> mapPointUnitArray;
    public GpsDataData gpsDataData;
    public String createTime;
    public String lastUpdateTime;
    public String deleteTime;
    public String actionUrl;
    public String labels;
    public ProfilePoiCategoryData category;
    public ProfileSummaryData ownerProfile;
    public String updateActionUrl;
    public String absActionUrl;
    public String editActionUrl;
    public String deleteActionUrl;
    public String coverUrl;
    public String addWishActionUrl;
    public String deleteWishActionUrl;
    public ProfilePoiGpsDataStatData profilePoiGpsDataStat;
    
    /**
     * Pre-creates the nested objects and an empty point list, so AddPOI and the update methods can
     * read category.id and gpsDataData x and y without null checks.
     */
    public ProfilePoiGpsDataData() {
		
    	mapPointUnitArray = new ArrayList<ActivityMapPointUnitData>();
    	gpsDataData = new GpsDataData();
    	category = new ProfilePoiCategoryData();
    	ownerProfile = new ProfileSummaryData();
		profilePoiGpsDataStat = new ProfilePoiGpsDataStatData();
		
	}
	
}
