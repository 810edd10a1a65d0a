/*
 * Holds one account's settings as public fields with no logic. The boolean flags default to false,
 * and the ids and regValidUntil default to 0.
 */
package tw.com.velrenia.data;

/**
 * 帳號設定資料
 */

public class ProfileAccountSettingData extends BaseDataModel {
    public int id;

    public String account;

    public String username;

    public String password;

    public String serviceProvider;

    public boolean enable;

    public boolean poiPost;

    public boolean activityPost;

    public boolean routePost;

    public boolean videoPost;

    public int ownerGID;

    public long regValidUntil;
}
