/*
 * Holds login account data (gid, user name, stored password, avatar URL and last update time) and
 * converts it to and from a JSON string. The password is kept in its encoded form: setPassword
 * wraps it in fixed marker strings and passes it through TripleDesCrypto.encrypt, and getPassword
 * reverses both steps.
 */
package com.melridor.run.second.data;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

import com.talribex.config.EnvironmentConfig;
import com.melridor.run.second.ui.data.TripleDesCrypto;

public class UserAccount {
	private long primaryKey;
	private final String encodePrefix = "ACMEencode";
	private final String encodeSuffix = "AddStringForLength";

	private int gid = 0;
	private String userName = "";
	private String password = "";
	private String avatarUrl = "";

	private Long lastUpdateTime = 0L;

	public String toJsonString() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("primaryKey", primaryKey);
			jsonObject.put("gid", gid);
			jsonObject.put("userName", userName);
			jsonObject.put("password", password);
			jsonObject.put("avatarURL", avatarUrl);
			jsonObject.put("lastUpdateTime", lastUpdateTime);
		} catch (JSONException ignored) {
		}
		return jsonObject.toString();
	}

	/**
	 * Copies the password as stored, without calling setPassword, so the JSON must already hold
	 * the encoded form that toJsonString writes.
	 */
	public void parseJson(JSONObject jsonObject) {
		this.primaryKey = jsonObject.optLong("primaryKey");
		this.gid = jsonObject.optInt("gid");
		this.userName = jsonObject.optString("userName");
		this.password = jsonObject.optString("password");
		this.avatarUrl = jsonObject.optString("avatarURL");
		this.lastUpdateTime = jsonObject.optLong("lastUpdateTime");
	}

	public long getPrimaryKey() {
		return primaryKey;
	}

	public void setPrimaryKey(long primaryKey) {
		this.primaryKey = primaryKey;
	}

	public int getGid() {
		return gid;
	}

	/**
	 * Sets gid and derives avatarUrl from it. If EnvironmentConfig throws
	 * UnsupportedEncodingException, a fallback URL is built by URL-encoding the path twice, so gid
	 * 42 gives "profiles%252F42%252Fphoto.thumb.jpg". If that also fails, the avatar becomes "".
	 */
	public void setGidAndAvatar(Context context, int gid) {
		this.gid = gid;
		try {
			this.avatarUrl = EnvironmentConfig.getPhotoThumbUrl(String.valueOf(gid), context);
		} catch (UnsupportedEncodingException e) {
			try {
				this.avatarUrl = "http://res.example/app/get/res/" + URLEncoder.encode(URLEncoder.encode(String.format("profiles/%s/photo.thumb.jpg", String.valueOf(gid)), "UTF-8"), "UTF-8");
			} catch (UnsupportedEncodingException ignored) {
				this.avatarUrl = "";
			}
		}
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getEncodedPassword() {
		return password;
	}

	public String getPassword() {

		try {
			// Removes every occurrence of both markers, including any inside the user's own
			// password. If decrypt throws, the stored string is returned unchanged.
			return TripleDesCrypto.decrypt(this.getEncodedPassword()).replace(this.encodePrefix, "").replace(this.encodeSuffix, "");
		} catch (Exception ignored) {
		}

		return this.getEncodedPassword();
	}

	public void setPassword(String password) {

		// Wraps the password in the markers before encryption. If encrypt throws, the wrapped
		// plaintext, markers included, is stored instead.
		password = this.encodePrefix + password + this.encodeSuffix;

		try {
			this.password = TripleDesCrypto.encrypt(password);
		} catch (Exception ignored) {
			this.password = password;
		}
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public Long getLastUpdateTime() {
		return lastUpdateTime;
	}

	public void setLastUpdateTime(Long lastUpdateTime) {
		this.lastUpdateTime = lastUpdateTime;
	}
}
