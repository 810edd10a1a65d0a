/*
 * One thumbnail variant, given by its source string and its width and height.
 */
package tw.com.velrenia.ipoi;

import java.io.Serializable;

import tw.com.velrenia.data.BaseDataModel;

public class MediaThumbnailSize extends BaseDataModel implements Serializable {

	public String source;
	public Integer width;
	public Integer height;
	
}
