/*
 * Flat view of one stored POI row, built by the controller's readers; PoiData holds the full
 * object only when QueryPoiData loads it.
 */
package tw.com.velrenia.ipoi;

import java.io.Serializable;

public class LocalProfilePoiGpsDataData implements Serializable {
	
	public ProfilePoiGpsDataData PoiData;
	public String LocalID = null;
	public String PoiID;
	public String PoiName;
	public String X;
	public String Y;
	public Integer CategoryID;
	public Integer ChangeStatus;
	public int Dist;
    
    /**
     * Only the fields set below get defaults; LocalID, PoiID and PoiData stay null until a reader
     * fills them.
     */
    public LocalProfilePoiGpsDataData() {
    	
    	ChangeStatus = 0;  // 0=無變動、1=新增、2=刪除、3=修改
    	Dist = 0;
    	CategoryID = 0;
    	PoiName = "";
    	X = "";
    	Y = "";
    	
    }

}
