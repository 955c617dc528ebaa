/*
 * Tests PushSdk register and query against a PushServer on loopback under Robolectric. PushService
 * keeps static state that would carry over between tests, so each test resets sdkState, params,
 * prefs and handler first. Callbacks are recorded by small OnRegister and OnQuery classes and
 * awaited with waitUntil. The answers checked are 0 for success, 2 for an unreachable server, 3
 * for an unknown or missing token, 4 while an operation is running, 5 for missing arguments and 6
 * without write-settings permission.
 */
package com.pridalio.android.pushsdk;

import static com.th.chemi.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.zenlafen.nativeessentials.NativeEssentialsActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.PushServer;

@RunWith(RobolectricTestRunner.class)
public class PushSdkTest {

    /**
     * Keeps every code it is given, so a test can check that fire ran exactly once. onMainLooper
     * records the thread of the latest call.
     */
    static class Registered implements PushSdk.OnRegister {
        final List<Integer> codes = new ArrayList<>();
        boolean onMainLooper;

        public void fire(int errorCode) {
            onMainLooper = Looper.myLooper() == Looper.getMainLooper();
            codes.add(errorCode);
        }
    }

    static class Queried implements PushSdk.OnQuery {
        /**
         * Stays null until fire runs, which is what query() waits on.
         */
        Integer code;
        Map info;

        public void fire(int errorCode, Map info) {
            this.code = errorCode;
            this.info = info;
        }
    }

    private NativeEssentialsActivity activity;
    private PushServer server;
    private int port;

    @Before
    public void start() throws Exception {
        PushService.sdkState = SdkState.IDLE;
        PushService.params.clear();
        PushService.prefs = null;
        PushService.handler = null;
        activity = Robolectric.buildActivity(NativeEssentialsActivity.class).setup().get();
        server = new PushServer();
        // The port is kept so a test can start a fresh server on it, and that fresh server knows
        // none of the earlier tokens.
        port = server.start(0);
    }

    @After
    public void stop() {
        server.stop();
    }

    private Map<String, Object> gcmOptions() {
        Map<String, Object> options = new HashMap<>();
        options.put(PushSdk.KEY_ACTIVITY, activity);
        options.put(PushSdk.KEY_SENDER_ID, "chemi-sender");
        options.put(PushSdk.KEY_SERVER_URL, "http://127.0.0.1:" + port);
        options.put(PushSdk.KEY_TIMEOUT, 5.0);
        return options;
    }

    /**
     * Builds the Tencent option set from the GCM one: the sender id goes, and an access id (as a
     * Long) and access key come in.
     */
    private Map<String, Object> xgOptions() {
        Map<String, Object> options = gcmOptions();
        options.remove(PushSdk.KEY_SENDER_ID);
        options.put(PushSdk.KEY_PUSH_TYPE, PushSdk.PUSH_TYPE_TENCENT);
        options.put(PushSdk.KEY_ACCESS_ID, 2100001L);
        options.put(PushSdk.KEY_ACCESS_KEY, "A1B2C3");
        return options;
    }

    private Registered register(Map<String, Object> options) throws Exception {
        Registered registered = new Registered();
        // register returns 0 at once when the arguments are accepted; the real outcome arrives
        // later through the callback.
        assertEquals(0, PushSdk.register("chemi-appkey", "player-1", registered, options));
        assertTrue(waitUntil(() -> !registered.codes.isEmpty(), 10000));
        return registered;
    }

    private Queried query() throws Exception {
        Queried queried = new Queried();
        assertEquals(0, PushSdk.query("chemi-appkey", "player-1", queried, gcmOptions()));
        assertTrue(waitUntil(() -> queried.code != null, 10000));
        return queried;
    }

