// Stand-in watch, sync side: the daily fitness records and the activities (summary, laps, track points)
// that a watch holds, and its answers to the app's sync commands.
package com.melridor.standin.watch;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Commands are 00 op session ...; a reply's payload is op+1, session, a sub-id or status, data. Lists go out
 * a batch at a time: the next batch (or the end marker, sub-id 7) follows the phone's 40.
 */
public class WatchRecords {

	public static class Fitness {
		public int steps, distance, calories;
		public long time;

		public Fitness(long time, int steps, int distance, int calories) {
			this.time = time;
			this.steps = steps;
			this.distance = distance;
			this.calories = calories;
		}
	}

	public static class Point {
		public double lat, lon;
		public int time, heartRate;
		public float speed, distance;

		public Point(double lat, double lon, int time, float speed, float distance, int heartRate) {
			this.lat = lat;
			this.lon = lon;
			this.time = time;
			this.speed = speed;
			this.distance = distance;
			this.heartRate = heartRate;
		}
	}

	public static class Activity {
		public int start, type = 1, name, duration, steps, heartRate;
		public float distance, speed, calories;
		public final List<float[]> laps = new ArrayList<float[]>();
		public final List<Point> points = new ArrayList<Point>();
		/** Set by the phone's 41 once it has uploaded the activity. */
		public boolean marked;

		public Activity(int start, int duration, float distance, float calories, int steps) {
			this.start = start;
			this.duration = duration;
			this.distance = distance;
			this.calories = calories;
			this.steps = steps;
			speed = duration == 0 ? 0 : distance / duration;
		}

		/** A lap: duration s, distance m, calories, average heart rate. */
		public Activity lap(int duration, float distance, float calories, int heartRate) {
			laps.add(new float[] { duration, distance, calories, heartRate });
			return this;
		}
	}

	public final List<Fitness> fitness = new ArrayList<Fitness>();
	public final List<Activity> activities = new ArrayList<Activity>();
	/** A track-point frame lost on the way: the nth one it sends from now on (counted from 1). */
	public int losePointFrame;
	/** From this command on it answers no command (it hangs mid-sync); -1 never. */
	public int hangAt = -1;
	private boolean hung;
	private final List<byte[]> pending = new ArrayList<byte[]>();
	private int batch, endOp, session;

	/** 820i: the EPO records the phone wrote to it, 73 bytes each. */
	public final List<byte[]> epo = new ArrayList<byte[]>();
	private ByteArrayOutputStream epoRecord;

