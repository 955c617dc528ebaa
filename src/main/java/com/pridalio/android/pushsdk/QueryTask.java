/*
 * Looks up the server's record for this device's token on a background thread and hands it to the
 * onQuery callback as a map, or an error code when the lookup fails.
 */
package com.pridalio.android.pushsdk;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

final class QueryTask extends AsyncTask<Void, Void, Object> {

    final Context context;

    QueryTask(Context context) {
        this.context = context;
    }

    @Override
    protected final Object doInBackground(Void... v) {
        return query();
    }

    private Object query() {
        try {
            // A token loaded from preferences or set by TokenCallback is reused; otherwise a GCM
            // token is requested for the senderId.
            if (!PushService.params.containsKey("token")) {
                InstanceID instanceID = InstanceID.getInstance(context);
                PushService.params.put("token", instanceID.getToken((String) PushService.params.get("senderId"), GoogleCloudMessaging.INSTANCE_ID_SCOPE, null)); // save new token
            }
            // A GET with the token URL-encoded: appKey k, pushType GCM and token a:b give the
            // server URL followed by /push/v1.3/appkey/k/tokens?pushType=GCM&token=a%3Ab.
            JSONObject resObject = PushService.sendRequest(PushService.params.get("serverUrl") +
                            String.format("/push/v1.3/appkey/%s/tokens", PushService.params.get("appKey")) +
                            "?pushType=" +
                            PushService.params.get("pushType") +
                            "&token=" +
                            URLEncoder.encode((String) PushService.params.get("token"), "utf-8"),
                    null);
            // The result is the response's token object, null when it is absent, or an error code.
            return resObject == null ? PushSdk.ERROR_SERVER_FAIL : resObject.optJSONObject("token");
        } catch (Exception e) {
            Log.w("PUSH_SDK", "query,execption=" + e);
            // I/O failures, including the token request, map to ERROR_NETWORK_FAIL, and other
            // exceptions to ERROR_SYSTEM_FAIL.
            return (e instanceof IOException) ? PushSdk.ERROR_NETWORK_FAIL : PushSdk.ERROR_SYSTEM_FAIL;
        }
    }

    @Override
    protected final void onPostExecute(Object res) {
        // Runs on the main thread; the JSON fields are copied into a HashMap so the callback
        // receives plain values.
        if (res instanceof JSONObject) {
            HashMap params = new HashMap();
            for (Iterator it = ((JSONObject) res).keys(); it.hasNext(); ) {
                String key = (String) it.next();
                params.put(key, ((JSONObject) res).opt(key));
            }
            PushService.fireCallback("onQuery", PushSdk.ERROR_NONE, params);
        } else // is an error code or null
            PushService.fireCallback("onQuery", res == null ? PushSdk.ERROR_SERVER_FAIL : (Integer) res, null);
    }
}
