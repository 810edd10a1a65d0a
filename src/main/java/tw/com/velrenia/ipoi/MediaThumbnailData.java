/*
 * Groups three thumbnail sizes of one media item, each a MediaThumbnailSize with its own source,
 * width and height.
 */
package tw.com.velrenia.ipoi;

import java.io.Serializable;

import tw.com.velrenia.data.BaseDataModel;

public class MediaThumbnailData extends BaseDataModel implements Serializable {
	
	public MediaThumbnailSize twofourzero;
    public MediaThumbnailSize ninezero;
    public MediaThumbnailSize onethreezero;

}
