/*
 * Holds one GPS fix; GeoUri stores y as latitude and x as longitude, in millionths of a degree.
 */
package tw.com.velrenia.geo;

import tw.com.velrenia.data.BaseDataModel;

public class GpsDataData extends BaseDataModel {
	public int x = 0;
	public int y = 0;
	public int elevation;
	public int speed;
	public int type;
	public int accumulated_Distance;
	public int accumulated_Duration;
}