    @Test
    public void gcmRegisterKeepsTheTokenOnTheServerAndInTheUsersPreferences() throws Exception {
        Map<String, Object> options = gcmOptions();
        options.put(PushSdk.KEY_AGREE_NOTIFICATION, true);
        options.put(PushSdk.KEY_AGREE_AD, false);
        options.put(PushSdk.KEY_COUNTRY, "KR");
        options.put(PushSdk.KEY_LANGUAGE, "ko");
        options.put(PushSdk.KEY_CHANNEL, "store");
        Registered registered = register(options);
        assertEquals(List.of(0), registered.codes);
        assertTrue(registered.onMainLooper);

        // Preferences are named toast.pushsdk.<appKey>.<uid>@<type>; here that is
        // toast.pushsdk.chemi-appkey.player-1@GCM.
        SharedPreferences kept = activity.getSharedPreferences("toast.pushsdk.chemi-appkey.player-1@GCM", Context.MODE_PRIVATE);
        String token = kept.getString("token", null);
        assertTrue(token.startsWith("chemi-sender:"));
        assertEquals("KR", kept.getString("country", null));
        assertTrue(kept.getBoolean("isNotificationAgreement", false));

        JSONObject onServer = server.token("chemi-appkey", "GCM", token);
        // The server keeps exactly eleven fields per token, matching the eleven-key limit of
        // buildParams shown in the last test.
        assertEquals(11, onServer.length());
        assertEquals("player-1", onServer.getString("uid"));
        assertEquals("ko", onServer.getString("language"));
        assertEquals("store", onServer.getString("channel"));
        assertFalse(onServer.getBoolean("isAdAgreement"));
        assertEquals(java.util.TimeZone.getDefault().getID(), onServer.getString("timezoneId"));
    }

    @Test
    public void queryAnswersTheKeptFieldsOrThreeForATokenTheServerDoesNotKnow() throws Exception {
        register(gcmOptions());
        Queried queried = query();
        assertEquals(Integer.valueOf(0), queried.code);
        assertEquals("player-1", queried.info.get("uid"));
        // No country option was given, yet the query reports US.
        assertEquals("US", queried.info.get("country"));

        // A new server on the same port starts empty, so the token still kept on the device is
        // unknown and the query answers 3.
        server.stop();
        server = new PushServer();
        server.start(port);
        assertEquals(Integer.valueOf(3), query().code);
    }

    @Test
    public void aQueryWithNoKeptTokenAndEachLaterRegisterUseTheInstallsTokenForTheirSender() throws Exception {
        // Before any register there is no kept token, so the query answers 3.
        assertEquals(Integer.valueOf(3), query().code);
        register(gcmOptions());
        Map<String, Object> second = gcmOptions();
        second.put(PushSdk.KEY_SENDER_ID, "second-sender");
        register(second);
        for (String sender : List.of("chemi-sender", "second-sender")) {
            // Each sender's token comes from InstanceID, and the server must hold both, so the
            // second register did not reuse the first sender's token.
            String token = InstanceID.getInstance(activity).getToken(sender, GoogleCloudMessaging.INSTANCE_ID_SCOPE);
            assertNotNull(sender, server.token("chemi-appkey", "GCM", token));
        }
    }

    @Test
    public void tencentRegisterPostsTheXgTokenOrAnswersSixWithoutWriteSettings() throws Exception {
        Map<String, Object> options = xgOptions();
        AppOpsManager appOps = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
        // With WRITE_SETTINGS denied, register answers 6 at once and opens the system screen for
        // granting it. Once the mode is allowed, the same options register with 0.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        assertEquals(6, PushSdk.register("chemi-appkey", "player-1", new Registered(), options));
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        assertEquals(List.of(0), register(options).codes);
        String token = activity.getSharedPreferences("toast.pushsdk.chemi-appkey.player-1@TENCENT", Context.MODE_PRIVATE)
                .getString("token", null);
        assertNotNull(server.token("chemi-appkey", "TENCENT", token));
    }

