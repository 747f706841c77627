/*
 * Stand-in for the analytics SDK's tracker, which no registry serves and which reports to a
 * server that is not here. It sends nothing: each hit is only logged.
 */
package com.google.analytics.tracking.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class EasyTracker {
    private static EasyTracker instance;

    public static synchronized EasyTracker getInstance(Context context) {
        if (instance == null) {
            instance = new EasyTracker();
        }
        return instance;
    }

    public void send(Map<String, String> hit) {
        Log.d("EasyTracker", "hit " + hit);
    }
}
