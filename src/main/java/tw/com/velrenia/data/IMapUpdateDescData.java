/*
 * Describes one update package; its items array holds IMapUpdateDescItemData entries and stays
 * null until it is assigned.
 */
package tw.com.velrenia.data;

/**
 * 更新檔描述內容
 */

public class IMapUpdateDescData  extends BaseDataModel
{
	public long id;

	public long forAppID;

	public String forAppMajorVer;

	public int notAvailableCause;

	public String message;

	public String oldVer;

	public String ver;

	public long totalSizeRequired;

	public IMapUpdateDescItemData[] items;
}
