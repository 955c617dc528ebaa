package com.pridalio.android.pushsdk;

/**
 * States of the single push operation that PushService runs at a time.
 */
final class SdkState {
    static final int IDLE = 0;
    static final int QUERYING = 1;
    static final int REGISTERING = 2;
    static final int FINISHED = 3;
}
