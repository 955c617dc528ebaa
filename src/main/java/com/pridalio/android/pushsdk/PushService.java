/*
 * Drives push token registration and lookup against a push server, for GCM or XG (TENCENT) tokens.
 * startQuery and startRegister check their arguments, copy them and saved preferences into the
 * static params map and set sdkState. They then either request an XG token, which TokenCallback
 * picks up, or start QueryTask or RegisterTask directly. The tasks read params on a background
 * thread, send through sendRequest and report through fireCallback, which delivers the result and
 * returns sdkState to FINISHED. Because params, prefs and sdkState are shared statics, only one
 * operation runs at a time.
 */
package com.pridalio.android.pushsdk;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.iid.InstanceIDListenerService;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

final class PushService extends PushSdk {

    /**
     * Operation state shared with the tasks and TokenCallback; the start calls accept only IDLE or
     * FINISHED, and fireCallback sets it back to FINISHED.
     */
    static int sdkState = SdkState.IDLE;

    /**
     * Cached per-user preferences from getPreferences; reset, fireCallback and a denied permission
     * clear it, so the next call reopens the file for the current appKey, uid and pushType.
     */
    static SharedPreferences prefs = null;

    /**
     * Shared by every call. Entries written by an earlier call, such as timezoneId, stay until
     * overwritten or removed.
     */
    static HashMap params = new HashMap();

    /**
     * Created by the first call that passes a callback and kept afterwards; fireCallback posts
     * results to it, or runs them inline while it is null.
     */
    static Handler handler = null;

    // for startQuery:
    // options["activity"] - {Activity} current activity
    // options["pushType"] - {String} push type("GCM","TENCENT")
    // options["senderId"] - {String} GCM sender-id (required for GCM)
    // options["accessId"] - {Long} TENCENT access id (required for TENCENT)
    // options["accessKey"] - {String} TENCENT access key (required for TENCENT)
    // options["serverUrl"] - {String} server url (default push server)
    // options["timeout"] - {Double} timeout in seconds(default 30.0)

    public static int startQuery(String appkey, String userId, PushSdk.OnQuery callback, Map options) {
        // Only one query or register may run at a time, since both share params and sdkState.
        if (sdkState != SdkState.IDLE && sdkState != SdkState.FINISHED) {
            return ERROR_ALREADY_IN_PROGRESS;
        }
        if (appkey == null) {
            return ERROR_INVALID_PARAMETERS;
        }
        // An empty appKey is replaced by a fixed placeholder; values stored here stay in params
        // even when a later check returns an error.
        params.put("appKey", appkey.length() > 0 ? appkey : "dev_appKey");    // set appKey
        if (userId == null) {
            return ERROR_INVALID_PARAMETERS;
        }
        params.put("uid", userId.length() > 0 ? userId : "dev_userid");    // set userId
        if (options == null || !options.containsKey("activity")) {
            return ERROR_INVALID_PARAMETERS;
        }
        Context activity = (Context) options.get("activity");
        params.put("activity", activity); // save activity
        String pushType = options.containsKey("pushType") ? (String) options.get("pushType") : "GCM";
        params.put("pushType", pushType);    // set push type
        // senderId is required only for GCM, and accessId and accessKey only for TENCENT; the
        // other type's entries are still copied, possibly as null.
        if (pushType.equals("GCM") && !options.containsKey("senderId")) {
            return ERROR_INVALID_PARAMETERS;
        }
        params.put("senderId", options.get("senderId"));    // save senderId
        if (pushType.equals("TENCENT") && (!options.containsKey("accessId")
                || (!options.containsKey("accessKey")))) {
            return ERROR_INVALID_PARAMETERS;
        }
        params.put("accessId", options.get("accessId"));    // save accessId
        params.put("accessKey", options.get("accessKey"));    // save accessKey
        // Set once the arguments pass, so a missing one leaves no operation running.
        sdkState = SdkState.QUERYING;
        // Without a callback no entry is stored, so fireCallback delivers nothing but still ends
        // the operation.
        if (callback != null) {
            params.put("onQuery", callback);
            ensureHandler();
        }
        params.put("serverUrl", options.containsKey("serverUrl") ? options.get("serverUrl") : "https://push-api.example");    // save serverUrl
        params.put("timeout", options.containsKey("timeout") ? options.get("timeout") : 30.0);    // save timeout
        // Opened only after appKey, uid and pushType are in params, because the file name is built
        // from them.
        SharedPreferences p = getPreferences(activity);    // load previous token
        params.put("token", p.getString("token", null));    // save token
        if (params.get("token") == null)
            params.remove("token");    // none kept: fetched by registerXgPush or QueryTask
        // A TENCENT query with no saved token first asks XG for one, and TokenCallback then starts
        // QueryTask; a GCM query fetches a missing token inside QueryTask.
        if (pushType.equals("TENCENT") && !params.containsKey("token")) {
            return registerXgPush(activity);
        }
        runQuery(activity);
        return 0;
    }

