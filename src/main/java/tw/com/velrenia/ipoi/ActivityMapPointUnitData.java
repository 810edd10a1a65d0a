/*
 * Adds a media description, media URL and thumbnails to a waypoint, and fills the
 * mapPointUnitArray list of a stored POI.
 */
package tw.com.velrenia.ipoi;

import java.io.Serializable;

public class ActivityMapPointUnitData extends GpsWayPointData implements Serializable {

	public String mediaDescription;
	public String mediaUrl;
	public MediaThumbnailData mediaThumbnails;
	
}
