/*
 * Checks that setting up NativeEssentialsActivity under Robolectric eventually stores in
 * UnityInterface the same advertising id that AdvertisingIdClient gives for that activity.
 */
package com.zenlafen.nativeessentials;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.zenlafen.androidbuddy.UnityInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeEssentialsActivityTest {

    @Test
    public void startLooksUpTheAdvertisingIdForUnity() throws Exception {
        NativeEssentialsActivity activity = Robolectric.buildActivity(NativeEssentialsActivity.class).setup().get();
        // The id may arrive after setup returns, so the test polls every 20 ms for at most 5
        // seconds before asserting.
        long end = System.currentTimeMillis() + 5000;
        while (UnityInterface.getGoogleAdId() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertNotNull(UnityInterface.getGoogleAdId());
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(activity).getId(), UnityInterface.getGoogleAdId());
    }
}
