/*
 * Calls UnityInterface's static entry points and DeviceInfo against a NativeEssentialsActivity
 * built by Robolectric, and checks the effects through shadows: permission state, toasts, alarms
 * and the notifications they post, started intents, alert dialogs, and messages logged under the
 * Unity tag. start() clears the kept scheduled-notification ids and both custom resource names
 * before each test, so values left by an earlier test don't carry over. Work posted to the main
 * looper runs only when a test idles it, so most checks idle the looper before asserting.
 */
package com.zenlafen.androidbuddy;

import static com.th.chemi.TestSupport.unityMessages;
import static com.th.chemi.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.th.chemi.R;
import com.th.chemi.TestSupport;
import com.zenlafen.NEPersistedData;
import com.zenlafen.androidbuddy.notifications.AndroidBuddyReceiver;
import com.zenlafen.nativeessentials.NativeEssentialsActivity;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UnityInterfaceTest {

    private NativeEssentialsActivity activity;

    @Before
    public void start() {
        TestSupport.deviceSetup();
        // setup() takes the activity through creation to resumed and visible, so it can show
        // dialogs and receive permission results.
        activity = Robolectric.buildActivity(NativeEssentialsActivity.class).setup().get();
        // Clears the kept ids so the counts in each test start from zero.
        NEPersistedData.clearKey(activity, NEPersistedData.SCHEDULED_NOTIFS_KEY);
        // With no custom names, posted notifications use the app icon and the default notification
        // sound.
        UnityInterface.setCustomIconResourceName(null);
        UnityInterface.setCustomSoundResourceName(null);
    }

    private AlarmManager alarms() {
        return (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
    }

    private NotificationManager notifications() {
        return (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Schedules one notification, fires its alarm and answers what was posted. */
    private Notification scheduleAndFire(String title, String message) throws Exception {
        UnityInterface.scheduleLocalNotification(activity, title, message, 60);
        return fireNextAlarm();
    }

    /**
     * Cancels anything already posted so the first posted notification is the one from this alarm,
     * fires the earliest scheduled alarm, and idles the main looper so the receiver runs; answers
     * null if nothing was posted.
     */
    private Notification fireNextAlarm() {
        notifications().cancelAll();
        shadowOf(alarms()).fireAlarm(shadowOf(alarms()).peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        List<Notification> posted = shadowOf(notifications()).getAllNotifications();
        return posted.isEmpty() ? null : posted.get(0);
    }

    @Test
    public void permissionStatusAndRequestAnswerUnity() {
        String camera = Manifest.permission.CAMERA;
        String location = Manifest.permission.ACCESS_FINE_LOCATION;
        // Not granted and no rationale gives status 2.
        assertEquals(2, UnityInterface.getPermissionStatus(activity, camera));
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(camera, true);
        // Still not granted, but with the rationale flag on, gives status 1.
        assertEquals(1, UnityInterface.getPermissionStatus(activity, camera));
        assertTrue(UnityInterface.shouldShowRequestPermissionRationale(activity, camera));
        shadowOf(activity.getApplication()).grantPermissions(camera);
        // Once granted, both calls answer 0, Android's PERMISSION_GRANTED.
        assertEquals(0, UnityInterface.getPermissionStatus(activity, camera));
        assertEquals(0, UnityInterface.checkSelfPermission(activity, camera));

        UnityInterface.requestPermission(activity, new String[]{camera, location});
        // The permission request uses request code 999.
        assertEquals(999, shadowOf(activity).getLastRequestedPermission().requestCode);
        // The result reaches Unity as one message: each permission becomes a JSON object with its
        // raw status, and the objects are joined by "|"; -1 is PERMISSION_DENIED.
        activity.onRequestPermissionsResult(999, new String[]{camera, location}, new int[]{0, -1});
        assertEquals(List.of("AndroidBuddy.AndroidPermissionCallback: "
                + "{\"Permission\":\"android.permission.CAMERA\",\"RawStatus\":0}|"
                + "{\"Permission\":\"android.permission.ACCESS_FINE_LOCATION\",\"RawStatus\":-1}"), unityMessages());

        // A result under any other request code sends nothing, so the count stays at one.
        activity.onRequestPermissionsResult(1, new String[]{camera}, new int[]{0});
        assertEquals(1, unityMessages().size());
    }

    @Test
    public void showToast() {
        UnityInterface.showToast(activity, "saved", Toast.LENGTH_SHORT);
        // The toast is shown through the main looper, so it appears only after idling.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scheduledNotificationIsPostedWhenItsAlarmFires() throws Exception {
        Notification notification = scheduleAndFire("Energy full", "Come back and play");
        assertNotNull(notification);
        assertEquals("Energy full", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back and play", notification.extras.getString(Notification.EXTRA_TEXT));
        // With no custom icon, the small icon is the app's icon resource.
        assertEquals(R.drawable.app_icon, notification.getSmallIcon().getResId());
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), notification.sound);
        // Tapping the notification opens NativeEssentialsActivity.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(NativeEssentialsActivity.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void clearCancelsEveryScheduledAlarmAndTheKeptIds() throws Exception {
        UnityInterface.scheduleLocalNotification(activity, "one", "first", 60);
        Thread.sleep(5);
        UnityInterface.scheduleLocalNotification(activity, "two", "second", 120);
        assertEquals(2, shadowOf(alarms()).getScheduledAlarms().size());
        // The ids are kept as one comma-separated string; two schedules give two entries.
        assertEquals(2, NEPersistedData.getPersistedString(activity, NEPersistedData.SCHEDULED_NOTIFS_KEY).split(",").length);

        // Clearing cancels both alarms and empties the kept string.
        UnityInterface.clearAllLocalNotifications(activity);
        assertEquals(0, shadowOf(alarms()).getScheduledAlarms().size());
        assertEquals("", NEPersistedData.getPersistedString(activity, NEPersistedData.SCHEDULED_NOTIFS_KEY));
    }

    @Test
    public void customNamesTravelWithTheAlarmAndAnUnknownOneLeavesTheDefault() throws Exception {
        UnityInterface.setCustomIconResourceName("no_such_icon");
        UnityInterface.setCustomSoundResourceName("no_such_sound");
        UnityInterface.scheduleLocalNotification(activity, "t", "m", 60);
        // Resetting the icon name after scheduling doesn't change the alarm: both names already
        // travel in its intent extras.
        UnityInterface.setCustomIconResourceName(null);
        Intent alarm = shadowOf(shadowOf(alarms()).peekNextScheduledAlarm().operation).getSavedIntent();
        assertEquals("no_such_icon", alarm.getStringExtra(UnityInterface.NOTIF_EXTRA_ICON_RESOURCE_NAME));
        assertEquals("no_such_sound", alarm.getStringExtra(UnityInterface.NOTIF_EXTRA_SOUND_RESOURCE_NAME));

        Notification posted = fireNextAlarm();
        // Names that match no resource leave the app icon and the default sound.
        assertEquals(R.drawable.app_icon, posted.getSmallIcon().getResId());
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), posted.sound);
    }

    @Test
    public void gotoAppSettingsOpensThisAppsDetails() {
        UnityInterface.gotoAppSettings(activity);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        // The settings intent's data is this app's package URI.
        assertEquals(Uri.parse("package:com.th.chemi"), started.getData());
    }

    @Test
    public void alertButtonsAnswerUnity() throws Exception {
        UnityInterface.showAlert(activity, "{\"title\":\"Rate us\",\"message\":\"Enjoying it?\","
                + "\"pos_btn_label\":\"Yes\",\"neg_btn_label\":\"Later\"}");
        // The dialog is built on the main looper; pressing the negative button sends "negative" to
        // AlertCallback once the looper runs again.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("AndroidBuddy.AlertCallback: negative"), unityMessages());
    }

    @Test
    public void alertLeavesOffAnEmptyButtonAndShowsNothingWithAKeyMissing() {
        UnityInterface.showAlert(activity, "{\"title\":\"t\",\"message\":\"m\",\"pos_btn_label\":\"OK\",\"neg_btn_label\":\"\"}");
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // An empty label hides its button (GONE) while the other button stays visible.
        assertEquals(android.view.View.VISIBLE, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        assertEquals(android.view.View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());

        // reset forgets the last dialog, so a dialog that is never shown reads as null.
        ShadowAlertDialog.reset();
        // With neg_btn_label missing, no dialog is shown at all.
        UnityInterface.showAlert(activity, "{\"title\":\"t\",\"message\":\"m\",\"pos_btn_label\":\"OK\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void gcmRegistrationAnswersUnityAndAnEmptySenderSendsNothing() throws Exception {
        // The empty sender sends nothing; only "chemi-sender" answers, with its name and a colon
        // at the start of the message.
        UnityInterface.registerWithGcm("");
        UnityInterface.registerWithGcm("chemi-sender");
        // The answer arrives after the call returns, so the test waits up to 5 s while running the
        // main looper.
        assertTrue(waitUntil(() -> !unityMessages().isEmpty(), 5000));
        // A further 200 ms gives a second, unexpected message time to arrive before the count is
        // taken.
        Thread.sleep(200);
        List<String> messages = unityMessages();
        assertEquals(1, messages.size());
        assertTrue(messages.get(0).startsWith("AndroidBuddy.GCMRegistrationCallback: chemi-sender:"));
    }

    @Test
    public void forcedCrashesThrow() {
        // Both forced crashes throw on the calling thread; CrashScenario starts the first one on a
        // thread of its own.
        assertThrows(RuntimeException.class, UnityInterface::crashWithRuntimeException);
        assertThrows(IndexOutOfBoundsException.class, UnityInterface::crashWithOutOfRange);
    }

    @Test
    public void deviceInfoIsOneJsonWithTheFamily() throws Exception {
        // All of the device info comes back as one JSON object of twelve fields, and androidId is
        // the value that deviceSetup wrote.
        JSONObject info = new JSONObject(DeviceInfo.getCompleteDeviceInfo(activity));
        assertEquals("com.th.chemi", info.getString("packageName"));
        assertEquals("4.5.9", info.getString("versionName"));
        assertEquals("141", info.getString("versionCode"));
        assertEquals("5d1f3a9c0b7e4a21", info.getString("androidId"));
        assertEquals(12, info.length());
        assertEquals("phone", info.getString("deviceFamily"));
    }

    @Test
    public void deviceFamilyIsTabletWithoutARadioOrWithSevenInches() {
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // With no phone radio, the family is tablet.
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertEquals("tablet", DeviceInfo.getDeviceFamily(activity));

        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        // With a GSM radio, a 1024 by 768 dp screen still gives tablet; a new activity is built so
        // it picks up the changed qualifiers.
        RuntimeEnvironment.setQualifiers("w1024dp-h768dp");
        NativeEssentialsActivity large = Robolectric.buildActivity(NativeEssentialsActivity.class).setup().get();
        assertEquals("tablet", DeviceInfo.getDeviceFamily(large));
    }
}
