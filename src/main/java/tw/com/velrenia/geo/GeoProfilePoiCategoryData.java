/*
 * Plain POI category holder; the times and id are ints that stay zero until set, and nothing
 * validates them.
 */
package tw.com.velrenia.geo;

import tw.com.velrenia.data.BaseDataModel;

public class GeoProfilePoiCategoryData extends BaseDataModel {
	public String name;
	public String iconUrl;
	public String updateActionUrl;
	public String deleteActionUrl;
	public int createTime;
	public int deleteTime;
	public int lastUpdate;
	public int id;
}
