/*
 * Base for the waypoint types; x and y are strings that the controller copies unchanged into the
 * _IPOI_X and _IPOI_Y columns.
 */
package tw.com.velrenia.ipoi;

import java.io.Serializable;

import tw.com.velrenia.data.BaseDataModel;

public class GpsWayPointData extends BaseDataModel implements Serializable {
		
	public String x;
	public String y;
	public Integer type;
	
}
