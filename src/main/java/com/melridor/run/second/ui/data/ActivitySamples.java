/*
 * Holds an activity's GPS track in the cloud's JSON layout and converts it to and from that
 * layout. The whole track is one point list with one centre, and laps are five fixed slots,
 * indexes 0 to 4, matching the Lap0 to Lap4 accessors. fromJson and toJson both walk exactly five
 * slots. A reply with more laps loses the extras, and one with fewer leaves the other slots as
 * empty lists with centres at 0.
 */
package com.melridor.run.second.ui.data;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The GPS track of an activity (cloud gpsDataSample): all points with the centre of their bounds,
 * and up to five laps with their own points and centres. Centres are x (longitude), y (latitude).
 */
public class ActivitySamples {

	private int id;
	/**
	 * Kept as a boolean but carried in JSON as 1 or 0; any nonzero number reads as true.
	 */
	private boolean elevationCompleted;
	/**
	 * setSample and fromJson replace this reference, and getPoints hands out the live list, so a
	 * caller's later edits show here.
	 */
	private ArrayList<TrackPoint> points = new ArrayList<TrackPoint>();
	/**
	 * Both values are 0 until a setter or parseCenter writes them.
	 */
	private final double[] center = new double[2];
	/**
	 * Always exactly five lists: the constructor adds five, and every later change uses set, never
	 * add or remove.
	 */
	private final ArrayList<ArrayList<TrackPoint>> lapPoints = new ArrayList<ArrayList<TrackPoint>>();
	/**
	 * One x, y pair per lap slot, in the same index order as lapPoints.
	 */
	private final double[][] lapCenters = new double[5][2];

