/*
 * Extends Unity's native activity to record itself in a static field, look up the Google
 * advertising id on a background thread, and forward permission request results to Unity as text.
 * onCreate must run before getGoogleAdId or BroadcastRegistrar use the static activity. The
 * advertising id stays null until the background task succeeds.
 */
package com.zenlafen.nativeessentials;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.zenlafen.androidbuddy.UnityInterface;
import com.unity3d.player.UnityPlayerNativeActivity;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeEssentialsActivity
        extends UnityPlayerNativeActivity
        implements ActivityCompat.OnRequestPermissionsResultCallback
{

    private static String TAG = NativeEssentialsActivity.class.getSimpleName();
    /**
     * Set in onCreate; volatile so that background threads see the latest instance.
     */
    public static volatile NativeEssentialsActivity activity;
    /**
     * A single worker thread runs queued tasks in order. An uncaught exception in a task is logged
     * by the handler below instead of reaching the default handler.
     */
    private static Executor exec = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(@NotNull Runnable r) {
            Thread t = new Thread(r);
            t.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread t, Throwable e) {
                    Log.e(getClass().getName(), e.getMessage());
                }
            });

            return t;
        }
    });

    /**
     * Written by the executor thread and read by other threads, hence volatile. It is null until
     * retrieval succeeds.
     */
    private volatile String googleAdId;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate");
        activity = this;
        retrieveGoogleAdId(activity);
    }

    private void retrieveGoogleAdId(final Activity activity) {
        exec.execute(new Runnable() {
            @Override
            public void run() {

                try {
                    // Loads the class without initializing it, only to check that Play Services is
                    // on the classpath. If the class is absent, the task ends and googleAdId stays
                    // null.
                    Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient", false, getClass().getClassLoader());
                    Log.d(TAG, "com.google.android.gms.ads.identifier.AdvertisingIdClient present");
                } catch (ClassNotFoundException e) {
                    Log.e(TAG, "GAID retrieval failed, GPGS not available");
                    return;
                }

                try {

                    // This call blocks, so it runs on the executor rather than the UI thread.
                    AdvertisingIdClient.Info googleAdInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity);
                    googleAdId = googleAdInfo.getId();

                    Log.d(TAG, "GAID retrieved: " + googleAdId );
                } catch (Throwable t) {
                    Log.e(TAG, "GAID retrieval failed: " + t.getMessage());
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only results for request code 999 are serialized for Unity; other codes are passed to
        // the superclass.
        if (requestCode==999) {
            Log.d(getClass().getName(), "Permission request result callback...");
            int i=0;
            StringBuilder jsonEncodedArray= new StringBuilder();
            // Joins one JSON object per permission with a pipe, e.g. two results give
            // {"Permission":"a","RawStatus":0}|{"Permission":"b","RawStatus":-1}. The counter i
            // keeps grantResults aligned with permissions.
            for (String p : permissions) {
                if (jsonEncodedArray.length() > 0) {
                    jsonEncodedArray.append("|");
                }

                JSONObject jsonPermission = new JSONObject();
                try {
                    jsonPermission.put("Permission", p);
                    jsonPermission.put("RawStatus", grantResults[i]);
                    jsonEncodedArray.append(jsonPermission.toString());
                } catch (JSONException e) {
                    Log.w(getClass().getName(), e.getMessage());
                }
                i += 1;
            }
            // An empty permissions array sends an empty string.
            UnityInterface.sendUnityMessage(UnityInterface.METHOD_PERMISSION_CALLBACK, jsonEncodedArray.toString());
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Reads through the static activity, so onCreate must have run. Returns null while retrieval
     * is pending or after it has failed.
     */
    public static String getGoogleAdId() {
        return activity.googleAdId;
    }

}
