/*
 * Stand-in for the Google Analytics service (play-services-analytics does not resolve from Maven
 * Central): it makes trackers whose hits are logged, not sent.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics sInstance;

    /**
     * The context is ignored here, while the library's instance makes use of it.
     */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
