// Stand-in for Google Analytics v3's Tracker (an analytics service that cannot be had here): records hits, sends nothing.
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    /** Every hit passed to send(), oldest first; tests read (and may clear) it. */
    public static final List<Map<String, String>> HITS =
            Collections.synchronizedList(new ArrayList<Map<String, String>>());

    /**
     * Only stores and logs the hit, unlike GA v3's Tracker, which queues it for dispatch to Google
     * Analytics.
     */
    public void send(Map<String, String> hit) {
        Map<String, String> copy = new HashMap<String, String>(hit);
        HITS.add(copy);
        Log.i("Tracker", "hit (not sent): " + copy);
    }
}
