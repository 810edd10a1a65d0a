/*
 * Plain public-field holder; nothing here computes or checks its values.
 */
package tw.com.velrenia.data;

/**
 * 更新檔描述內容 的 sub-field "attr"
 */

public class IMapUpdateDescAttrData   extends BaseDataModel
{
	public long totalRequiredSize;

	public String checksum;

	public long size;

	public long lastModified;
}
