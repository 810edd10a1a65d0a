package tw.com.velrenia.geo;

import android.net.Uri;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class implements functionality for extracting data from geo: URI and their
 * later conversion to different representations.
 */
public class GeoUri {

	/**
	 * The scheme is also used as the prefix when the output URIs are built.
	 */
	private static final String SCHEME_GEO = "geo";
	/**
	 * These minimum-length constants affect parsing. Only the string minimum is used: a parameter
	 * string must be longer than 3 chars to be parsed at all.
	 */
	private static final int MIN_MEANINGFUL_PARAM_VALUE = 3;
	private static final int MIN_MEANINGFUL_PARAMS_STRING = 3;

	/**
	 * The patterns are compiled lazily on first use. The unsynchronized init can compile twice
	 * under races, which gives the same result.
	 */
	private static Pattern rfc5870Pattern = null;
	private static Pattern googleMapsPattern = null;
	private static Pattern dotRemoverPattern = null;

	private Uri uri;
	protected GeoProfilePoiGpsDataData profilePoiGpsDataData = null;
	protected HashMap<String, String> geoExtraParams = null;
	protected String title = null;
	protected String stringUriRfc5870 = null;
	protected String stringUriGoogleMaps = null;

	/**
	 * Default c-tor - private so this class can be only instantiated through
	 * parse methods below
	 */
	private GeoUri() {
		// noop
	}

	/**
	 * Parses the given URI and extracts relevant geo data
	 * 
	 * @param uri
	 *            the geo: Uri to proccess
	 * @return Returns Object of this class with all the data parsed
	 * @throws IllegalArgumentException
	 *             When there's an error during URI parsing
	 */
	public static GeoUri parse(Uri uri) throws IllegalArgumentException {
		// The asserts only run when assertions are enabled. Without them a null scheme does not
		// fail here.
		assert (uri.getScheme().equals(SCHEME_GEO));
		assert (uri.isAbsolute());

		if (dotRemoverPattern == null) {
			dotRemoverPattern = Pattern.compile("\\.");
		}

		GeoUri retObj = new GeoUri();
		retObj.uri = uri;

		// The RFC 5870 form is tried first: "lat,lon[,alt];params". If that fails, the Google Maps
		// form "lat,lon[,alt]?q=text" is tried. If both fail, IllegalArgumentException is thrown.
		String schemaSpecificPart = uri.getSchemeSpecificPart();
		if (rfc5870Pattern == null) {
			// Latitude allows 1–2 integer digits and longitude 1–3, each with an optional
			// minus sign. Group 8 is the optional altitude and group 9 is
			// everything after ';'.
			rfc5870Pattern = Pattern
					.compile("(-?\\d{1,2}(\\.)?(\\d){0,9}).*?,(-?\\d{1,3}(\\.)?(\\d){0,9}).*?(,(\\d{1,6})){0,1}.*?;(.*)");
		}
		Matcher m = rfc5870Pattern.matcher(schemaSpecificPart);
		if (m.matches()) {
			retObj.profilePoiGpsDataData = new GeoProfilePoiGpsDataData();
			// The value is rounded to 6 decimals and then the dot is removed, giving integer
			// millionths: "25.0339639" becomes "25.033964", then 25033964. %.6f is formatted
			// with Locale.US so the decimal point is always '.'.
			retObj.profilePoiGpsDataData.gpsDataData.y = Integer
					.valueOf(dotRemoverPattern.matcher(
							String.format(Locale.US, "%.6f",
									Double.valueOf(m.group(1)).doubleValue()))
							.replaceAll(""));// 四捨五入
			retObj.profilePoiGpsDataData.gpsDataData.x = Integer
					.valueOf(dotRemoverPattern.matcher(
							String.format(Locale.US, "%.6f",
									Double.valueOf(m.group(4)).doubleValue()))
							.replaceAll(""));// 四捨五入
			// Altitude is scaled the same way: "12" becomes "12.000000", then 12000000. Without an
			// altitude it is 0.
			retObj.profilePoiGpsDataData.gpsDataData.elevation = (m.group(8) != null) ? Integer
					.valueOf(dotRemoverPattern
							.matcher(
									String.format(Locale.US, "%.6f", Double.valueOf(m
											.group(8)).doubleValue()))
							.replaceAll("")).intValue() : 0;// 四捨五入
			retObj.extractParams(m.group(9));
		} else {
			if (googleMapsPattern == null) {
				// Same as the RFC pattern, but parameters, if any, follow '?'. Group 9 catches a "q="
				// prefix and group 10 the remainder.
				googleMapsPattern = Pattern
						.compile("(-?\\d{1,2}(\\.)?(\\d){0,9}).*?,(-?\\d{1,3}(\\.)?(\\d){0,9}).*?(,(\\d{1,6})){0,1}.*?(?:\\?(q=){0,1}|$)(.*)");
			}
			Matcher m2 = googleMapsPattern.matcher(schemaSpecificPart);
			if (m2.matches()) {
				retObj.profilePoiGpsDataData = new GeoProfilePoiGpsDataData();
				retObj.profilePoiGpsDataData.gpsDataData.y = Integer
						.valueOf(dotRemoverPattern.matcher(
								String.format(Locale.US, "%.6f",
										Double.valueOf(m2.group(1))
												.doubleValue())).replaceAll(""));// 四捨五入
				retObj.profilePoiGpsDataData.gpsDataData.x = Integer
						.valueOf(dotRemoverPattern.matcher(
								String.format(Locale.US, "%.6f",
										Double.valueOf(m2.group(4))
												.doubleValue())).replaceAll(""));// 四捨五入
				retObj.profilePoiGpsDataData.gpsDataData.elevation = (m2
						.group(8) != null) ? Integer.valueOf(dotRemoverPattern
						.matcher(
								String.format(Locale.US, "%.6f", Double.valueOf(m2.group(8))
										.doubleValue())).replaceAll(""))
						.intValue() : 0;// 四捨五入
				// Without "q=", the tail is parsed as key=value pairs. With it, the whole tail
				// becomes the single "q" entry.
				if (m2.group(9) == null) {
					retObj.extractParams(m2.group(10));
				} else {
					assert (retObj.geoExtraParams == null);
					retObj.geoExtraParams = new HashMap<String, String>();
					// URLDecoder.decode turns '+' into a space before the trim.
					retObj.geoExtraParams.put("q", URLDecoder.decode(
							m2.group(10)).trim());
				}
			} else {
				throw new IllegalArgumentException(
						"Parsing failed - syntax error of given geo URI");
			}
		}

		return retObj;
	}

