// The start's example: runs the app in Robolectric (the Android host) with the stand-in servers on
// loopback, then does the Unity game's part, calling a few plug-in entry points as the game's
// scripts do and printing what comes back. Not a test: `mvn -q test-compile exec:exec` runs it.


import com.pridalio.android.pushsdk.PushSdk;
import com.pridalio.logncrashPlugin.logncrashPlugin;
import com.th.chemi.TestSupport;
import com.zenlafen.androidbuddy.DeviceInfo;
import com.zenlafen.androidbuddy.UnityInterface;
import com.zenlafen.nativeessentials.NativeEssentialsActivity;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.CollectorServer;
import server.PushServer;
import server.SettingsServer;

@RunWith(RobolectricTestRunner.class)
public class GameExample {

    /**
     * Turns on log, session and crash and turns off networkinsights. The urls value is a JSON
     * array written inside a string, not a nested array.
     */
    static final String SETTINGS = "{\"result\":{\"log\":{\"enable\":true},\"session\":{\"enable\":true},"
            + "\"crash\":{\"enable\":true},\"networkinsights\":{\"enable\":false,\"urls\":\"[]\"}}}";

    public static void main(String[] args) {
        // JUnitCore runs this class's @Test method through the Robolectric runner. Each failure's
        // full trace is printed, and the exit code is 0 only when every test passed, so a build
        // step can see a failure.
        Result result = new JUnitCore().run(GameExample.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void playTheGame() throws Exception {
        CollectorServer collector = new CollectorServer();
        // Port 0 lets the system pick a free port, and start returns the port actually bound. That
        // port is later built into the collector and push URLs handed to the plug-ins.
        int collectorPort = collector.start(0);
        PushServer pushServer = new PushServer();
        int pushPort = pushServer.start(0);
        SettingsServer settings = new SettingsServer(SETTINGS);
        try {
            // Binding port 80 can fail, for example when the port is taken or needs privileges.
            // The exception is only printed, so the run goes on without this server.
            settings.start(80);
        } catch (Exception e) {
            System.out.println("settings server not started on port 80 (" + e + "): the plug-in uses its kept settings");
        }
        TestSupport.deviceSetup();

        // setup() takes the activity through its lifecycle up to resumed and visible, so the
        // plug-in calls below get a running activity and its package name.
        NativeEssentialsActivity activity = Robolectric.buildActivity(NativeEssentialsActivity.class).setup().get();
        System.out.println("started " + activity.getClass().getName() + " in " + activity.getPackageName());

        System.out.println("DeviceInfo.getCompleteDeviceInfo -> " + DeviceInfo.getCompleteDeviceInfo(activity));

        logncrashPlugin logNCrash = new logncrashPlugin(activity);
        System.out.println("logncrashPlugin.initialize -> "
                + logNCrash.initialize("http://127.0.0.1", collectorPort, "chemi", "4.5.9", "player-1"));
        logNCrash.info("the game has started");

        // A one-element array lets the proxy's lambda write the answer. -1 means no answer yet,
        // which is why the wait below checks for >= 0.
        final int[] registered = {-1};
        Map<String, Object> options = new HashMap<>();
        options.put(PushSdk.KEY_ACTIVITY, activity);
        options.put(PushSdk.KEY_PUSH_TYPE, PushSdk.PUSH_TYPE_GCM);
        options.put(PushSdk.KEY_SENDER_ID, "chemi-sender");
        options.put(PushSdk.KEY_SERVER_URL, "http://127.0.0.1:" + pushPort);
        options.put(PushSdk.KEY_TIMEOUT, 10.0);
        // the game hands its callback in as a proxy of the interface (Unity's AndroidJavaProxy)
        PushSdk.OnRegister onRegister = (PushSdk.OnRegister) Proxy.newProxyInstance(
                PushSdk.OnRegister.class.getClassLoader(), new Class<?>[]{PushSdk.OnRegister.class},
                (proxy, method, arguments) -> {
                    // The handler sees every call made on the proxy, Object methods included. Only
                    // fire is recorded, and its first argument is the register error code, boxed
                    // as an Integer.
                    if (method.getName().equals("fire")) {
                        registered[0] = (Integer) arguments[0];
                    }
                    return null;
                });
        System.out.println("PushSdk.register -> " + PushSdk.register("chemi-appkey", "player-1", onRegister, options));

        UnityInterface.registerWithGcm("chemi-sender");

        // The answers come in on other threads, so this polls until three things are true: the
        // register callback has fired, the collector holds at least two events, and at least one
        // message went to the game. The boolean result is ignored, so after the 20000 limit the
        // prints below still show whatever did arrive.
        TestSupport.waitUntil(() -> registered[0] >= 0 && collector.events().size() >= 2
                && !TestSupport.unityMessages().isEmpty(), 20000);
        System.out.println("push register answer (onRegister) -> " + registered[0]);
        for (String message : TestSupport.unityMessages()) {
            System.out.println("UnitySendMessage " + message);
        }
        for (JSONObject event : collector.events()) {
            // optString returns an empty string for a missing key, so an event lacking logType,
            // logLevel or body still prints, with blanks in those places.
            System.out.println("collector received " + event.optString("logType") + " "
                    + event.optString("logLevel") + ": " + event.optString("body"));
        }
        collector.stop();
        pushServer.stop();
        settings.stop();
    }
}
