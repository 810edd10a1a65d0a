/*
 * Holds three string fields of per-POI stats, referenced from ProfilePoiGpsDataData as
 * profilePoiGpsDataStat.
 */
package tw.com.velrenia.ipoi;

import java.io.Serializable;

import tw.com.velrenia.data.BaseDataModel;

public class ProfilePoiGpsDataStatData extends BaseDataModel implements Serializable {

	public String id;
	public String facebookLiked;
	public String viewed;
	
}
