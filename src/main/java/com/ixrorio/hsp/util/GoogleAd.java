/*
 * Fetches the device's Google advertising ID by reflection, so the Play services classes are
 * looked up by name at run time instead of being linked at compile time. The first ID obtained is
 * kept in a static field, and later requests are answered from it without calling Play services
 * again. Every result passed to the callback is posted to the UI thread. The ID lookup itself runs
 * on a pool thread.
 */
package com.ixrorio.hsp.util;

import android.content.Context;

import com.ixrorio.hsp.HSPCallback;
import com.ixrorio.hsp.HSPCore;
import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.core.HSPThreadPoolManager;
import com.ixrorio.hsp.ui.DialogManager;
import com.ixrorio.hsp.ui.UiThreadUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;

public class GoogleAd {

    private static final String TAG = "GoogleAd";
    /**
     * Holds the advertising ID once a lookup succeeds. It is written on a pool thread and read by
     * later getAdId calls.
     */
    private static String mDeviceIdForBi = null;

    /**
     * The result map is created empty per call and filled only on success, so failure callbacks
     * receive an empty map.
     */
    public static void getAdId( final HSPCallback.HSPResultWithMapCB callback ) {

        final HashMap<String, Object> result = new HashMap<String, Object>();

        // Googleplay ID가 이미 생성 된 경우.
        if( ! StringUtil.isEmpty( mDeviceIdForBi ) ) {
            Log.i(TAG, "Already we have it");
            // A cached hit is reported under "ADID", while a fresh lookup reports the same value
            // under "EXTERNAL_DEVICEID".
            result.put("ADID", mDeviceIdForBi);
            UiThreadUtil.runOnUiThread(new Runnable() {
                public void run() {
                    callback.onResult(HSPResult.getSuccessResult("CGPSERVICE"), result);
                }
            });
        }
        // Googleplay ID를 생성하는 경우.
        else {
            try{
                // If the Play services library is absent, Class.forName throws here. The outer
                // catch then reports failure code 589828.
                Class<?> GooglePlayServicesUtil = Class.forName("com.google.android.gms.common.GooglePlayServicesUtil");
                Class<?> ConnectionResult       = Class.forName("com.google.android.gms.common.ConnectionResult");

                // isGooglePlayServicesAvailable(Context context): int
                Method isGooglePlayServicesAvailable = GooglePlayServicesUtil.getDeclaredMethod("isGooglePlayServicesAvailable", Context.class);

                // static field SUCCESS
                Field connectionResult_SUCCESS = ConnectionResult.getDeclaredField("SUCCESS");

                // invoke static method.
                int googlePlayResult = (Integer) isGooglePlayServicesAvailable.invoke(null, HSPCore.getInstance().getGameActivity());

                // Google Play Service SDK를 확인한다.
                if( googlePlayResult == connectionResult_SUCCESS.getInt(null) ) {
                    Log.i(TAG, "Succes to check Google Play Service SDK");

                    // The lookup is handed from the UI thread to the shared thread pool because
                    // the ad-info call blocks while it talks to Play services.
                    UiThreadUtil.runOnUiThread(new Runnable() {
                        public void run() {
                            HSPThreadPoolManager.execute(new Runnable() {
                                public void run() {

                                    try{
                                        Class<?> AdvertisingIdClient = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
                                        Method getAdvertisingIdInfo = AdvertisingIdClient.getDeclaredMethod("getAdvertisingIdInfo", Context.class);
                                        // getAdvertisingIdInfo is static, hence the null receiver.
                                        // The returned object is an AdvertisingIdClient$Info, read
                                        // through its getId method below.
                                        Object adInfo = getAdvertisingIdInfo.invoke(null, HSPCore.getInstance().getGameActivity());

                                        Class<?> Info = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient$Info");
                                        Method getId = Info.getDeclaredMethod("getId");

                                        Log.d(TAG, "Success to get ad id");
                                        // Caching here makes every later getAdId call take the
                                        // fast path at the top, even if the ID could have changed
                                        // since.
                                        mDeviceIdForBi = (String) getId.invoke(adInfo);
                                        result.put("EXTERNAL_DEVICEID", mDeviceIdForBi);

                                        UiThreadUtil.runOnUiThread(new Runnable() {
                                            public void run() {
                                                callback.onResult(HSPResult.getSuccessResult("CGPSERVICE"), result);
                                            }
                                        });
                                    } catch (Exception e) {
                                        Log.e(TAG, "Fail to run the getAdId() : ", e);
                                        UiThreadUtil.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                callback.onResult(
                                                        HSPResult.getResult("CGPSERVICE"
                                                                , 589828), result);
                                            }
                                        });
                                        // This failure path also closes all open progress dialogs.
                                        // The outer catch does not.
                                        DialogManager.closeAllProgressDialog();
                                    }
                                }
                            });
                        }
                    });
                }
            } catch (Exception e1) {
                // This catches reflection errors from the availability check, such as a missing
                // class or method, and reports failure through the UI thread.
                UiThreadUtil.runOnUiThread(new Runnable() {
                    public void run() {
                        callback.onResult(
                                HSPResult.getResult("CGPSERVICE"
                                        , 589828), result);
                    }
                });
            }
        }
    }
}
