package com.pridalio.android.analytics.ui;

import android.content.Context;

/**
 * Keeps the application context that the analytics UI looks its resources up in.
 */
public class ResourceUtil {

    private static Context context = null;

    public static void initialize(Context ctx) {
        context = ctx.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