	/**
	 * Wraps existing POI data without copying it, so later changes to the data show up here. uri
	 * stays null.
	 */
	public static GeoUri parse(GeoProfilePoiGpsDataData profilePoiGpsDataData) {
		// Needs real coordinates (neither is -1) or at least a name, tel or address. This is only
		// checked when assertions are on.
		assert ((profilePoiGpsDataData.gpsDataData != null
				&& profilePoiGpsDataData.gpsDataData.x != -1 && profilePoiGpsDataData.gpsDataData.y != -1)
				|| (profilePoiGpsDataData.name != null)
				|| (profilePoiGpsDataData.tel != null) || (profilePoiGpsDataData.address != null));

		GeoUri retObj = new GeoUri();
		retObj.profilePoiGpsDataData = profilePoiGpsDataData;
		return retObj;
	}

	public Uri getUri() {
		return uri;
	}

	public GeoProfilePoiGpsDataData getProfilePoiGpsDataData() {
		return profilePoiGpsDataData;
	}

	public HashMap<String, String> getGeoExtraParams() {
		return geoExtraParams;
	}

	/**
	 * Fills name, tel and photoUrl on the POI. Every other key goes into geoExtraParams, which is
	 * created only when needed. A pair must split into exactly 2 parts on '=', so "a=b=c" and "a"
	 * are dropped. A repeated key keeps its last value. A null paramString throws
	 * NullPointerException.
	 */
	private void extractParams(String paramString) {
		// Strings of 3 chars or fewer, such as "a=b", are ignored.
		if (paramString.length() > MIN_MEANINGFUL_PARAMS_STRING) {
			String[] pairs = paramString.split("(&|;)");
			for (String pair : pairs) {
				String[] kvPair = pair.split("=");
				if (kvPair.length == 2) {
					if (kvPair[0].equals("name")) {
						profilePoiGpsDataData.name = URLDecoder
								.decode(kvPair[1]).trim();
					} else if (kvPair[0].equals("tel")) {
						profilePoiGpsDataData.tel = URLDecoder.decode(kvPair[1])
								.trim();
					} else if (kvPair[0].equals("photoUrl")) {
						profilePoiGpsDataData.photoUrl = URLDecoder.decode(
								kvPair[1]).trim();
					} else {
						if (geoExtraParams == null) {
							geoExtraParams = new HashMap<String, String>();
						}
						geoExtraParams.put(kvPair[0], URLDecoder
								.decode(kvPair[1]).trim());
					}
				}
			}
		}
	}

	/**
	 * The inputs are millionths of a degree: 25033964 gives "25.033964". The format uses
	 * Locale.US, so the decimal mark is always a dot.
	 */
	public static String toCoordinateString(final double lat, final double lon) {
		return new StringBuilder(String.format(Locale.US, "%.06f", lat / 1000000.0))
				.append(",")
				.append(String.format(Locale.US, "%.06f", lon / 1000000.0)).toString();
	}

