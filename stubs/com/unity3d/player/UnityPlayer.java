// Stand-in for the Unity engine's UnityPlayer: the engine is not here, so a message sent to a
// game object is only logged (tag "Unity") for the example and the tests to read back.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {

    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + ": " + message);
    }
}
