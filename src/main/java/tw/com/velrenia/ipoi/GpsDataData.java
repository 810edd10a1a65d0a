/*
 * Extends a waypoint with speed, elevation, timestamp, accumulated distance and accumulated
 * duration, all kept as strings; ProfilePoiGpsDataData holds one as gpsDataData.
 */
package tw.com.velrenia.ipoi;

import java.io.Serializable;

public class GpsDataData extends GpsWayPointData implements Serializable {
	
	public String speed;
	public String elevation;
	public String timestamp;
	public String accumulatedDistance;
	public String accumulatedDuration;

}
