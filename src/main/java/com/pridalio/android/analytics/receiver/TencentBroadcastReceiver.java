/*
 * Turns Tencent XG text messages into system notifications. onTextMessage stores the context and
 * message in fields and starts a TencentReceiverHandler thread, which captures both when it is
 * constructed. Under the lock on NotificationUtil's class, the thread runs onNotification.
 * onNotification takes the title and content from the message and reads campaign, sequence,
 * execution and style values from its custom-content JSON. It then fills the NotificationUtil
 * singleton and posts the notification. No sound is read here, so mSoundFileNm stays as
 * inputContentClear leaves it.
 */
package com.pridalio.android.analytics.receiver;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.tencent.android.tpush.XGPushTextMessage;
import com.pridalio.android.analytics.GameAnalytics;
import com.pridalio.android.analytics.common.utils.NotificationUtil;
import com.pridalio.android.analytics.common.utils.StringUtil;
import com.pridalio.android.analytics.common.utils.Tracer;
import com.pridalio.android.analytics.ui.ResourceUtil;
import com.pridalio.android.pushsdk.PushSdk.XgListener;

import org.json.JSONObject;

/**
 * Only onTextMessage is overridden; the other XG callbacks keep XgListener's empty bodies.
 */
public class TencentBroadcastReceiver extends XgListener {
    static final String TAG = "TencentBroadcastReceiver";
    /**
     * These fields pass the latest message to the worker thread, which keeps its own copy when it
     * is created, so a second message arriving before the thread runs doesn't replace the first.
     */
    private Context context = null;
    private XGPushTextMessage message = null;

    class TencentReceiverHandler extends Thread {
        /**
         * These final fields shadow the outer ones of the same name, so the outer instance is
         * named explicitly. Both values are read in the constructor, on the thread that calls
         * onTextMessage, not when run starts.
         */
        private final Context context = TencentBroadcastReceiver.this.context;
        private final XGPushTextMessage message = TencentBroadcastReceiver.this.message;

        @Override
        public void run() {
            // one push at a time fills the shared NotificationUtil and push intent
            synchronized (NotificationUtil.class) {
                // This calls the outer instance's onNotification, so a subclass that overrides it
                // also changes what this thread does.
                onNotification(context, message);
            }
        }
    }

    @Override
    public void onTextMessage(Context context, XGPushTextMessage message) {
        Tracer.notice(TAG, "onTextMessage()");

        // A null message returns before any field is written or any thread is started.
        if (message == null) {
            return;
        }

        // Set before the handler is made, which copies them for its thread.
        this.context = context;
        this.message = message;

        // build and show the notification on a separate thread
        Tracer.notice(TAG, "XGPushTextMessage : " + message.toString());
        // One new thread per message. onTextMessage returns without waiting, and threads for
        // several messages may take the lock in any order.
        TencentReceiverHandler handler = new TencentReceiverHandler();
        handler.start();
    }

