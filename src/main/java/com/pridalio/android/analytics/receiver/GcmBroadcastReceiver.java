/*
 * Turns an incoming GCM data message into a system notification. onMessageReceived drops null or
 * empty bundles. Otherwise it holds the lock on NotificationUtil's class and passes the
 * application context to onNotification. onNotification picks the app's launch intent, or the
 * intent GameAnalytics supplies, and puts the campaign and push keys on it as extras. It then
 * fills the NotificationUtil singleton with text, sound and style strings from the bundle and
 * posts the notification through NotificationManager.
 */
package com.pridalio.android.analytics.receiver;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pridalio.android.analytics.GameAnalytics;
import com.pridalio.android.analytics.common.utils.NotificationUtil;
import com.pridalio.android.analytics.common.utils.StringUtil;
import com.pridalio.android.analytics.common.utils.Tracer;
import com.pridalio.android.analytics.ui.ResourceUtil;
import com.pridalio.android.pushsdk.PushSdk.GcmListener;

/**
 * Replaces GcmListener's default handling, which passes only the "title" and "message" keys to
 * PushService. Here the text comes from the "body" key, and style keys are read as well.
 */
public class GcmBroadcastReceiver extends GcmListener {
    static final String TAG = "GcmBroadcastReceiver";

    @Override
    public void onMessageReceived(String from, Bundle bundle) {
        Tracer.notice(TAG, "onMessageReceived(" + from + ")");

        // A null or empty bundle carries no payload, so nothing is shown and the lock is never
        // taken.
        if (bundle != null && !bundle.isEmpty()) {
            // data payload
            Tracer.notice(TAG, "Bundle : " + bundle.toString());

            // one push at a time fills the shared NotificationUtil and push intent
            synchronized (NotificationUtil.class) {
                // Resources and NotificationManager come from this application context, but the
                // launch intent is looked up through the service's own package manager.
                onNotification(getApplicationContext(), bundle);
            }
        }
    }

    protected void onNotification(Context context, Bundle bundle) {
        Tracer.notice(TAG, "onNotification called");

        Intent notificationIntent;
        int notificationid;
        String content;
        String pushSeq;
        String pushExe;
        String campaignId;
        String title;
        String soundFileNm;
        String title_color;
        String body_color;
        String background_color;
        String largeIcon_url;
        String small_icon_label;
        String small_icon_url;
        String big_picture_url;

        // The id is the low 32 bits of the nanosecond clock, so each push gets its own
        // notification, even two in the same millisecond.
        notificationid = (int) System.nanoTime();
        notificationIntent = getPackageManager().getLaunchIntentForPackage(this.getPackageName());
        if (GameAnalytics.getPushIntent() != null) {
            // A push intent set through GameAnalytics wins over the launch intent. This Intent
            // object is reused for every push and its extras are overwritten each time, which is
            // part of why callers hold the lock.
            notificationIntent = GameAnalytics.getPushIntent();
        }

        // get push data from the bundle
        title = bundle.getString("title");
        content = bundle.getString("body");
        campaignId = bundle.getString("cid");
        pushSeq = bundle.getString("psq");
        pushExe = bundle.getString("pexe");
        soundFileNm = bundle.getString("sound");
        // A missing or empty sound key becomes "default", so mSoundFileNm is set on every push
        // handled here.
        if (StringUtil.isEmpty(soundFileNm)) {
            soundFileNm = "default";
        }

        // notification style
        title_color = bundle.getString("ta_title_color");
        body_color = bundle.getString("ta_body_color");
        background_color = bundle.getString("ta_bg_color");
        largeIcon_url = bundle.getString("ta_icon_url");
        small_icon_label = bundle.getString("ta_mini_icon_label");
        small_icon_url = bundle.getString("ta_mini_icon_url");
        big_picture_url = bundle.getString("ta_big_picture_url");

        // ResourceUtil is only initialized while it has no context, so the first context seen
        // stays in use for later pushes.
        if (ResourceUtil.getContext() == null) {
            ResourceUtil.initialize(context);
        }
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // If there is neither a launch intent nor a push intent, the push is dropped without
        // posting anything.
        if (notificationIntent != null) {
            notificationIntent.putExtra("cid", campaignId);
            notificationIntent.putExtra("content", content);
            notificationIntent.putExtra("pexe", pushExe);
            notificationIntent.putExtra("psq", pushSeq);

            NotificationUtil nu = NotificationUtil.getInstance(context);

            // Clearing first matters because each field below is set only when its payload value
            // is non-empty. Without the clear, a push lacking a color or image URL would show the
            // previous push's value.
            nu.inputContentClear(); //clear previous datas
            nu.setNotificationIntent(notificationIntent);

            //set datas
            if (!StringUtil.isEmpty(content)) {
                nu.mMessage = content;
            }
            if (!StringUtil.isEmpty(soundFileNm)) {
                nu.mSoundFileNm = soundFileNm;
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

            // Cancelling first removes any notification already posted under this id, such as one
            // whose nanoTime value shared the same low 32 bits.
            nm.cancel(notificationid);
            nm.notify(notificationid, nu.build());
        }
    }

}
