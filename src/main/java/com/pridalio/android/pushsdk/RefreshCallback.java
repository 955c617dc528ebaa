package com.pridalio.android.pushsdk;

/**
 * Passed by IdListener as the callback for a background re-registration.
 */
final class RefreshCallback implements PushSdk.OnRegister {

    final PushService.IdListener listener;

    RefreshCallback(PushService.IdListener listener) {
        this.listener = listener;
    }

    // the result of the re-registration is ignored
    @Override
    public final void fire(int errorCode) {
    }

}
