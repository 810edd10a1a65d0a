// Stand-in for com.umeng.analytics.MobclickAgent, the Umeng analytics entry point. Nothing is sent
// anywhere: the latest records are kept in memory for tests to read.
package com.umeng.analytics;

import android.content.Context;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class MobclickAgent {
    /** How many records are kept; older ones are dropped. */
    private static final int MAX_RECORDS = 100;
    /** Record id under which a page resume is kept, with the page's class name as "page". */
    public static final String RESUME = "$resume";

    private static final LinkedList<Map.Entry<String, Map<String, String>>> records = new LinkedList<>();

    /** A page (Activity) came to the foreground. */
    public static void onResume(Context context) {
        if (context == null) {
            return;
        }
        Map<String, String> attributes = new LinkedHashMap<>();
        attributes.put("page", context.getClass().getName());
        record(RESUME, attributes);
    }

    /** Event with attributes. */
    public static void onEvent(Context context, String eventId, Map<String, String> attributes) {
        if (context == null || eventId == null || eventId.isEmpty()) {
            return;
        }
        // Values are kept as text, also when a raw map brought in other types.
        Map<String, String> copy = new LinkedHashMap<>();
        if (attributes != null) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) attributes).entrySet()) {
                copy.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
            }
        }
        record(eventId, copy);
    }

    /** Event without attributes. */
    public static void onEvent(Context context, String eventId) {
        if (context == null || eventId == null || eventId.isEmpty()) {
            return;
        }
        record(eventId, new LinkedHashMap<String, String>());
    }

    /** The kept records, oldest first: event id (or RESUME) and its attributes. */
    public static synchronized List<Map.Entry<String, Map<String, String>>> recentEvents() {
        return Collections.unmodifiableList(new ArrayList<>(records));
    }

    private static synchronized void record(String eventId, Map<String, String> attributes) {
        records.addLast(new AbstractMap.SimpleImmutableEntry<String, Map<String, String>>(
                eventId, Collections.unmodifiableMap(attributes)));
        while (records.size() > MAX_RECORDS) {
            records.removeFirst();
        }
    }
}
