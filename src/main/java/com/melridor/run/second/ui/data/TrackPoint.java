/*
 * Wraps a JSONObject holding one GPS sample. Setters write keys through WorkoutRecord.put, and
 * getters read them with a default of 0, so a missing field reads as 0 rather than failing.
 * fromJson wraps the given object itself and toJson returns that same object, so setter changes
 * are visible to any other holder of it. Several keys are write-only here, and two setters use key
 * names that differ from the method name.
 */
package com.melridor.run.second.ui.data;

import org.json.JSONObject;

/**
 * One GPS sample ("sample" of the cloud's gpsDataSample, or an NMEA record read from a watch).
 * x is the longitude and y the latitude.
 */
public class TrackPoint {

	private final JSONObject json;

	public TrackPoint() {
		this(new JSONObject());
	}

	private TrackPoint(JSONObject json) {
		this.json = json;
	}

	/**
	 * The object is wrapped as given and must not be null, since every later read and write goes
	 * straight to it.
	 */
	public static TrackPoint fromJson(JSONObject json) {
		return new TrackPoint(json);
	}

	public JSONObject toJson() {
		return json;
	}

	private void set(String key, Object value) {
		WorkoutRecord.put(json, key, value);
	}

	private float getFloat(String key) {
		// A missing or non-numeric value reads 0; the double is narrowed to float, keeping about
		// seven significant digits.
		return (float) json.optDouble(key, 0);
	}

	public void setTimestamp(int timestamp) {
		set("timestamp", timestamp);
	}

	public float getDistance() {
		return getFloat("accumulatedDistance");
	}

	public void setAccumulatedDistance(float accumulatedDistance) {
		set("accumulatedDistance", accumulatedDistance);
	}

	public float getSpeed() {
		return getFloat("speed");
	}

	public void setSpeed(float speed) {
		set("speed", speed);
	}

	public int getHeartRate() {
		// optInt defaults to 0, so a sample without heart rate reads 0.
		return json.optInt("heartRate");
	}

	public void setHeartRate(int heartRate) {
		set("heartRate", heartRate);
	}

	public float getAltitude() {
		return getFloat("elevation");
	}

	public void setElevation(float elevation) {
		set("elevation", elevation);
	}

	public void setAccumulatedDuration(int accumulatedDuration) {
		set("accumulatedDuration", accumulatedDuration);
	}

	public void setHeading(float heading) {
		set("heading", heading);
	}

	/**
	 * The compass value is stored under the key ecomposs, and anything reading this JSON must use
	 * that spelling.
	 */
	public void setCompass(float compass) {
		set("ecomposs", compass);
	}

	public float getStepCadence() {
		return getFloat("stepCadence");
	}

	public void setStepCadence(float stepCadence) {
		set("stepCadence", stepCadence);
	}

	public float getBikeCadence() {
		return getFloat("bikeCadence");
	}

	/**
	 * setCadence writes bikeCadence, the same key getBikeCadence reads.
	 */
	public void setCadence(float cadence) {
		set("bikeCadence", cadence);
	}

	/**
	 * No setter here writes bikeSpeed, so the value comes only from JSON passed to fromJson,
	 * otherwise 0.
	 */
	public float getBikeSpeed() {
		return getFloat("bikeSpeed");
	}

	public double getX() {
		return json.optDouble("x", 0);
	}

	public void setX(double x) {
		set("x", x);
	}

	public double getY() {
		return json.optDouble("y", 0);
	}

	public void setY(double y) {
		set("y", y);
	}

	/**
	 * Latitude is y and longitude is x, and both default to 0, so a sample with no position reads
	 * as 0,0.
	 */
	public double getLatitude() {
		return getY();
	}

	public double getLongitude() {
		return getX();
	}

	public int getFlag() {
		return json.optInt("flag");
	}

	public void setFlag(int flag) {
		set("flag", flag);
	}

	public int getLap() {
		return json.optInt("lap");
	}

	public void setLap(int lap) {
		set("lap", lap);
	}

	/**
	 * getUnitType and setType share the key type.
	 */
	public int getUnitType() {
		return json.optInt("type");
	}

	public void setType(int type) {
		set("type", type);
	}

	public void setValid(int valid) {
		set("valid", valid);
	}

	public void setGsensorX(float gsensorX) {
		set("gsensorX", gsensorX);
	}

	public void setGsensorY(float gsensorY) {
		set("gsensorY", gsensorY);
	}

	public void setGsensorZ(float gsensorZ) {
		set("gsensorZ", gsensorZ);
	}

	public void setStride(float stride) {
		set("stride", stride);
	}

	public void setStepCount(float stepCount) {
		set("stepCount", stepCount);
	}

	public void setCumulativeElevation(int cumulativeElevation) {
		set("cumulativeElevation", cumulativeElevation);
	}

	public void setIntensityLevel(int intensityLevel) {
		set("intensityLevel", intensityLevel);
	}

	public void setIntensity(int intensity) {
		set("intensity", intensity);
	}

	public void setAscent(float ascent) {
		set("ascent", ascent);
	}

	public void setPressure(float pressure) {
		set("pressure", pressure);
	}

	public void setVerticalSpeed(float verticalSpeed) {
		set("verticalSpeed", verticalSpeed);
	}

	public void setPower(float power) {
		set("power", power);
	}

	public void setSatelliteCount(int satelliteCount) {
		set("satelliteCount", satelliteCount);
	}
}
