/*
 * Static helpers that pass the tag, the message and an optional throwable unchanged to the
 * matching android.util.Log level.
 */
package com.motorola.gallery;

import android.util.Log;

/**
 * The gallery's log: each call writes through android.util.Log.
 */
public class GLog {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }
}
