/*
 * Describes one point of interest with a GPS fix, contact details and a category. GeoUri both
 * fills it and reads it.
 */
package tw.com.velrenia.geo;

import tw.com.velrenia.data.BaseDataModel;

public class GeoProfilePoiGpsDataData extends BaseDataModel {
	public GpsDataData gpsDataData;
	public String name;
	public String photoUrl;
	public String description;
	public String address;
	public String tel;
	public String labels;
	public String updateActionUrl;
	public String deleteActionUrl;
	public GeoProfilePoiCategoryData category;
	public int createTime;
	public int deleteTime;
	public int lastUpdateTime;

	/**
	 * Creates the fix up front, so toString and GeoUri can read gpsDataData without a null check.
	 */
	public GeoProfilePoiGpsDataData() {
		gpsDataData = new GpsDataData();
	}

	/**
	 * Returns the first non-null of tel, address and name. Otherwise it formats y and x as
	 * "lat,lon" from millionths of a degree, e.g. 25033964 gives "25.033964". If both are zero it
	 * returns null, or throws AssertionError when assertions are enabled.
	 */
	@Override
	public String toString() {
		String str;
		if (tel != null) {
			str = tel;
		} else if (address != null) {
			str = address;
		} else if (name != null) {
			str = name;
		} else if ((gpsDataData.x == 0) && (gpsDataData.y == 0)) {
			assert (false);
			str = null;
		} else {
			str = GeoUri.toCoordinateString(gpsDataData.y, gpsDataData.x);
		}
		return str;
	}
}
