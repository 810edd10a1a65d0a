// Stand-in for the vendor's cloud servers: imported GPX and FIT tracks made into activities.
package com.melridor.standin.cloud;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class TrackFiles {

	private TrackFiles() {
	}

	private static Element child(Element e, String name) {
		for (Element c : e == null ? new ArrayList<Element>() : e.getChildren())
			if (c.getName().equals(name))
				return c;
		return null;
	}

	private static String text(Element e, String name) {
		Element c = child(e, name);
		return c == null ? "" : c.getTextTrim();
	}

	/** A GPX track (as the app's tracker writes it): title, type and start from its extensions, the rest from its points. */
	static JSONObject fromGpx(byte[] data) throws Exception {
		Element trk = child(new SAXBuilder().build(new ByteArrayInputStream(data)).getRootElement(), "trk");
		Element ext = child(trk, "extensions"), stats = child(ext, "stats");
		List<double[]> points = new ArrayList<double[]>();
		for (Element seg : trk.getChildren())
			for (Element p : seg.getName().equals("trkseg") ? seg.getChildren() : new ArrayList<Element>())
				if (p.getName().equals("trkpt"))
					points.add(new double[] {Double.parseDouble(p.getAttributeValue("lat")), Double.parseDouble(p.getAttributeValue("lon")),
							text(p, "ele").isEmpty() ? 0 : Double.parseDouble(text(p, "ele")),
							OffsetDateTime.parse(text(p, "time")).toEpochSecond()});
		if (points.isEmpty())
			throw new IllegalArgumentException("the track has no points");
		JSONObject a = new JSONObject().put("title", text(trk, "name"))
				.put("typeID", text(ext, "typeID").isEmpty() ? 1 : Integer.parseInt(text(ext, "typeID")))
				.put("sourceName", text(ext, "sourceName").isEmpty() ? "GPX" : text(ext, "sourceName"))
				.put("timezone", text(ext, "timezone"))
				.put("startTime", text(stats, "startTime").isEmpty() ? time(points.get(0)[3]) : text(stats, "startTime"));
		return track(a, points, text(stats, "calories").isEmpty() ? 0 : (int) Double.parseDouble(text(stats, "calories")));
	}

	private static String time(double epochSeconds) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date((long) epochSeconds * 1000));
	}

	/** Samples and stats from points {lat, lon, elevation, epoch seconds}: distance along them, time from first to last. */
	private static JSONObject track(JSONObject a, List<double[]> points, int calories) throws JSONException {
		JSONArray sample = new JSONArray();
		double distance = 0, maxElevation = -Double.MAX_VALUE;
		double[] first = points.get(0), last = first;
		for (double[] p : points) {
			double step = meters(last, p);
			distance += step;
			maxElevation = Math.max(maxElevation, p[2]);
			sample.put(new JSONObject().put("x", p[1]).put("y", p[0]).put("elevation", p[2]).put("timestamp", (long) p[3])
					.put("accumulatedDistance", distance).put("accumulatedDuration", (long) (p[3] - first[3]))
					.put("speed", p[3] > last[3] ? step / (p[3] - last[3]) * 3.6 : 0));
			last = p;
		}
		long duration = (long) (last[3] - first[3]);
		return a.put("sample", sample).put("lapStatsData", new JSONArray()).put("stats", new JSONObject()
				.put("distance", distance).put("duration", duration).put("calories", calories).put("maxElevation", maxElevation)
				.put("avgSpeed", duration > 0 ? distance / duration * 3.6 : 0));
	}

	/** Great-circle distance in metres. */
	private static double meters(double[] a, double[] b) {
		double dLat = Math.toRadians(b[0] - a[0]), dLon = Math.toRadians(b[1] - a[1]);
		double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(h));
	}

	/** A FIT activity file: its record messages (20) give the points, its session message (18) the sport and totals. */
	static JSONObject fromFit(byte[] d) throws Exception {
		if (d.length < 12 || !new String(d, 8, 4, "US-ASCII").equals(".FIT"))
			throw new IllegalArgumentException("not a FIT file");
		int pos = d[0] & 0xff, end = pos + (int) read(d, 4, 4, false);
		Map<Integer, int[]> defs = new HashMap<Integer, int[]>();
		List<double[]> points = new ArrayList<double[]>();
		Map<Integer, Long> session = null;
		while (pos < end) {
			int header = d[pos++] & 0xff;
			if ((header & 0xc0) == 0x40) {
				// definition: reserved, architecture, global number, field count, fields (number, size, type)
				int n = d[pos + 4] & 0xff, dev = (header & 0x20) != 0 ? d[pos + 5 + 3 * n] & 0xff : 0;
				int[] def = new int[3 + 2 * n];
				def[0] = (int) read(d, pos + 2, 2, d[pos + 1] == 1);
				def[1] = d[pos + 1];
				for (int i = 0; i < n; i++) {
					def[3 + 2 * i] = d[pos + 5 + 3 * i] & 0xff;
					def[4 + 2 * i] = d[pos + 6 + 3 * i] & 0xff;
				}
				pos += 5 + 3 * n + ((header & 0x20) != 0 ? 1 + 3 * dev : 0);
				for (int i = 0; i < dev; i++)
					def[2] += d[pos - 3 * dev + 3 * i + 1] & 0xff;
				defs.put(header & 0x0f, def);
			} else {
				int[] def = defs.get((header & 0x80) != 0 ? (header >> 5) & 3 : header & 0x0f);
				Map<Integer, Long> fields = new HashMap<Integer, Long>();
				for (int i = 3; i < def.length; i += 2) {
					if (def[i + 1] <= 4) {
						long v = read(d, pos, def[i + 1], def[1] == 1);
						if (v != (1L << (8 * def[i + 1])) - 1 && v != 0x7fffffffL)
							fields.put(def[i], v);
					}
					pos += def[i + 1];
				}
				pos += def[2];
				if (def[0] == 20 && fields.containsKey(0) && fields.containsKey(1) && fields.containsKey(253))
					points.add(new double[] {(int) (long) fields.get(0) * 180.0 / 2147483648.0, (int) (long) fields.get(1) * 180.0 / 2147483648.0,
							fields.containsKey(2) ? fields.get(2) / 5.0 - 500 : 0, fields.get(253) + 631065600});
				else if (def[0] == 18)
					session = fields;
			}
		}
		if (points.isEmpty() && session == null)
			throw new IllegalArgumentException("no records or session in the FIT file");
		long start = session != null && session.containsKey(2) ? session.get(2) + 631065600 : (long) points.get(0)[3];
		JSONObject a = new JSONObject().put("title", "FIT " + time(start)).put("sourceName", "GoWatch790").put("startTime", time(start))
				.put("typeID", session == null ? 10 : fitSport(session.containsKey(5) ? session.get(5).intValue() : 0));
		if (!points.isEmpty())
			track(a, points, 0);
		else
			a.put("stats", new JSONObject());
		JSONObject stats = a.getJSONObject("stats");
		if (session != null) {
			if (session.containsKey(9))
				stats.put("distance", session.get(9) / 100.0);
			if (session.containsKey(7))
				stats.put("duration", session.get(7) / 1000);
			if (session.containsKey(11))
				stats.put("calories", session.get(11));
		}
		return a;
	}

	private static long read(byte[] d, int pos, int size, boolean bigEndian) {
		long v = 0;
		for (int i = 0; i < size; i++)
			v |= (long) (d[pos + (bigEndian ? size - 1 - i : i)] & 0xff) << (8 * i);
		return v;
	}

	/** FIT sport to the app's typeID. */
	private static int fitSport(int sport) {
		switch (sport) {
		case 1: return 1;
		case 2: return 2;
		case 5: return 3;
		case 17: return 8;
		case 31: return 7;
		default: return 10;
		}
	}
}