	public static StringBuilder toCoordinateStringBuilder(final double lat,
			final double lon) {
		return new StringBuilder()
				.append(String.format(Locale.US, "%.06f", lat / 1000000.0)).append(",")
				.append(String.format(Locale.US, "%.06f", lon / 1000000.0));
	}

	/**
	 * Builds both URI strings once and caches them. Without coordinates (either is -1) a POI with a
	 * name, tel or address is placed at 0,0, the form of an unlocated query (geo:0,0?q=...). A POI
	 * with neither builds nothing, and the callers below throw NullPointerException. The cache is
	 * never refreshed after the POI changes.
	 */
	private void prepareUri() {
		if (stringUriRfc5870 == null) {
			assert (stringUriGoogleMaps == null);
			boolean located = profilePoiGpsDataData.gpsDataData != null
					&& profilePoiGpsDataData.gpsDataData.x != -1
					&& profilePoiGpsDataData.gpsDataData.y != -1;// 有經緯度時,才使用其經緯度
			if (located || profilePoiGpsDataData.name != null
					|| profilePoiGpsDataData.tel != null || profilePoiGpsDataData.address != null) {
				int lat = located ? profilePoiGpsDataData.gpsDataData.y : 0;
				int lon = located ? profilePoiGpsDataData.gpsDataData.x : 0;
				StringBuilder sbrfc5870 = toCoordinateStringBuilder(lat, lon);
				StringBuilder sbGoogleMaps = toCoordinateStringBuilder(lat, lon);

				sbrfc5870.insert(0, SCHEME_GEO + ":");
				sbGoogleMaps.insert(0, SCHEME_GEO + ":");
				sbrfc5870.append(";");
				sbGoogleMaps.append("?q=");
				// Marks where parameters start, just after the ';'. The Google form is 2 chars
				// longer because "?q=" is 3 chars against 1 for ';'.
				int gpsLength = sbrfc5870.length();
				if (profilePoiGpsDataData.name != null) {
					String nameToAppend = URLEncoder
							.encode(profilePoiGpsDataData.name);
					sbrfc5870.append("&name=").append(nameToAppend);
					sbGoogleMaps.append("+").append(nameToAppend);
					// The title comes from the first non-null of name, address, tel. An earlier
					// title, such as one from a previous call, is kept.
					if (title == null) {
						title = profilePoiGpsDataData.name;
					}
				}
				if (profilePoiGpsDataData.address != null) {
					String addToAppend = URLEncoder
							.encode(profilePoiGpsDataData.address);
					sbrfc5870.append("&address=").append(addToAppend);
					sbGoogleMaps.append("+").append(addToAppend);
					if (title == null) {
						title = profilePoiGpsDataData.address;
					}
				}
				if (profilePoiGpsDataData.tel != null) {
					String telToAppend = URLEncoder
							.encode(profilePoiGpsDataData.tel);
					sbrfc5870.append("&tel=").append(telToAppend);
					sbGoogleMaps.append("+").append(telToAppend);
					if (title == null) {
						title = profilePoiGpsDataData.tel;
					}
				}
				// photoUrl goes only into the RFC form.
				if (profilePoiGpsDataData.photoUrl != null) {
					String photoToAppend = URLEncoder
							.encode(profilePoiGpsDataData.photoUrl);
					sbrfc5870.append("&photoUrl=").append(photoToAppend);
				}
				// 移除第一個參數前多餘的分隔字元
				if (sbrfc5870.length() > gpsLength) {
					sbrfc5870.deleteCharAt(gpsLength);
				}
				if (sbGoogleMaps.length() > gpsLength + 2) {
					sbGoogleMaps.deleteCharAt(gpsLength + 2);
				}
				stringUriRfc5870 = sbrfc5870.toString();
				stringUriGoogleMaps = sbGoogleMaps.toString();
			}
		}
	}

	@Override
	public String toString() {
		prepareUri();
		// Throws NullPointerException when prepareUri built nothing.
		return stringUriGoogleMaps.toString();
	}

	public String toStringRfc5870() {
		prepareUri();
		return stringUriRfc5870.toString();
	}

	public String getTitle() {
		prepareUri();
		return title;
	}

	/**
	 * title is inserted without HTML escaping and is "null" if none was set.
	 */
	public String getHyperLinkGoogleMaps() {
		prepareUri();
		return "<a href=\"" + stringUriGoogleMaps.toString() + "\">" + title
				+ "</a>";
	}

	public String getHyperLinkRfc5870() {
		prepareUri();
		return "<a href=\"" + stringUriRfc5870.toString() + "\">" + title
				+ "</a>";
	}
}
