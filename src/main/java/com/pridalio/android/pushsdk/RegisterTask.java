/*
 * Registers the current token with the push server on a background thread and, on success, saves
 * the request settings so later calls and IdListener can reuse them. doInBackground reads the
 * shared params filled by startRegister or TokenCallback; onPostExecute writes preferences on the
 * main thread and then reports the result through fireCallback, which ends the operation.
 */
package com.pridalio.android.pushsdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

import org.json.JSONObject;

final class RegisterTask extends AsyncTask<Void, Void, Integer> {

    final Context context;

    RegisterTask(Context context) {
        this.context = context;
    }

    @Override
    protected final Integer doInBackground(Void... v) {
        return register();
    }

    private Integer register() {
        try {
            // startRegister always removes token, so this branch runs unless TokenCallback stored
            // an XG token; for a non-GCM type without one, the token stays null.
            if (!PushService.params.containsKey("token")) {
                String token = null;
                if (PushService.params.get("pushType").equals("GCM")) {
                    InstanceID instanceID = InstanceID.getInstance(context);
                    token = instanceID.getToken((String) PushService.params.get("senderId"), GoogleCloudMessaging.INSTANCE_ID_SCOPE);
                }
                PushService.params.put("token", token); // save new token
            }
            // These 11 names match the fixed count buildParams reads; oldToken is not sent, and
            // appKey goes in the URL instead of the body.
            JSONObject params = PushService.buildParams(PushService.params,
                    "pushType", "uid", "senderId", "isNotificationAgreement", "isAdAgreement", "isNightAdAgreement", "channel", "country", "language", "token", "timezoneId");
            // The body makes this a POST to the same tokens path that QueryTask reads with a GET.
            JSONObject resObject = PushService.sendRequest(PushService.params.get("serverUrl") +
                    String.format("/push/v1.3/appkey/%s/tokens", PushService.params.get("appKey")),
                    params);
            // Success requires a 200 response whose header.isSuccessful is true; a response
            // without a header throws and ends as ERROR_SYSTEM_FAIL.
            if (resObject == null || !resObject.optJSONObject("header").optBoolean("isSuccessful")) {
                return PushSdk.ERROR_SERVER_FAIL;
            }
        } catch (Exception e) {
            Log.w("PUSH_SDK", "register,exception=" + e);
            return (e instanceof IOException) ? PushSdk.ERROR_NETWORK_FAIL : PushSdk.ERROR_SYSTEM_FAIL;
        }
        return PushSdk.ERROR_NONE;
    }

    @Override
    protected final void onPostExecute(Integer res) {
        // Preferences are written only after success, so a failed register leaves the previous
        // token and settings in place.
        if (res == PushSdk.ERROR_NONE) {
            // The shared toast.pushsdk file records the last registered appKey and uid, which
            // IdListener uses to find this user after a token refresh.
            SharedPreferences.Editor editor = context.getSharedPreferences("toast.pushsdk", Context.MODE_PRIVATE).edit();
            editor.putString("appKey", (String) PushService.params.get("appKey"));
            editor.putString("uid", (String) PushService.params.get("uid"));
            editor.commit();
            // Everything else goes to the per-user file; accessId is written only when it is not
            // null, since putLong needs a value.
            editor = PushService.getPreferences(context).edit();
            editor.putString("senderId", (String) PushService.params.get("senderId"));
            if (PushService.params.get("accessId") != null) {
                editor.putLong("accessId", (Long) PushService.params.get("accessId"));
            }
            editor.putString("accessKey", (String) PushService.params.get("accessKey"));
            editor.putString("serverUrl", (String) PushService.params.get("serverUrl"));
            editor.putString("token", (String) PushService.params.get("token"));
            editor.putBoolean("isNotificationAgreement", (Boolean) PushService.params.get("isNotificationAgreement"));
            if (PushService.params.get("isAdAgreement") != null) {
                editor.putBoolean("isAdAgreement", (Boolean) PushService.params.get("isAdAgreement"));
            }
            if (PushService.params.get("isNightAdAgreement") != null) {
                editor.putBoolean("isNightAdAgreement", (Boolean) PushService.params.get("isNightAdAgreement"));
            }
            editor.putString("channel", (String) PushService.params.get("channel"));
            editor.putString("country", (String) PushService.params.get("country"));
            editor.putString("language", (String) PushService.params.get("language"));
            editor.commit();
        }
        // Fired on every outcome, so the state always returns to FINISHED.
        PushService.fireCallback("onRegister", res);
    }
}
