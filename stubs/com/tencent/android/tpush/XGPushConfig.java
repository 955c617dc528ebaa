// Stand-in for Tencent XG push: keeps the app's access id and key in its preferences.
package com.tencent.android.tpush;

import android.content.Context;
import android.content.SharedPreferences;

public class XGPushConfig {

    static SharedPreferences store(Context context) {
        return context.getApplicationContext().getSharedPreferences("stub.xgpush", Context.MODE_PRIVATE);
    }

    public static void setAccessId(Context context, long accessId) {
        store(context).edit().putLong("accessId", accessId).commit();
    }

    public static void setAccessKey(Context context, String accessKey) {
        store(context).edit().putString("accessKey", accessKey).commit();
    }
}
