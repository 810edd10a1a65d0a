/*
 * Scans free text for geo: URIs, phone-number-like runs and Taiwanese-style address fragments, and
 * turns each accepted match into a GeoProfilePoiGpsDataData. Newlines are first flattened to
 * spaces. One combined regex is then walked with find(), and the capturing group that matched
 * decides the kind of POI. A geo: URI with 0,0 coordinates and a "q" parameter is parsed again,
 * recursively, on that query text. If nothing is accepted, one entry whose name is the whole
 * flattened text is returned, so the result is never empty.
 */
package tw.com.velrenia.geo;

import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tw.com.velrenia.util.HelperUtil;

public class PoiFreeTextParser {
	private static final String	_LOG_TAG = "PoiFreeTextParser";
	
	private static int MIN_TEL_DIGITS = 5;
	private static int MIN_ADDR_LENGTH = 2;
	private static int MAX_HITS = 10;

	private PoiFreeTextParser() {
	}
	
	public static ArrayList<GeoProfilePoiGpsDataData> parse(CharSequence text, int max_hits) {
	    ArrayList<GeoProfilePoiGpsDataData> retval = new ArrayList<GeoProfilePoiGpsDataData>();
	    Pattern RN_PAT = Pattern.compile("(\\n|\\n )");
	    Pattern TEL_NUM_REMOVE_SYMBOL_PAT = Pattern.compile("[\\+\\-\\(\\)]");
	    // Group 1 is a geo: URI up to the next whitespace, group 2 a 3 to 20 character number run
	    // with an optional leading plus, and group 3 the whole address; groups 4 to 12 are its
	    // city, district, county, township, village and road parts, which
	    // isAddrContainsOnlyNumberOrRoom inspects.
	    Pattern ALL_PAT = Pattern.compile("(geo:\\S*)|(\\+[\\d-\\(\\)]{3,20}|[\\d-\\(\\)]{3,20})|((\\w{1,2}市)?(\\w{1,4}區)?(\\w{1,3}縣)?(\\w{1,3}鄉|\\w{1,3}鎮)?(\\w{1,3}里)?(\\w{1,3}鄰)?(\\w{1,3}村(\\w*))?(\\w{1,4}(路(\\s*\\w{1,2}\\s*段)?|街|臨))?(\\s*\\w{1,4}\\s*巷)?(\\s*\\w{1,4}\\s*弄)?(\\s*\\w{1,4}\\s*號(\\s*\\w{1,3}\\s*樓)?)?((之\\s*\\w{1,2})|(\\s*\\w{1,2}\\s*室|座))?)");
	    
	    // split by '\n' or '\n '
	    CharSequence text2 = RN_PAT.matcher(text).replaceAll(" ");
	    
	    Matcher m = ALL_PAT.matcher(text2);
	    GeoProfilePoiGpsDataData poi = null;
	    while(m.find()) {
	        poi = null;
	        // Every piece of the address alternative is optional, so find() also reports
	        // zero-length matches between real hits; they are skipped here.
	        if(m.group().length() == 0)
	            continue;
	        
	        String geo_uri = m.group(1);
	        if(geo_uri != null) {
	            try {
	                GeoUri g = GeoUri.parse(Uri.parse(geo_uri));
	                HashMap<String, String> map = g.getGeoExtraParams();
	                poi = g.getProfilePoiGpsDataData();
	                if(map != null) {
	                    String ref = map.get("q");
	                    // Coordinates of exactly 0,0 count as no location, so the q text is parsed
	                    // instead and poi is cleared so the URI itself is not added.
	                    if(ref != null && poi.gpsDataData.y == 0 && poi.gpsDataData.x == 0) {
	                        retval.addAll(parse(ref, max_hits));
	                        poi = null;
	                    }
	                }
	            } catch (IllegalArgumentException e) {
                    HelperUtil.LogW(_LOG_TAG, "GeoURI parsing error - parse()");
	                continue;
	            }
	            
	        } else {
	            String tel = m.group(2);
	            if(tel != null) {
	                String tel2 = TEL_NUM_REMOVE_SYMBOL_PAT.matcher(tel).replaceAll("");
	                // Digits are counted after stripping plus, hyphen and parentheses: 02-123456
	                // becomes 02123456 (8 > 5) and is kept, while 12-345 becomes 12345 (5, not >
	                // 5) and is dropped.
	                if(tel2.length() > MIN_TEL_DIGITS) {
	                    poi = new GeoProfilePoiGpsDataData();
	                    poi.tel = tel2;
	                }                
	            } else {
	                String addr = m.group(3);
	                if(addr != null) {
	                    // The address must be longer than MIN_ADDR_LENGTH and contain a
	                    // city-to-road part, so a match like 12號3樓 (length 5, only number and
	                    // floor parts) is rejected.
	                    if(addr.length() > MIN_ADDR_LENGTH && !isAddrContainsOnlyNumberOrRoom(m)) {
	                        poi = new GeoProfilePoiGpsDataData();
	                        poi.address = addr;
	                    }
	                } else {
	                    assert false; // this code should NOT enter here
	                }
	            }
	        }
	        
	        if(poi == null)
	            continue;
            retval.add(poi);
            // The size check runs after the add, so up to max_hits + 1 entries can come back from
            // this loop.
            if(retval.size() > max_hits) {
                break;
            }
	    }
	    
	    if(retval.size() == 0) {
	        poi = new GeoProfilePoiGpsDataData();
	        poi.name = text2.toString();
	        retval.add(poi);
	    }
	    
	    return retval;
	}

    /**
     * Returns true when none of groups 4 to 12 took part, i.e. the match holds only lane, alley,
     * number, floor or room parts.
     */
    private static boolean isAddrContainsOnlyNumberOrRoom(Matcher m) {
        if(m.group(4) != null || m.group(5)!= null || m.group(6) != null || m.group(7) != null
        		|| m.group(8) != null || m.group(9) != null || m.group(10) != null
        		|| m.group(11) != null || m.group(12) != null)
            return false;
        else
            return true;
    }
	
	public static ArrayList<GeoProfilePoiGpsDataData> parse(CharSequence text) {
	    return parse(text, MAX_HITS);
	}
}