    @Test
    public void argumentsAndTheRunningOperationAreCheckedAtOnce() throws Exception {
        Map<String, Object> noSender = gcmOptions();
        noSender.remove(PushSdk.KEY_SENDER_ID);
        // A null callback is accepted here because the missing argument is caught before anything
        // else.
        assertEquals(5, PushSdk.register("chemi-appkey", "player-1", null, noSender));
        Map<String, Object> noAccessId = xgOptions();
        noAccessId.remove(PushSdk.KEY_ACCESS_ID);
        assertEquals(5, PushSdk.register("chemi-appkey", "player-1", null, noAccessId));
        Map<String, Object> noActivity = gcmOptions();
        noActivity.remove(PushSdk.KEY_ACTIVITY);
        assertEquals(5, PushSdk.query("chemi-appkey", "player-1", null, noActivity));

        Registered registered = new Registered();
        assertEquals(0, PushSdk.register("chemi-appkey", "player-1", registered, gcmOptions()));
        // The register just started is still running, so a query answers 4 without replacing it.
        assertEquals(4, PushSdk.query("chemi-appkey", "player-1", new Queried(), gcmOptions()));
        assertTrue(waitUntil(() -> !registered.codes.isEmpty(), 10000));
        // The sleep and the main-looper idle give any second callback a chance to arrive, so the
        // list must still be exactly [0].
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(0), registered.codes);
    }

    @Test
    public void registerAnswersTwoWhenTheServerIsDown() throws Exception {
        server.stop();
        assertEquals(List.of(2), register(gcmOptions()).codes);
    }

    @Test
    public void aTokenRefreshRegistersAgainWithTheKeptAppKeyAndUser() throws Exception {
        register(gcmOptions());
        server.stop();
        server = new PushServer();
        server.start(port);
        // params is cleared, so the refresh must register with the app key and user it kept, not
        // with anything left from the earlier call.
        PushService.params.clear();
        Robolectric.buildService(PushService.IdListener.class, new Intent("com.google.android.gms.iid.InstanceID"))
                .create().startCommand(0, 1);
        String token = activity.getSharedPreferences("toast.pushsdk.chemi-appkey.player-1@GCM", Context.MODE_PRIVATE)
                .getString("token", null);
        assertTrue(waitUntil(() -> server.token("chemi-appkey", "GCM", token) != null, 10000));
        // Waits until the posted token is on the server, then until PushService's state reaches
        // FINISHED.
        assertTrue(waitUntil(() -> PushService.sdkState == SdkState.FINISHED, 5000));
    }

    @Test
    public void defaultListenersPostThePlainTitleAndMessage() throws Exception {
        // The default GCM listener reads plain title and message extras, not the styled fields.
        Intent message = new Intent().putExtra("from", "chemi-sender").putExtra("title", "Gift").putExtra("message", "A present waits");
        Robolectric.buildService(PushSdk.GcmListener.class, message).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification gcm = shadowOf(nm).getNotification(0);
        assertEquals("Gift", gcm.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("A present waits", gcm.extras.getString(Notification.EXTRA_TEXT));

        activity.registerReceiver(new PushSdk.XgListener(), new android.content.IntentFilter("test.XG"));
        activity.sendBroadcast(new Intent("test.XG").putExtra("content", "Event starts"));
        shadowOf(Looper.getMainLooper()).idle();
        Notification xg = shadowOf(nm).getNotification(0);
        // The XG message has no title extra, and the posted title is "chemi".
        assertEquals("chemi", xg.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Event starts", xg.extras.getString(Notification.EXTRA_TEXT));
        // Both listeners post with notification id 0, so the XG notification replaces the GCM one
        // and only one remains.
        assertEquals(1, shadowOf(nm).size());
    }

    @Test
    public void requestsTakeElevenFieldsAndPreferencesAreNamedPerUserAndType() throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("a", "1");
        params.put("l", "12");
        // Only the first eleven keys are read. Of a and l, only a appears, because l is the
        // twelfth key; a key missing from params is left out, not written as null.
        JSONObject built = PushService.buildParams(params, "a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", "l");
        assertEquals("{\"a\":\"1\"}", built.toString());

        // Empty app key and user become dev_appKey and dev_userid, and are stored in params even
        // though register answers 5.
        assertEquals(5, PushSdk.register("", "", null, new HashMap<>(Map.of(PushSdk.KEY_ACTIVITY, activity))));
        assertEquals("dev_appKey", PushService.params.get("appKey"));
        assertEquals("dev_userid", PushService.params.get("uid"));
        // prefs is cleared so getPreferences builds the name again from params, with GCM as the
        // type when none was given.
        PushService.prefs = null;
        PushService.getPreferences(activity).edit().putString("k", "v").commit();
        assertEquals("v", activity.getSharedPreferences("toast.pushsdk.dev_appKey.dev_userid@GCM", Context.MODE_PRIVATE).getString("k", null));
        // A null callback leaves no onRegister entry in params.
        assertNull(PushService.params.get("onRegister"));
    }
}