	/** Answers a sync command; false when the command isn't one of the sync side's. */
	boolean answer(Watch watch, byte[] frame, List<byte[]> out) {
		int op = frame[1] & 0xff, type = (frame[0] & 0xC0) >> 6;
		// 820i EPO: a record comes in a first frame (4D, session, data), middle frames and a last frame
		if (epoRecord != null && type >= 2) {
			epoRecord.write(frame, 1, frame.length - 1);
			if (type == 2) {
				epo.add(epoRecord.toByteArray());
				epoRecord = null;
				send(watch, out, reply(0x4D, 1, 0).array());
			}
			return true;
		}
		if (type == 1 && op == 0x4D) {
			session = frame[2];
			epoRecord = new ByteArrayOutputStream();
			epoRecord.write(frame, 3, frame.length - 3);
			return true;
		}
		hung |= op == hangAt && type == 0;
		if (type != 0 || hung && op != 0x50)
			return type == 0;
		// 820i: a stored pairing (00 01 01 time code) is taken with its status, the phone's clock (09) makes it
		// ready; 4B starts an EPO upload and 60 ends it
		if (watch.model == Watch.Model.W820I && (op == 0x09 || op == 0x4B || op == 0x60 || op == 0x01 && frame.length == 11)) {
			session = frame[2];
			send(watch, out, op == 0x01 ? new byte[] { 0x02, 1 } : op == 0x09 ? new byte[] { 0x13 } : reply(op, 1, 0).array());
			return true;
		}
		if (op != 0x30 && (op < 0x32 || op > 0x45 || op == 0x3A) && op != 0x49)
			return false;
		session = frame.length > 2 ? frame[2] : 0;
		Activity activity = frame.length >= 7 ? find(ByteBuffer.wrap(frame, 3, 4).order(ByteOrder.LITTLE_ENDIAN).getInt()) : null;
		List<byte[]> replies = new ArrayList<byte[]>();
		switch (op) {
		case 0x38:
		case 0x3E:
		case 0x49:
			replies.add(reply(op, 1, 0).array());
			break;
		case 0x41:
			if (activity != null)
				activity.marked = true;
			replies.add(reply(op, 1, 0).array());
			break;
		case 0x43:
			replies.add(reply(op, 0, 4).putInt(fitness.size()).array());
			break;
		case 0x45:
			pending.clear();
			for (Fitness record : fitness)
				// the X-PRO sends the calories before the distance
				pending.add(reply(op, 4, 11).put((byte) 0).putShort((short) record.steps)
						.putShort((short) (watch.model == Watch.Model.XPRO ? record.calories : record.distance))
						.putShort((short) (watch.model == Watch.Model.XPRO ? record.distance : record.calories))
						.putInt((int) (record.time / 1000)).array());
			stream(op, 5);
			break;
		case 0x30:
			pending.clear();
			for (Activity held : activities)
				if (!held.marked)
					pending.add(reply(op, 6, 6).putInt(held.start).put((byte) held.type).put((byte) held.name).array());
			stream(op, 1);
			break;
		case 0x32:
			if (activity == null)
				replies.add(reply(op, 3, 0).array());
			else if (watch.model == Watch.Model.W820I)
				// the 820i's summary: time, distance, speeds, duration and heart rate, no calories or steps
				replies.add(reply(op, 8, 34).putInt(activity.start).putInt(activity.duration).putFloat(activity.distance)
						.putInt(0).putInt(0).putInt((int) activity.speed).putFloat(activity.speed).putInt(activity.duration)
						.put((byte) activity.heartRate).array());
			else {
				// the X-PRO and the CareWatch put the steps where the others put the climb; the CareWatch keeps
				// its duration as a float and its calories as a whole number after it
				boolean xpro = watch.model == Watch.Model.XPRO, care = watch.model == Watch.Model.CARE_WATCH;
				replies.add(reply(op, 13, 42).putInt(activity.start).putInt(activity.duration).putFloat(activity.distance)
						.putFloat(activity.speed).putFloat(0).putInt(xpro || care ? activity.steps : 0)
						.putFloat(care ? activity.duration : activity.calories)
						.putInt(xpro ? 0 : care ? (int) activity.calories : activity.steps).putFloat(0).putFloat(0)
						.put((byte) activity.heartRate).array());
			}
			break;
		case 0x34:
			pending.clear();
			int lapStart = activity == null ? 0 : activity.start;
			for (int i = 0; activity != null && i < activity.laps.size(); i++) {
				float[] lap = activity.laps.get(i);
				ByteBuffer at = reply(op, 10, 34).putInt(lapStart);
				// the 820i sends the steps, the duration as a float, the speed and the top speed, no distance; the
				// X-PRO the heart rate as a float where the others put the calories, then the lap's number
				if (watch.model == Watch.Model.W820I)
					at.putInt(0).putFloat(lap[0]).putFloat(lap[1] / lap[0]).putInt(0).putInt(0).putFloat(lap[1] / lap[0]);
				else
					at.putInt((int) lap[0]).putFloat(lap[1]).putFloat(lap[1] / lap[0]).putInt(0).putInt(0)
							.putFloat(watch.model == Watch.Model.XPRO ? lap[3] : lap[2]);
				pending.add(at.putInt(0).put((byte) (watch.model == Watch.Model.XPRO ? i + 1 : lap[3])).array());
				lapStart += (int) lap[0];
			}
			stream(op, 1);
			break;
		case 0x36:
			replies.add(reply(op, 0, 4).putInt(activity == null ? 0 : activity.points.size() * 3).array());
			break;
		case 0x3C:
			pending.clear();
			int from = ByteBuffer.wrap(frame, 7, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() / 3;
			for (int i = from; activity != null && i < activity.points.size(); i++) {
				Point point = activity.points.get(i);
				// the X-PRO sends the longitude first
				boolean xpro = watch.model == Watch.Model.XPRO;
				ByteBuffer at = reply(op, 12, 33).putInt((int) Math.round((xpro ? point.lon : point.lat) * 1e6))
						.putInt((int) Math.round((xpro ? point.lat : point.lon) * 1e6)).putInt(point.time);
				// the 820i sends the distance, the elevation, then the speed in cm/s; the X-PRO the elevation, the
				// pressure, then the speed in cm/s
				if (watch.model == Watch.Model.W820I || xpro)
					at.putFloat(xpro ? 0 : point.distance).putFloat(0).putShort((short) Math.round(point.speed * 100)).putShort((short) 1);
				else
					at.putFloat(point.speed).putFloat(point.distance).putShort((short) 1).putShort((short) 0);
				pending.add(at.put((byte) point.heartRate).put((byte) 0x40).put((byte) 0).put(new byte[6]).array());
			}
			stream(op, 5);
			break;
		case 0x40:
			break;
		default:
			return false;
		}
		if (op == 0x40 || op == 0x45 || op == 0x30 || op == 0x34 || op == 0x3C)
			replies.addAll(next());
		for (byte[] payload : replies)
			send(watch, out, payload);
		return true;
	}

	private Activity find(int start) {
		for (Activity activity : activities)
			if (activity.start == start)
				return activity;
		return null;
	}

	private ByteBuffer reply(int op, int sub, int size) {
		return ByteBuffer.allocate(3 + size).order(ByteOrder.LITTLE_ENDIAN).put((byte) (op + 1)).put((byte) session)
				.put((byte) sub);
	}

	private void stream(int op, int size) {
		endOp = op;
		batch = size;
	}

	/** The next batch of a list, or its end marker once it is sent out. */
	private List<byte[]> next() {
		List<byte[]> replies = new ArrayList<byte[]>();
		if (batch == 0)
			return replies;
		if (pending.isEmpty()) {
			replies.add(reply(endOp, 7, 1).array());
			batch = 0;
		}
		while (!pending.isEmpty() && replies.size() < batch)
			replies.add(pending.remove(0));
		return replies;
	}

	private void send(Watch watch, List<byte[]> out, byte[] payload) {
		List<byte[]> frames = new ArrayList<byte[]>();
		watch.send(frames, payload);
		boolean point = payload[0] == 0x3D && payload[2] == 12;
		for (byte[] frame : frames)
			if (!point || losePointFrame == 0 || --losePointFrame != 0)
				out.add(frame);
	}
}
