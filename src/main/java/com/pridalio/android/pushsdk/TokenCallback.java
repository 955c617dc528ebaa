/*
 * Receives the result of XG token registration and continues whichever operation sdkState says is
 * running: success stores the token and starts the register or query task, and failure reports the
 * XG error code and ends the operation.
 */
package com.pridalio.android.pushsdk;

import android.content.Context;
import android.util.Log;

import com.tencent.android.tpush.XGIOperateCallback;

final class TokenCallback implements XGIOperateCallback {

    final Context context;

    TokenCallback(Context context) {
        this.context = context;
    }

    public final void onFail(Object data, int errorCode, String msg) {
        Log.w("PUSH_SDK", "callForXgToken,failed with error(" + errorCode + ") '" + msg + "'!");
        if (PushService.sdkState == SdkState.REGISTERING)
            PushService.fireCallback("onRegister", errorCode); // register
        else
            PushService.fireCallback("onQuery", errorCode, null); // query
    }

    public final void onSuccess(Object data, int flag) {
        // Stored before the task starts, so the task finds a token present and skips requesting a
        // GCM one.
        PushService.params.put("token", data.toString());
        if (PushService.sdkState == SdkState.REGISTERING)
            PushService.runRegister(context);	// register
        else
            PushService.runQuery(context);	// query
    }
}
