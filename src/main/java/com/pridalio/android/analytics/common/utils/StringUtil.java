/*
 * Treats null and zero-length strings as empty; a string of spaces is not empty.
 */
package com.pridalio.android.analytics.common.utils;

public class StringUtil {

    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }
}