    // for startRegister:
    // options["activity"] - {Activity} current activity
    // options["pushType"] - {String} push type("GCM","TENCENT")
    // options["senderId"] - {String} GCM sender-id (required for GCM)
    // options["accessId"] - {Long} TENCENT access id (required for TENCENT)
    // options["accessKey"] - {String} TENCENT access key (required for TENCENT)
    // options["isNotificationAgreement"] - {Boolean} is notification agreement
    // options["isAdAgreement"] - {Boolean} is advertisement agreement
    // options["isNightAdAgreement"] - {Boolean} is night advertisement agreement
    // options["channel"] - {String} channel
    // options["country"] - {String} country(default "US")
    // options["language"] - {String} language(default "en")
    // options["serverUrl"] - {String} server url (default push server)
    // options["timeout"] - {Double} timeout in seconds(default 30.0)

    public static int startRegister(String appkey, String userId, PushSdk.OnRegister callback, Map options) {
        if (sdkState != SdkState.IDLE && sdkState != SdkState.FINISHED) {
            return ERROR_ALREADY_IN_PROGRESS;
        }
        if (appkey == null) {
            return ERROR_INVALID_PARAMETERS;
        }
        params.put("appKey", appkey.length() > 0 ? appkey : "dev_appKey");    // set appKey
        if (userId == null) {
            return ERROR_INVALID_PARAMETERS;
        }
        params.put("uid", userId.length() > 0 ? userId : "dev_userid");    // set userId
        if (options == null || !options.containsKey("activity")) {
            return ERROR_INVALID_PARAMETERS;
        }
        Context activity = (Context) options.get("activity");
        params.put("activity", activity); // save activity
        String pushType = options.containsKey("pushType") ? (String) options.get("pushType") : "GCM";
        params.put("pushType", pushType);    // set push type
        if (pushType.equals("GCM") && !options.containsKey("senderId")) {
            return ERROR_INVALID_PARAMETERS;
        }
        params.put("senderId", options.get("senderId"));    // save senderId
        if (pushType.equals("TENCENT") && (!options.containsKey("accessId")
                || (!options.containsKey("accessKey")))) {
            return ERROR_INVALID_PARAMETERS;
        }
        params.put("accessId", options.get("accessId"));    // save accessId
        params.put("accessKey", options.get("accessKey"));    // save accessKey
        sdkState = SdkState.REGISTERING;
        if (callback != null) {
            params.put("onRegister", callback);
            ensureHandler();
        }
        params.put("serverUrl", options.containsKey("serverUrl") ? options.get("serverUrl") : "https://push-api.example");    // save serverUrl
        SharedPreferences p = getPreferences(activity);    // load previous token and settings
        // The previously saved token is kept as oldToken; it is not among the names RegisterTask
        // sends.
        params.put("oldToken", p.getString("token", ""));    // keep oldToken
        params.remove("token");    // a new token is fetched for this register
        // Each setting takes the option when given, else the value saved by the last successful
        // register, else a default; for example, no country option and nothing saved gives US.
        params.put("isNotificationAgreement", options.containsKey("isNotificationAgreement") ? options.get("isNotificationAgreement") : p.getBoolean("isNotificationAgreement", false));    // keep isNotificationAgreement
        params.put("isAdAgreement", options.containsKey("isAdAgreement") ? options.get("isAdAgreement") : p.getBoolean("isAdAgreement", false));    // keep isAdAgreement
        params.put("isNightAdAgreement", options.containsKey("isNightAdAgreement") ? options.get("isNightAdAgreement") : p.getBoolean("isNightAdAgreement", false));    // keep isNightAdAgreement
        params.put("channel", options.containsKey("channel") ? options.get("channel") : p.getString("channel", ""));    // keep channel
        params.put("country", options.containsKey("country") ? options.get("country") : p.getString("country", "US"));    // keep country
        params.put("language", options.containsKey("language") ? options.get("language") : p.getString("language", "en"));    // keep language
        params.put("timeout", options.containsKey("timeout") ? options.get("timeout") : 30.0);    // save timeout
        // Kept from an earlier call when present, since params is never cleared; otherwise the
        // device's default zone ID, such as America/New_York.
        if (!params.containsKey("timezoneId"))
            params.put("timezoneId", TimeZone.getDefault().getID());    // set default timezoneId
        // TENCENT always fetches a fresh token from XG here, and the register continues from
        // TokenCallback.
        if (pushType.equals("TENCENT")) {
            return registerXgPush(activity);
        }
        runRegister(activity);
        return 0;
    }