	/**
	 * Fills the five slots so a lap getter returns an empty list instead of failing on a missing
	 * index.
	 */
	public ActivitySamples() {
		for (int i = 0; i < 5; i++) {
			lapPoints.add(new ArrayList<TrackPoint>());
		}
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setElevationCompleted(boolean elevationCompleted) {
		this.elevationCompleted = elevationCompleted;
	}

	public ArrayList<TrackPoint> getPoints() {
		return points;
	}

	public void setSample(ArrayList<TrackPoint> points) {
		this.points = points;
	}

	public void setSamplex(double x) {
		center[0] = x;
	}

	public void setSampley(double y) {
		center[1] = y;
	}

	public double getLatitude() {
		return center[1];
	}

	public double getLongitude() {
		return center[0];
	}

	/**
	 * Replaces slot 0 with the given list itself; the other lap setters do the same for their
	 * slot.
	 */
	public void setSampleLap0(ArrayList<TrackPoint> points) {
		lapPoints.set(0, points);
	}

	public void setSampleLap0x(double x) {
		lapCenters[0][0] = x;
	}

	public void setSampleLap0y(double y) {
		lapCenters[0][1] = y;
	}

	public ArrayList<TrackPoint> getLap0Points() {
		return lapPoints.get(0);
	}

	public double getLap0CenterLatitude() {
		return lapCenters[0][1];
	}

	public double getLap0CenterLongitude() {
		return lapCenters[0][0];
	}

	public void setSampleLap1(ArrayList<TrackPoint> points) {
		lapPoints.set(1, points);
	}

	public void setSampleLap1x(double x) {
		lapCenters[1][0] = x;
	}

	public void setSampleLap1y(double y) {
		lapCenters[1][1] = y;
	}

	public ArrayList<TrackPoint> getLap1Points() {
		return lapPoints.get(1);
	}

	public double getLap1CenterLatitude() {
		return lapCenters[1][1];
	}

	public double getLap1CenterLongitude() {
		return lapCenters[1][0];
	}

	public void setSampleLap2(ArrayList<TrackPoint> points) {
		lapPoints.set(2, points);
	}

	public void setSampleLap2x(double x) {
		lapCenters[2][0] = x;
	}

	public void setSampleLap2y(double y) {
		lapCenters[2][1] = y;
	}

	public ArrayList<TrackPoint> getLap2Points() {
		return lapPoints.get(2);
	}

	public double getLap2CenterLatitude() {
		return lapCenters[2][1];
	}

	public double getLap2CenterLongitude() {
		return lapCenters[2][0];
	}

	public void setSampleLap3(ArrayList<TrackPoint> points) {
		lapPoints.set(3, points);
	}

	public void setSampleLap3x(double x) {
		lapCenters[3][0] = x;
	}

	public void setSampleLap3y(double y) {
		lapCenters[3][1] = y;
	}

	public ArrayList<TrackPoint> getLap3Points() {
		return lapPoints.get(3);
	}

	public double getLap3CenterLatitude() {
		return lapCenters[3][1];
	}

	public double getLap3CenterLongitude() {
		return lapCenters[3][0];
	}

	public void setSampleLap4(ArrayList<TrackPoint> points) {
		lapPoints.set(4, points);
	}

	public void setSampleLap4x(double x) {
		lapCenters[4][0] = x;
	}

	public void setSampleLap4y(double y) {
		lapCenters[4][1] = y;
	}

	public ArrayList<TrackPoint> getLap4Points() {
		return lapPoints.get(4);
	}

	public double getLap4CenterLatitude() {
		return lapCenters[4][1];
	}

	public double getLap4CenterLongitude() {
		return lapCenters[4][0];
	}

	/**
	 * Each point is written through its own toJson, in list order.
	 */
	private static JSONArray toJson(ArrayList<TrackPoint> points) {
		JSONArray array = new JSONArray();
		for (TrackPoint point : points) {
			array.put(point.toJson());
		}
		return array;
	}

	/**
	 * A null array gives an empty list. For example, with a lapSample of two entries, slot 3 reads
	 * optJSONArray(3) as null and gets an empty list.
	 */
	private static ArrayList<TrackPoint> parsePoints(JSONArray array) {
		ArrayList<TrackPoint> points = new ArrayList<TrackPoint>();
		for (int i = 0; array != null && i < array.length(); i++) {
			points.add(TrackPoint.fromJson(array.optJSONObject(i)));
		}
		return points;
	}

	/**
	 * Nests the pair as {"center":{"x":..,"y":..}}, the same nesting parseCenter reads back.
	 */
	private static JSONObject centerJson(double[] xy) {
		JSONObject center = new JSONObject();
		WorkoutRecord.put(center, "x", xy[0]);
		WorkoutRecord.put(center, "y", xy[1]);
		JSONObject bounding = new JSONObject();
		WorkoutRecord.put(bounding, "center", center);
		return bounding;
	}

	/**
	 * A missing bounding object or centre leaves xy untouched. A centre that lacks x or y sets
	 * that value to 0.
	 */
	private static void parseCenter(JSONObject bounding, double[] xy) {
		JSONObject center = bounding == null ? null : bounding.optJSONObject("center");
		if (center != null) {
			xy[0] = center.optDouble("x", 0);
			xy[1] = center.optDouble("y", 0);
		}
	}

	/** The same form as the cloud's gpsDataSample reply. */
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		WorkoutRecord.put(json, "id", id);
		WorkoutRecord.put(json, "elevationCompleted", elevationCompleted ? 1 : 0);
		WorkoutRecord.put(json, "sample", toJson(points));
		WorkoutRecord.put(json, "boundingInfo", centerJson(center));
		JSONArray laps = new JSONArray();
		JSONArray lapBounds = new JSONArray();
		// Always writes five entries, so empty laps appear as [] and unset centres as 0, 0.
		for (int i = 0; i < 5; i++) {
			laps.put(toJson(lapPoints.get(i)));
			lapBounds.put(centerJson(lapCenters[i]));
		}
		WorkoutRecord.put(json, "lapSample", laps);
		WorkoutRecord.put(json, "lapBoundingInfo", lapBounds);
		return json;
	}

	/**
	 * json must not be null. Every field is read with a default, so a sparse reply still yields
	 * all five slots.
	 */
	public static ActivitySamples fromJson(JSONObject json) {
		ActivitySamples samples = new ActivitySamples();
		samples.id = json.optInt("id");
		samples.elevationCompleted = json.optInt("elevationCompleted") != 0;
		samples.points = parsePoints(json.optJSONArray("sample"));
		parseCenter(json.optJSONObject("boundingInfo"), samples.center);
		JSONArray laps = json.optJSONArray("lapSample");
		JSONArray lapBounds = json.optJSONArray("lapBoundingInfo");
		for (int i = 0; i < 5; i++) {
			samples.lapPoints.set(i, parsePoints(laps == null ? null : laps.optJSONArray(i)));
			parseCenter(lapBounds == null ? null : lapBounds.optJSONObject(i), samples.lapCenters[i]);
		}
		return samples;
	}
}
