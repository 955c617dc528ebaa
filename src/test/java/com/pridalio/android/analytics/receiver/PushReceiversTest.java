/*
 * Runs the GCM and XG push receivers end to end under Robolectric. A GCM message arrives as a
 * service start and an XG message as a broadcast. The posted Notification is then read back from
 * the shadow NotificationManager: its custom view is inflated, its extras checked and its tap
 * intent unwrapped. A loopback HTTP server answers every image URL with the app icon PNG, so
 * downloads succeed without an outside network.
 */
package com.pridalio.android.analytics.receiver;

import static com.th.chemi.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridalio.android.analytics.GameAnalytics;
import com.pridalio.android.analytics.common.utils.NotificationUtil;
import com.sun.net.httpserver.HttpServer;
import com.th.chemi.R;
import com.zenlafen.nativeessentials.NativeEssentialsActivity;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushReceiversTest {

    private Context context;
    private NotificationManager notifications;
    private HttpServer images;
    private String imageUrl;

    @Before
    public void start() throws Exception {
        context = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The push intent is static, so a value set by one test would otherwise carry into the
        // next.
        GameAnalytics.setPushIntent(null);
        // The path is relative, so the tests must run from the project root.
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/app_icon.png"));
        // Binding to loopback with port 0 takes a free local port; a backlog of 0 leaves the queue
        // size to the system.
        images = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // HttpServer matches contexts by path prefix, so any path under /img gets the PNG. Any
        // other path, such as /missing, gets the server's 404.
        images.createContext("/img", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        images.start();
        // The port is read back after binding. The trailing slash lets tests append names like
        // "icon" or "picture".
        imageUrl = "http://127.0.0.1:" + images.getAddress().getPort() + "/img/";
    }

    @After
    public void stop() {
        images.stop(0);
    }

    /**
     * Takes key and value pairs, so gcmMessage("title", "t") gives extras title=t plus
     * from=chemi-sender. An odd count throws ArrayIndexOutOfBoundsException on the last key.
     */
    private Intent gcmMessage(String... keyValues) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "chemi-sender");
        for (int i = 0; i < keyValues.length; i += 2) {
            intent.putExtra(keyValues[i], keyValues[i + 1]);
        }
        return intent;
    }

    /**
     * All notifications are cancelled first, so get(0) is this message's notification. Nothing
     * here waits, so the notification must already be posted when startCommand returns; null means
     * nothing was posted.
     */
    private Notification receiveGcm(Intent message) {
        notifications.cancelAll();
        Robolectric.buildService(GcmBroadcastReceiver.class, message).create().startCommand(0, 1);
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        return posted.isEmpty() ? null : posted.get(0);
    }

    private Notification receiveXg(String title, String content, String customContent) throws Exception {
        notifications.cancelAll();
        // setPackage limits delivery to this app's receivers. The XG path posts later on another
        // thread, so this waits up to 10000 for exactly one notification.
        context.sendBroadcast(new Intent("com.tencent.android.tpush.action.PUSH_MESSAGE").setPackage(context.getPackageName())
                .putExtra("title", title).putExtra("content", content).putExtra("custom_content", customContent));
        assertTrue(waitUntil(() -> shadowOf(notifications).size() == 1, 10000));
        return shadowOf(notifications).getAllNotifications().get(0);
    }

    private View shown(Notification notification) {
        // apply inflates the RemoteViews into real views, so text, colors, images and visibility
        // can be read as the user would see them.
        return notification.contentView.apply(context, new FrameLayout(context));
    }

    private static int textColor(View view, int id) {
        return ((TextView) view.findViewById(id)).getCurrentTextColor();
    }

    @Test
    public void gcmMessagePostsAStyledNotificationThatOpensTheGame() throws Exception {
        // Colors trace as "#FF0000" to Color.RED and "#00FF00" to Color.GREEN. The three image
        // URLs all hit the /img context, so each downloads the same PNG.
        Notification notification = receiveGcm(gcmMessage("title", "Double gold", "body", "Today only",
                "cid", "c-17", "psq", "9", "pexe", "open_shop",
                "ta_title_color", "#FF0000", "ta_body_color", "#00FF00", "ta_bg_color", "#202020",
                "ta_icon_url", imageUrl + "icon", "ta_mini_icon_url", imageUrl + "mini", "ta_mini_icon_label", "Chemi",
                "ta_big_picture_url", imageUrl + "picture"));
        assertEquals("Double gold", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Today only", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // No sound name is sent, so the default notification sound is expected.
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), notification.sound);
        assertNotNull(notification.getLargeIcon());
        assertNotNull(notification.extras.getParcelable(Notification.EXTRA_PICTURE));

        View view = shown(notification);
        assertEquals("Double gold", ((TextView) view.findViewById(R.id.push_title)).getText().toString());
        assertEquals(Color.RED, textColor(view, R.id.push_title));
        assertEquals(Color.GREEN, textColor(view, R.id.push_message));
        // The background color is applied through setBackgroundColor, so it comes back as a
        // ColorDrawable.
        assertEquals(Color.parseColor("#202020"), ((ColorDrawable) view.findViewById(R.id.push_root).getBackground()).getColor());
        assertEquals("Chemi", ((TextView) view.findViewById(R.id.push_mini_icon_label)).getText().toString());
        assertEquals(View.VISIBLE, view.findViewById(R.id.push_mini_icon).getVisibility());
        assertNotNull(((ImageView) view.findViewById(R.id.push_mini_icon)).getDrawable());
        assertEquals(View.VISIBLE, view.findViewById(R.id.push_large_icon).getVisibility());

        // getSavedIntent unwraps the PendingIntent. The tap is expected to open
        // NativeEssentialsActivity with the message fields copied as extras, the body under
        // "content".
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(NativeEssentialsActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("c-17", tap.getStringExtra("cid"));
        assertEquals("Today only", tap.getStringExtra("content"));
        assertEquals("open_shop", tap.getStringExtra("pexe"));
        assertEquals("9", tap.getStringExtra("psq"));
    }

    @Test
    public void xgMessagePostsTheSameStyledNotificationFromItsCustomContent() throws Exception {
        JSONObject custom = new JSONObject().put("cid", "c-18").put("psq", "4").put("pexe", "open_event")
                .put("ta_title_color", "#0000FF").put("ta_mini_icon_label", "Event").put("ta_icon_url", imageUrl + "icon");
        Notification notification = receiveXg("Event", "Starts now", custom.toString());
        View view = shown(notification);
        assertEquals(Color.BLUE, textColor(view, R.id.push_title));
        assertEquals("Starts now", ((TextView) view.findViewById(R.id.push_message)).getText().toString());
        assertEquals("Event", ((TextView) view.findViewById(R.id.push_mini_icon_label)).getText().toString());
        assertNotNull(notification.getLargeIcon());
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), notification.sound);
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("c-18", tap.getStringExtra("cid"));
        assertEquals("open_event", tap.getStringExtra("pexe"));
    }

    @Test
    public void aSecondMessageKeepsNoneOfTheFirstOnesStyle() {
        // The first message sets a color, two images and a label; the second sets only title and
        // body. None of the first message's style may appear in the second, which rests on the
        // instance being cleared between messages.
        receiveGcm(gcmMessage("title", "one", "body", "first", "ta_title_color", "#FF0000", "ta_icon_url", imageUrl + "icon",
                "ta_big_picture_url", imageUrl + "picture", "ta_mini_icon_label", "label"));
        Notification second = receiveGcm(gcmMessage("title", "two", "body", "second"));
        View view = shown(second);
        assertTrue(textColor(view, R.id.push_title) != Color.RED);
        assertNull(second.getLargeIcon());
        assertNull(second.extras.getParcelable(Notification.EXTRA_PICTURE));
        // An empty label shows that the layout's own text stayed and the earlier label was not
        // reused.
        assertEquals("", ((TextView) view.findViewById(R.id.push_mini_icon_label)).getText().toString());
    }

    @Test
    public void anEmptyBundlePostsNothingAndAFailedImageIsLeftOut() {
        // An intent with no extras posts nothing, so receiveGcm returns null.
        assertNull(receiveGcm(new Intent("com.google.android.c2dm.intent.RECEIVE")));
        Notification notification = receiveGcm(gcmMessage("title", "t", "body", "b",
                "ta_icon_url", "http://127.0.0.1:" + images.getAddress().getPort() + "/missing",
                "ta_big_picture_url", imageUrl + "picture"));
        assertNull(notification.getLargeIcon());
        assertNotNull(notification.extras.getParcelable(Notification.EXTRA_PICTURE));
        assertEquals("t", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void malformedCustomContentStillPostsTitleAndContent() throws Exception {
        // "{not json" can't be parsed as JSON. Title and content still appear, and cid comes back
        // as an empty string rather than null.
        Notification notification = receiveXg("Hello", "World", "{not json");
        assertEquals("Hello", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("World", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("cid"));
    }

    @Test
    public void twoXgMessagesInQuickSuccessionEachPostTheirOwnNotification() throws Exception {
        // getInstance locks on NotificationUtil.class, so holding that lock makes both broadcasts'
        // workers block before building. idle runs the main looper, so both onReceive calls happen
        // inside the block. Each notification must still carry its own title, body and cid,
        // showing the two builds do not mix the shared fields.
        notifications.cancelAll();
        // both arrive while another push is being built, before either worker thread gets going
        synchronized (NotificationUtil.class) {
            for (String name : new String[] {"first", "second"}) {
                context.sendBroadcast(new Intent("com.tencent.android.tpush.action.PUSH_MESSAGE").setPackage(context.getPackageName())
                        .putExtra("title", name).putExtra("content", name + " body").putExtra("custom_content", "{\"cid\":\"" + name + "\"}"));
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(waitUntil(() -> shadowOf(notifications).size() == 2, 10000));
        Set<String> titles = new HashSet<>();
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            String title = notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
            assertEquals(title + " body", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            assertEquals(title, shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("cid"));
            titles.add(title);
        }
        assertEquals(new HashSet<>(Arrays.asList("first", "second")), titles);
    }

    @Test
    public void aPushIntentSetThroughGameAnalyticsTakesPriority() throws Exception {
        // Carries its own action, so the test can tell this intent apart from the default launch
        // one.
        Intent inbox = new Intent(context, NativeEssentialsActivity.class).setAction("chemi.OPEN_INBOX");
        GameAnalytics.setPushIntent(inbox);
        // The GCM tap must use the GameAnalytics intent while still gaining the message's cid
        // extra.
        Intent tap = shadowOf(receiveGcm(gcmMessage("title", "t", "body", "b", "cid", "c-20")).contentIntent).getSavedIntent();
        assertEquals("chemi.OPEN_INBOX", tap.getAction());
        assertEquals("c-20", tap.getStringExtra("cid"));
        // The XG path must honour the same intent, taking cid from its custom content.
        Intent xgTap = shadowOf(receiveXg("t", "b", "{\"cid\":\"c-21\"}").contentIntent).getSavedIntent();
        assertEquals("chemi.OPEN_INBOX", xgTap.getAction());
        assertEquals("c-21", xgTap.getStringExtra("cid"));
    }
}
