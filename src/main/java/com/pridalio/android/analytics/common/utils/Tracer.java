/*
 * Sends notice to Log.i and error to Log.e; error turns a null message into "null".
 */
package com.pridalio.android.analytics.common.utils;

import android.util.Log;

public class Tracer {

    public static void notice(String tag, String message) {
        Log.i(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }
}
