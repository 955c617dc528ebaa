// Stand-in for Tencent XG push: registration answers a token made once per install and access id;
// without an access id or key it fails through onFail, as the service does.
package com.tencent.android.tpush;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class XGPushManager {

    public static final int ERROR_ACCESS_MISSING = 10001;

    public static synchronized void registerPush(Context context, XGIOperateCallback callback) {
        SharedPreferences store = XGPushConfig.store(context);
        long accessId = store.getLong("accessId", 0L);
        String accessKey = store.getString("accessKey", null);
        if (accessId <= 0 || accessKey == null || accessKey.isEmpty()) {
            callback.onFail(null, ERROR_ACCESS_MISSING, "access id or access key missing");
            return;
        }
        String key = "token." + accessId;
        String token = store.getString(key, null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            store.edit().putString(key, token).commit();
        }
        callback.onSuccess(token, 0);
    }
}
