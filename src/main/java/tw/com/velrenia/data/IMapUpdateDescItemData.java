/*
 * Plain holder for one update entry; attr stays null until assigned.
 */
package tw.com.velrenia.data;

/**
 * 更新檔描述內容 的 sub-field "items"
 */

public class IMapUpdateDescItemData  extends BaseDataModel
{
	public long id;

	public long iMapUpdateDescID;

	public IMapUpdateDescItemAttrData attr;

	public String url;
}
