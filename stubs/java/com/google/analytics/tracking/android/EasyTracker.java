// Stand-in for Google Analytics v3's EasyTracker (an analytics service that cannot be had here): one shared Tracker that records hits, sends nothing.
package com.google.analytics.tracking.android;

import android.content.Context;

public class EasyTracker extends Tracker {
    private static final EasyTracker INSTANCE = new EasyTracker();

    private EasyTracker() {
    }

    public static EasyTracker getInstance(Context context) {
        // The context goes unused here, unlike GA v3, where the first call reads the app's
        // analytics.xml settings through it.
        return INSTANCE;
    }
}
