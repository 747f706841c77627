package com.torrator.whatsalarm.utils;

import android.util.Log;

import com.torrator.whatsalarm.BuildConfig;

/**
 * Debug logging that is written only in debug builds.
 */
public class MyLog {

    public static void d(String tag, String msg) {
        if (BuildConfig.DEBUG) {
            Log.d(tag, msg);
        }
    }
}
