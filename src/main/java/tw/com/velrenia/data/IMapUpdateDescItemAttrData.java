package tw.com.velrenia.data;

/**
 * 更新檔描述內容 的 sub-sub-field "attr"
 */

public class IMapUpdateDescItemAttrData extends BaseDataModel
{
	public long size;

	public String checksum;

	/**
	 * A String here, while IMapUpdateDescAttrData holds lastModified as a long.
	 */
	public String lastModified;
}
