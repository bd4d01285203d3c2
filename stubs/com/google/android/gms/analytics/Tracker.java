/*
 * Stand-in for the Google Analytics tracker: each hit is written to the log under the tag
 * "Tracker" instead of being sent.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private final Map<String, String> mParams = new HashMap<String, String>();

    Tracker(String trackingId) {
        mParams.put("&tid", trackingId);
    }

    public void setScreenName(String screenName) {
        mParams.put("&cd", screenName);
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(mParams);
        hit.putAll(params);
        // Only three fields reach the log, whereas the library sends every parameter of the hit.
        Log.i("Tracker", "Hit " + hit.get("&t") + " " + hit.get("&cd") + " for " + hit.get("&tid"));
    }
}
