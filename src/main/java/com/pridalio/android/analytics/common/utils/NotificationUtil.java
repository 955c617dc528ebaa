/*
 * Turns one push message's fields into a Notification whose body is a custom RemoteViews layout. A
 * single instance per process comes from getInstance. Callers clear it with inputContentClear,
 * fill the public fields and the intent, then call build, so nothing from an earlier message
 * carries over. build looks resources up by name at run time and applies any colors given. It
 * picks a raw sound or the default sound, and downloads up to three images over HTTP inline,
 * leaving out any that fail. Because it does network I/O, build belongs off the main thread.
 */
package com.pridalio.android.analytics.common.utils;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.pridalio.android.analytics.ui.ResourceUtil;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Builds a push notification from the fields that the receivers set; the shared instance is
 * cleared with inputContentClear before each message.
 */
public class NotificationUtil {
    static final String TAG = "NotificationUtil";

    /**
     * Its public fields are plain mutable state shared by every caller. getInstance is static
     * synchronized, so it locks on NotificationUtil.class.
     */
    private static NotificationUtil instance = null;

    private final Context context;
    private Intent notificationIntent = null;

    public String mTitle;
    public String mMessage;
    public String mSoundFileNm;
    public String mTitleColor;
    public String mMessageColor;
    public String mBackgoundColor;
    public String mLargeIcon_url;
    public String mSmall_icon_label;
    public String mSmall_icon_url;
    public String mBig_picture_url;

    private NotificationUtil(Context context) {
        // Keeping only the application context means the long-lived singleton never holds on to an
        // activity or service.
        this.context = context.getApplicationContext();
    }

    /**
     * Only the first caller's context is used; contexts passed on later calls are ignored.
     */
    public static synchronized NotificationUtil getInstance(Context context) {
        if (instance == null) {
            instance = new NotificationUtil(context);
        }
        return instance;
    }

    /**
     * Resets the intent and every style field to null. Without this, a message that sets only a
     * title and body would keep the previous message's colors, icons and label.
     */
    public void inputContentClear() {
        notificationIntent = null;
        mTitle = mMessage = mSoundFileNm = mTitleColor = mMessageColor = mBackgoundColor = null;
        mLargeIcon_url = mSmall_icon_label = mSmall_icon_url = mBig_picture_url = null;
    }

    public void setNotificationIntent(Intent intent) {
        notificationIntent = intent;
    }

    public Notification build() {
        ApplicationInfo ai = context.getApplicationInfo();
        // A null or empty title falls back to the application's label from the package manager.
        CharSequence title = StringUtil.isEmpty(mTitle) ? context.getPackageManager().getApplicationLabel(ai) : mTitle;
        String message = mMessage == null ? "" : mMessage;

        // Layout and view ids are resolved by name through resourceId, so they come from whichever
        // context resourceId picks rather than from compiled R constants.
        RemoteViews view = new RemoteViews(context.getPackageName(), resourceId("push_notification", "layout"));
        view.setTextViewText(resourceId("push_title", "id"), title);
        view.setTextViewText(resourceId("push_message", "id"), message);
        setColor(view, "push_title", "setTextColor", mTitleColor);
        setColor(view, "push_message", "setTextColor", mMessageColor);
        setColor(view, "push_root", "setBackgroundColor", mBackgoundColor);
        // The label is set only when one was given, so otherwise the layout's own text for that
        // view stays.
        if (mSmall_icon_label != null) {
            view.setTextViewText(resourceId("push_mini_icon_label", "id"), mSmall_icon_label);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        // The app icon serves as the small icon, setContent attaches the custom view, and
        // auto-cancel removes the notification once it is tapped.
        builder.setSmallIcon(ai.icon)
                .setContentTitle(title)
                .setContentText(message)
                .setContent(view)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
                .setSound(soundUri());
        if (notificationIntent != null) {
            // a request code of its own keeps each notification's extras
            builder.setContentIntent(PendingIntent.getActivity(context, (int) System.nanoTime(),
                    notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        }

        // The RemoteViews object is already attached to the builder. Changes made to it here still
        // show, because the builder keeps that same object until build runs.
        Bitmap miniIcon = fetchImage(mSmall_icon_url);
        if (miniIcon != null) {
            view.setImageViewBitmap(resourceId("push_mini_icon", "id"), miniIcon);
            // Visibility is changed only when the image decodes, so a missing image leaves the
            // view as the layout declares it.
            view.setViewVisibility(resourceId("push_mini_icon", "id"), View.VISIBLE);
        }
        Bitmap largeIcon = fetchImage(mLargeIcon_url);
        if (largeIcon != null) {
            builder.setLargeIcon(largeIcon);
            view.setImageViewBitmap(resourceId("push_large_icon", "id"), largeIcon);
            view.setViewVisibility(resourceId("push_large_icon", "id"), View.VISIBLE);
        }
        // The big-picture style repeats the title, and uses the message as summary text under the
        // image.
        Bitmap bigPicture = fetchImage(mBig_picture_url);
        if (bigPicture != null) {
            builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bigPicture)
                    .setBigContentTitle(title).setSummaryText(message));
        }
        return builder.build();
    }

    private int resourceId(String name, String type) {
        // ResourceUtil's context is preferred once ResourceUtil.initialize has run; before that,
        // this instance's own application context is used.
        Context resContext = ResourceUtil.getContext() != null ? ResourceUtil.getContext() : context;
        // getIdentifier returns 0 when no resource of that name and type exists.
        return resContext.getResources().getIdentifier(name, type, resContext.getPackageName());
    }

    private void setColor(RemoteViews view, String viewName, String method, String color) {
        // A null or empty color leaves the layout's own color in place.
        if (StringUtil.isEmpty(color)) {
            return;
        }
        try {
            // parseColor accepts forms such as #RRGGBB and #AARRGGBB, so "#FF0000" becomes
            // 0xFFFF0000, which is Color.RED. Text it can't parse throws IllegalArgumentException,
            // which is logged and skipped. setInt calls the named view method when the view is
            // shown.
            view.setInt(resourceId(viewName, "id"), method, Color.parseColor(color));
        } catch (IllegalArgumentException e) {
            Tracer.error(TAG, "invalid color : " + color);
        }
    }

    // a raw resource of that name, or the default notification sound
    private Uri soundUri() {
        int resId = StringUtil.isEmpty(mSoundFileNm) ? 0
                : context.getResources().getIdentifier(mSoundFileNm, "raw", context.getPackageName());
        // Covers both cases: no sound name, and a name with no matching raw resource.
        if (resId == 0) {
            return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }
        return Uri.parse("android.resource://" + context.getPackageName() + "/" + resId);
    }

    // null when there is no URL or the image can't be fetched, so the notification goes without it
    private Bitmap fetchImage(String url) {
        if (StringUtil.isEmpty(url)) {
            return null;
        }
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // The connect and read limits are 10 seconds each. One slow image can therefore stall
            // build for about 20 seconds, and three can stall it for about a minute.
            conn.setConnectTimeout(10 * 1000);
            conn.setReadTimeout(10 * 1000);
            try (InputStream in = conn.getInputStream()) {
                // decodeStream returns null for data that is not an image, which the caller treats
                // like a failed fetch. An HTTP error status makes getInputStream throw, which is
                // caught below.
                return BitmapFactory.decodeStream(in);
            } finally {
                // disconnect runs after try-with-resources has closed the stream, whether decoding
                // succeeded or threw.
                conn.disconnect();
            }
        } catch (Exception e) {
            Tracer.error(TAG, "image fetch failed : " + url + " " + e);
            return null;
        }
    }
}
