/*
 * Reads device, OS, locale and app-package facts from Android APIs and the given activity, each
 * through its own static getter. getCompleteDeviceInfo calls every getter in turn and packs the
 * results into one JSON string. The package-based getters turn a failed lookup into an exception
 * message instead of a value. The device family is derived from the phone radio type and, failing
 * that, from the physical screen size.
 */
package com.zenlafen.androidbuddy;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo {

    /**
     * Returns null when the package manager cannot find this app's own package name, after
     * printing the stack trace.
     */
    private static PackageInfo getPackageInfo(Activity currentActivity) {
        PackageInfo pInfo = null;
        try {
            pInfo = currentActivity.getPackageManager().getPackageInfo(currentActivity.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return pInfo;
    }


    public static String getAndroidId(Activity activity) {
        return Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getPackageName(Activity activity) {
        return activity.getPackageName();
    }

    public static String getVersionName(Activity activity) {
        String versionName = null;
        try {
            // If getPackageInfo returned null, the field access throws and the catch returns that
            // exception's message in place of a version name.
            versionName = getPackageInfo(activity).versionName;
        } catch (Exception e) {
            e.printStackTrace();
            versionName = e.getMessage();
        }
        return versionName;

    }

    public static String getVersionCode(Activity activity) {
        String versionCode = null;
        try {
            // The integer versionCode is turned into a string so a failed lookup can return the
            // exception message through the same String result.
            versionCode = Integer.toString(getPackageInfo(activity).versionCode);
        } catch (Exception e) {
            e.printStackTrace();
            versionCode = e.getMessage();
        }
        return versionCode;

    }

    public static String getOsVersionRelease() {
        return Build.VERSION.RELEASE;

    }

    public static int getOsVersionNumber() {
        return Build.VERSION.SDK_INT;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getDeviceBrand() {
        return Build.BRAND;
    }

    public static String getDeviceManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getLocaleCountry() {
        return Locale.getDefault().getCountry();
    }

    public static String getLocaleLanguage() {
        // Returns the three-letter ISO 639-2 language code, for example "eng", not the two-letter
        // form.
        return Locale.getDefault().getISO3Language();
    }

    /**
     * Returns "tablet" or "phone"; any device without a phone radio is a tablet, whatever its
     * screen size.
     */
    public static String getDeviceFamily(Activity activity) {
        String family;
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(activity.TELEPHONY_SERVICE);
        if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            family = "tablet";
        } else {
            // estimate the screen diagonal in inches; 7 inches or more counts as a tablet
            Display display = activity.getWindowManager().getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            float widthDpi = metrics.xdpi;
            float heightDpi = metrics.ydpi;
            // Pixels divided by pixels per inch gives inches; for example 1080x1920 at 480 dpi
            // gives 2.25 by 4 inches, a diagonal of about 4.59, so "phone", while 1600x2560 at 320
            // dpi gives 5 by 8, about 9.43, so "tablet".
            float widthInches = metrics.widthPixels / widthDpi;
            float heightInches = metrics.heightPixels / heightDpi;
            double diagonalInches = Math.sqrt(Math.pow(widthInches, 2) + Math.pow(heightInches, 2));
            if (diagonalInches >= 7.0) {
                family = "tablet";
            } else {
                family = "phone";
            }

        }
        return family;
    }

    /**
     * Builds a JSON object with twelve keys, one per getter, and returns its text; if any put
     * throws JSONException the exception message is returned instead of JSON.
     */
    public static String getCompleteDeviceInfo(Activity activity) {
        JSONObject root = new JSONObject();
        String jsonStr = "";
        try {
            root.put("androidId", getAndroidId(activity));
            root.put("packageName", getPackageName(activity));
            root.put("versionName", getVersionName(activity));
            root.put("versionCode", getVersionCode(activity));
            root.put("osVersionRelease", getOsVersionRelease());
            // Stored as a JSON number, unlike versionCode, which is stored as a string.
            root.put("osVersionNumber", getOsVersionNumber());
            root.put("deviceModel", getDeviceModel());
            root.put("deviceBrand", getDeviceBrand());
            root.put("deviceManufacturer", getDeviceManufacturer());
            root.put("localeCountry", getLocaleCountry());
            root.put("localeLanguage", getLocaleLanguage());
            root.put("deviceFamily", getDeviceFamily(activity));
            jsonStr = root.toString();
        } catch (JSONException e) {
            jsonStr = e.getMessage();
        }
        return jsonStr;
    }


}
