/*
 * Holds one weight reading for a member, with mood, comment, input source and sync flags.
 * toJsonString and parseJson mirror twelve keys for a round trip. toInputDataJson builds a
 * different payload: an inputData array with one entry, where the weight is text and the timestamp
 * and timezone come from RunUtils. The constructor starts recordTime and compareTime together, and
 * setRecordTime keeps them equal.
 */
package com.melridor.run.second.data;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.melridor.run.second.util.RunUtils;

public class WeightEntry {

	private long primaryKey;
	private int groupId = 0;
	private int memberId = 0;
	/**
	 * The float widens to double when written. For example, 70.1f is written as a double close to
	 * but not exactly 70.1, and the cast in parseJson restores 70.1f.
	 */
	private float weight = 0;
	private String mood = "";
	private String comment = "";
	private String inputSource = "";
	private Date recordTime;
	private long compareTime;
	
	private boolean isCommit = false;
	private boolean isDelete = false;
	private boolean isModify = false;
	
	public WeightEntry(){
		this.recordTime = new Date();
		this.compareTime = recordTime.getTime();
    }

	public String toJsonString(){
		String jsonString;
		JSONObject jsonObj = new JSONObject();
		// put throws JSONException for a non-finite double, so a NaN weight ends the object at
		// that point and leaves out mood, the times and the flags.
		try{
			jsonObj.put("primaryKey", this.primaryKey);
			jsonObj.put("gid", this.groupId);
			jsonObj.put("memberID", this.memberId);
			jsonObj.put("weight", this.weight);
			jsonObj.put("mood", this.mood);
			jsonObj.put("comment", this.comment);
			jsonObj.put("inputSource", this.inputSource);
			jsonObj.put("timestamp", this.recordTime.getTime());
			jsonObj.put("timestampForCompare", this.compareTime);
			jsonObj.put("isCommit", this.isCommit);
			jsonObj.put("isDelete", this.isDelete);		
			jsonObj.put("isModify", this.isModify);		
		}catch(JSONException ex){
		}
		jsonString = jsonObj.toString();
		return jsonString;
	}
	
	/**
	 * Wraps one entity in a JSONArray under inputData, giving {"inputData":[{...}]}. The weight is
	 * sent as text (72.5f becomes "72.5"), and the time goes through RunUtils.formatDateTimeLocale
	 * plus a separate timezone value. primaryKey, groupId and the flags are not included.
	 */
	public JSONObject toInputDataJson(){
		JSONObject paramsJson = new JSONObject();
		try{
			JSONArray inputDataArray = new JSONArray();
			
			JSONObject entityJson = new JSONObject();
			entityJson.put("memberID", "1");
			entityJson.put("weight", String.valueOf(this.weight));
			entityJson.put("mood", this.mood);
			entityJson.put("comment", this.comment);
			entityJson.put("inputSource", this.inputSource);
			entityJson.put("timestamp", RunUtils.formatDateTimeLocale(this.recordTime));
		    entityJson.put("timezone", RunUtils.getTimeZoneOffset(this.recordTime));
			inputDataArray.put(entityJson);
			
			paramsJson.put("inputData", inputDataArray);
		}catch(JSONException ex){
		}
		return paramsJson;
	}
	
	/**
	 * optDouble returns NaN for a missing or non-numeric weight, so the float becomes NaN rather
	 * than 0. Other missing values become 0, false or "", and a missing timestamp gives an epoch
	 * Date.
	 */
	public void parseJson(JSONObject json){
		this.primaryKey =  json.optLong("primaryKey");
		this.groupId = json.optInt("gid");
		this.memberId = json.optInt("memberID");
		this.weight = (float) json.optDouble("weight");
		this.mood = json.optString("mood");
		this.comment = json.optString("comment");
		this.inputSource = json.optString("inputSource");
		this.recordTime = new Date(json.optLong("timestamp"));
		this.compareTime = json.optLong("timestampForCompare");
		this.isCommit = json.optBoolean("isCommit");
		this.isDelete = json.optBoolean("isDelete");		
		this.isModify = json.optBoolean("isModify");		
	}

	public long getPrimaryKey() {
		return primaryKey;
	}

	public void setPrimaryKey(long primaryKey) {
		this.primaryKey = primaryKey;
	}
	
	public int getGroupId() {
		return groupId;
	}

	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}

	public int getMemberId() {
		return memberId;
	}

	public void setMemberId(int memberId) {
		this.memberId = memberId;
	}

	public float getWeight() {
		return weight;
	}

	public void setWeight(float weight) {
		this.weight = weight;
	}

	public String getMood() {
		return mood;
	}

	public void setMood(String mood) {
		this.mood = mood;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}
	
	public String getInputSource() {
		return inputSource;
	}

	public void setInputSource(String inputSource) {
		this.inputSource = inputSource;
	}

	public Date getRecordTime() {
		return recordTime;
	}

	/**
	 * A null Date throws NullPointerException when compareTime is derived. The stored Date is the
	 * caller's own object, so mutating it later changes recordTime but not compareTime.
	 */
	public void setRecordTime(Date recordTime) {
		this.recordTime = recordTime;
		this.compareTime = recordTime.getTime();
	}
	
	/**
	 * Returns compareTime, which parseJson reads from timestampForCompare independently of
	 * timestamp.
	 */
	public long getDateTime(){
		return this.compareTime;
	}
	
	public boolean isCommit(){
		return this.isCommit;
	}
	public void setCommit(boolean bValue){
		this.isCommit = bValue;
	}

	public boolean isDelete() {
		return isDelete;
	}

	public void setDelete(boolean isDelete) {
		this.isDelete = isDelete;
	}

	public boolean isModify() {
		return isModify;
	}

	public void setModify(boolean isModify) {
		this.isModify = isModify;
	}

}
