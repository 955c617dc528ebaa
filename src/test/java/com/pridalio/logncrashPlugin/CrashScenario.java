package com.pridalio.logncrashPlugin;

import com.th.chemi.TestSupport;
import com.zenlafen.androidbuddy.UnityInterface;
import com.zenlafen.nativeessentials.NativeEssentialsActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * An uncaught exception reported in a process of its own, which the crash reporter ends:
 * LogNCrashTest starts it with the collector's port in "collector.port".
 */
@RunWith(RobolectricTestRunner.class)
public class CrashScenario {

    public static void main(String[] args) {
        System.exit(new JUnitCore().run(CrashScenario.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void crashOnTheGamesThread() throws Exception {
        ShadowLog.stream = System.out;
        TestSupport.deviceSetup();
        NativeEssentialsActivity activity = Robolectric.buildActivity(NativeEssentialsActivity.class).setup().get();
        new logncrashPlugin(activity).initialize("http://127.0.0.1", Integer.getInteger("collector.port"), "chemi", "4.5.9");
        Thread game = new Thread(UnityInterface::crashWithRuntimeException);
        game.start();
        game.join();
        Thread.sleep(60000);
    }
}