    // get application preference
    static SharedPreferences getPreferences(Context context) {
        // Example: appKey k, uid u and pushType GCM open toast.pushsdk.k.u@GCM; IdListener builds
        // the same name to find the saved GCM token.
        if (prefs == null) {
            prefs = context.getSharedPreferences("toast.pushsdk." + params.get("appKey") + "." + params.get("uid") + "@" + params.get("pushType"), Context.MODE_PRIVATE);
        }
        return prefs;
    }

    // send request and get response
    static JSONObject sendRequest(String url, JSONObject requestBody) throws IOException, JSONException {
        // Converts seconds to milliseconds for both the connect and read timeouts: the default
        // 30.0 gives 30000; the cast needs a Double in params.
        int timeout = (int) ((Double) params.get("timeout") * 1000.0);
        URL u = new URL(url);
        HttpURLConnection conn = (HttpURLConnection) u.openConnection();
        conn.setUseCaches(false);
        conn.setConnectTimeout(timeout);
        conn.setReadTimeout(timeout);
        conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        // A body makes HttpURLConnection send a POST, as RegisterTask does; without one the
        // request is a GET, as QueryTask uses.
        if (requestBody != null) {
            conn.setDoOutput(true);
            BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(conn.getOutputStream());
            bufferedOutputStream.write(requestBody.toString().getBytes());
            bufferedOutputStream.flush();
        }
        JSONObject resObject;
        // Any status other than 200 yields null, which the tasks report as ERROR_SERVER_FAIL.
        switch (conn.getResponseCode()) {
            case HttpURLConnection.HTTP_OK:
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder resString = new StringBuilder();
                for (String resLine = reader.readLine(); resLine != null; resLine = reader.readLine()) {
                    resString.append(resLine);
                }
                resObject = new JSONObject(resString.toString());
                conn.disconnect();
                return resObject;
            default:
                return null;
        }
    }

    // build request parameters from the first 11 names
    static JSONObject buildParams(Map params, String... paramNames) throws JSONException {
        // Reads exactly the first 11 names, the number RegisterTask passes; each value comes from
        // the map, and org.json drops a key whose value is null, so a null token is omitted.
        int i = 0;
        JSONObject resParams = new JSONObject();
        while (i < 11) {
            resParams.put(paramNames[i], params.get(paramNames[i]));
            ++i;
        }
        return resParams;
    }

    // reset static variables
    static void reset() {
        prefs = null;
    }