    protected void onNotification(Context context, XGPushTextMessage message) {
        Tracer.notice(TAG, "onNotification called");

        PackageManager pm;
        int notificationid;
        Intent notificationIntent;
        String content;
        String pushSeq;
        String pushExe;
        String campaignId;
        String title;
        String title_color;
        String body_color;
        String background_color;
        String largeIcon_url;
        String small_icon_label;
        String small_icon_url;
        String big_picture_url;

        // The low 32 bits of the nanosecond clock, so pushes in the same millisecond keep their own.
        notificationid = (int) System.nanoTime();
        // The package manager and package name both come from the passed context.
        pm = context.getPackageManager();
        notificationIntent = pm.getLaunchIntentForPackage(context.getPackageName());
        if (GameAnalytics.getPushIntent() != null) {
            notificationIntent = GameAnalytics.getPushIntent();
        }

        // get push datas
        title = message.getTitle();
        content = message.getContent();
        // Every JSON-derived value starts as an empty string rather than null. For example, custom
        // content {"cid":"7"} gives the intent a "cid" extra of "7" and a "psq" extra of "". It
        // also leaves every style field of NotificationUtil unset.
        pushSeq = campaignId = pushExe = title_color = body_color = background_color
            = largeIcon_url = small_icon_label = small_icon_url = big_picture_url = "";

        // get deserialized push data
        String customContent = message.getCustomContent();
        // Any parse failure is logged and the notification is still posted. Malformed custom
        // content makes the JSONObject constructor throw, so all four extras stay empty. A failure
        // partway keeps the keys read before it.
        try {
            if (!StringUtil.isEmpty(customContent)) {
                JSONObject json = new JSONObject(customContent);
                // has() guards each getString, which throws for an absent key. Without the guard,
                // the first missing key would skip every key after it.
                if (json.has("cid")) {
                    campaignId = json.getString("cid");
                }
                if (json.has("psq")) {
                    pushSeq = json.getString("psq");
                }
                if (json.has("pexe")) {
                    pushExe = json.getString("pexe");
                }
                if (json.has("ta_title_color")) {
                    title_color = json.getString("ta_title_color");
                }
                if (json.has("ta_body_color")) {
                    body_color = json.getString("ta_body_color");
                }
                if (json.has("ta_bg_color")) {
                    background_color = json.getString("ta_bg_color");
                }
                if (json.has("ta_icon_url")) {
                    largeIcon_url = json.getString("ta_icon_url");
                }
                if (json.has("ta_mini_icon_label")) {
                    small_icon_label = json.getString("ta_mini_icon_label");
                }
                if (json.has("ta_mini_icon_url")) {
                    small_icon_url = json.getString("ta_mini_icon_url");
                }
                if (json.has("ta_big_picture_url")) {
                    big_picture_url = json.getString("ta_big_picture_url");
                }
            }
        } catch (Exception e) {
            Tracer.error(TAG, e.getMessage());
        }

        // ResourceUtil is only initialized while it has no context; the first context it gets
        // stays in use.
        if (ResourceUtil.getContext() == null) {
            ResourceUtil.initialize(context);
        }
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // With neither a launch intent nor a push intent, nothing is posted and the parsed values
        // are discarded.
        if (notificationIntent != null) {
            notificationIntent.putExtra("cid", campaignId);
            notificationIntent.putExtra("content", content);
            notificationIntent.putExtra("pexe", pushExe);
            notificationIntent.putExtra("psq", pushSeq);

            NotificationUtil nu = NotificationUtil.getInstance(context);

            // Needed because the setters below skip empty values. A push without, say, a
            // background color would otherwise reuse the previous push's color.
            nu.inputContentClear(); //clear previous datas
            nu.setNotificationIntent(notificationIntent);

            //set datas
            if (!StringUtil.isEmpty(content)) {
                nu.mMessage = content;
            }
            if (!StringUtil.isEmpty(title)) {
                nu.mTitle = title;
            }

            // notification style
            if (!StringUtil.isEmpty(title_color)) {
                nu.mTitleColor = title_color;
            }
            if (!StringUtil.isEmpty(body_color)) {
                nu.mMessageColor = body_color;
            }
            if (!StringUtil.isEmpty(background_color)) {
                nu.mBackgoundColor = background_color;
            }
            if (!StringUtil.isEmpty(largeIcon_url)) {
                nu.mLargeIcon_url = largeIcon_url;
            }
            if (!StringUtil.isEmpty(small_icon_label)) {
                nu.mSmall_icon_label = small_icon_label;
            }
            if (!StringUtil.isEmpty(small_icon_url)) {
                nu.mSmall_icon_url = small_icon_url;
            }
            if (!StringUtil.isEmpty(big_picture_url)) {
                nu.mBig_picture_url = big_picture_url;
            }

            // Removes any notification already posted under the same id, which can happen when two
            // nanoTime readings share their low 32 bits.
            nm.cancel(notificationid);
            nm.notify(notificationid, nu.build());
        }
    }

}