    // show notification
    static public void showNotification(Context context, String title, String content) {
        final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Every notification uses id 0, so a new one replaces the previous one instead of
        // stacking.
        nm.cancel(0);
        // Tapping opens the app's launch activity, reusing an existing instance and closing
        // activities above it rather than starting another copy.
        Intent intent = new Intent(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
        int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP;
        flags |= Intent.FLAG_ACTIVITY_SINGLE_TOP;
        flags |= Intent.FLAG_ACTIVITY_NEW_TASK;
        flags |= Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS;
        intent.addFlags(flags);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        builder.setDefaults(Notification.DEFAULT_LIGHTS);
        // Vibration pattern: start at once, vibrate 100 ms, pause 200 ms, vibrate 200 ms; the
        // light blinks green, 300 ms on and 1000 ms off.
        builder.setVibrate(new long[]{0, 100, 200, 200});
        builder.setLights(0xFF00FF00, 300, 1000);
        builder.setAutoCancel(true);
        builder.setWhen(System.currentTimeMillis());
        try {
            final PackageManager pm = context.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // A null or empty title falls back to the application label.
            builder.setContentTitle(title == null || title.length() <= 0 ? ai.loadLabel(pm) : title);
            builder.setContentText(content);
            if (ai.icon == 0)
                Log.w("PUSH_SDK", "onMessageReceived,invalid icon(icon must be set in <application> of AndroidManifest.xml)!");
            builder.setSmallIcon(ai.icon);
        } catch (Exception e) {
            // A failed application info lookup is only logged, and the notification is still
            // posted below.
            Log.w("PUSH_SDK", "onMessageReceived,e=" + e);
        }
        nm.notify(0, builder.build());
    }

    // fire callback
    static void fireCallback(String eventName, Object... parameters) {
        // The event name is also the params key under which the start call stored the callback,
        // onQuery or onRegister.
        Object callback = params.get(eventName);
        if (callback != null) {
            Runnable r = new CallbackRunnable(callback, parameters);
            // Posting delivers on the looper chosen in ensureHandler rather than on the thread
            // that produced the result.
            if (handler != null)
                handler.post(r);
            else
                r.run();
        }
        // Cleanup runs whether or not a callback existed, so every result ends the operation and
        // the next start call is accepted.
        params.remove(eventName);
        prefs = null;
        sdkState = SdkState.FINISHED;
    }

    // ensure handler
    private static void ensureHandler() {
        if (handler == null) {
            // Uses the calling thread's looper when it has one, else the main looper, so callbacks
            // reach a thread that processes messages.
            Looper looper = Looper.myLooper();
            if (looper == null) {
                looper = Looper.getMainLooper();
            }
            handler = new Handler(looper);
        }
    }

    // run register
    static void runRegister(Context context) {
        // Each run needs a new task instance, since an AsyncTask executes only once.
        new RegisterTask(context).execute();
    }

    // run query
    static void runQuery(Context context) {
        new QueryTask(context).execute();
    }


    // get token for xgpush
    private static int registerXgPush(Context context) {
        boolean hasPermission = true;
        try {
            // looked up reflectively; permission is assumed when the method is unavailable
            Method canWrite = Settings.System.class.getMethod(
                    "canWrite", Context.class);
            hasPermission = (Boolean) canWrite.invoke(null, context);
        } catch (Exception e) {
        }
        // When denied, the system write-settings screen is opened for this app and the operation
        // ends without firing the callback; the caller sees ERROR_PERMISSION_REQUIRED instead.
        if (!hasPermission) {
            context.startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS,
                    Uri.fromParts("package", context.getPackageName(), null)));
            // The callback key is chosen from sdkState, which the start call set just before
            // calling here.
            params.remove(sdkState == SdkState.REGISTERING ? "onRegister" : "onQuery");
            prefs = null;
            sdkState = SdkState.FINISHED;
            return ERROR_PERMISSION_REQUIRED;
        }

        // accessId must be a Long; the XG result arrives later in TokenCallback, and the 0
        // returned here only means the request was started.
        XGPushConfig.setAccessId(context, (Long) params.get("accessId"));
        XGPushConfig.setAccessKey(context, (String) params.get("accessKey"));
        XGPushManager.registerPush(context, new TokenCallback(context));
        return 0;
    }


    /**
     * Handles an instance ID token refresh by re-registering the last user that registered
     * successfully, using the values RegisterTask saved.
     */
    public static class IdListener extends InstanceIDListenerService {

        @Override
        public void onTokenRefresh() {
            Log.w("PUSH_SDK", "warning,token invalidated!");
            // refresh registration
            SharedPreferences preferences = getSharedPreferences("toast.pushsdk", MODE_PRIVATE);
            // These two keys are written by RegisterTask after a successful register.
            String appKey = preferences.getString("appKey", null);
            String uid = preferences.getString("uid", null);
            String oldToken = getSharedPreferences("toast.pushsdk." + appKey + "." + uid + "@GCM", MODE_PRIVATE).getString("token", null);
            // Re-registration happens only when a saved GCM token exists for that user; otherwise
            // the refresh is only logged.
            if (appKey != null && uid != null && oldToken != null) {
                // params is filled first so getPreferences, if its cache is empty, opens the same
                // per-user file that holds senderId and serverUrl.
                params.put("appKey", appKey);
                params.put("uid", uid);
                params.put("pushType", "GCM");
                preferences = PushService.getPreferences(this);
                HashMap options = new HashMap();
                options.put("activity", this);
                options.put("pushType", "GCM");
                options.put("senderId", preferences.getString("senderId", null));
                options.put("serverUrl", preferences.getString("serverUrl", null));
                // A nonzero result means no task started, for example because another operation is
                // running, so the preferences cache is dropped.
                if (PushService.startRegister(appKey, uid, new RefreshCallback(this), options) != 0)
                    PushService.reset();
            }
        }
    }
}
