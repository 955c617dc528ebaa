/*
 * Bridges calls from Unity to Android features: runtime permissions, toasts, alert dialogs, the
 * app settings screen, test crashes, and local notifications fired by alarms. Scheduled
 * notifications are tracked by ID in a comma-separated list kept in NEPersistedData, so
 * clearAllLocalNotifications can rebuild and cancel each alarm later. Icon and sound resource
 * names are held in static fields of AndroidBuddyReceiver and copied into each notification at
 * scheduling time. Results travel back to Unity through UnitySendMessage on a fixed GameObject.
 */
package com.zenlafen.androidbuddy;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import com.zenlafen.NEPersistedData;
import com.zenlafen.androidbuddy.notifications.AndroidBuddyReceiver;
import com.zenlafen.nativeessentials.BroadcastRegistrar;
import com.zenlafen.nativeessentials.NativeEssentialsActivity;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class UnityInterface {

    /**
     * Values returned by getPermissionStatus: 0 granted, 1 a rationale should be shown first, 2
     * not granted but the request can be made directly.
     */
    private static final int PERMISSION_RESPONSE_CAN_REQUEST = 2;
    public static final int PERMISSION_RESPONSE_GRANTED = 0;
    private static final int PERMISSION_RESPONSE_PROVIDE_RATIONALE = 1;

    //Unity callback methods
    public static final String METHOD_GCM_REGISTRATION_COMPLETE = "GCMRegistrationCallback";
    public static final String METHOD_PERMISSION_CALLBACK = "AndroidPermissionCallback";
    public static final String METHOD_ALERT_CALLBACK = "AlertCallback";

    // extra string names
    public static final String NOTIF_EXTRA_ICON_RESOURCE_NAME = "NENotifIconResouceName";
    public static final String NOTIF_EXTRA_SOUND_RESOURCE_NAME = "NENotifSoundResouceName";


    /**
     * Delivers msg to the named method on the Unity GameObject called "AndroidBuddy"; that object
     * must exist in the scene to receive it.
     */
    public static void sendUnityMessage(final String method, final String msg) {
        UnityPlayer.UnitySendMessage("AndroidBuddy", method, msg);
    }



    public static String getGoogleAdId() {
        return NativeEssentialsActivity.getGoogleAdId();
    }


    public static int checkSelfPermission(Activity act, String permission){
        return ContextCompat.checkSelfPermission(act, permission);
    }

    public static boolean shouldShowRequestPermissionRationale(final Activity act, final String permission){
        return ActivityCompat.shouldShowRequestPermissionRationale(act, permission);
    }

    /**
     * Every branch assigns one of the three response codes, so the -1 starting value is never
     * returned.
     */
    public static int getPermissionStatus(final Activity act, final String permission) {

        int permissionCheck = ContextCompat.checkSelfPermission(act, permission);

        int permissionResponse = -1;

        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {

            // permission already granted
            permissionResponse = PERMISSION_RESPONSE_GRANTED;

        } else {

            boolean shouldShowReq = ActivityCompat.shouldShowRequestPermissionRationale(act, permission);

            if (shouldShowReq) {
                // permission has not been granted yet and i should provide rationale for it
                permissionResponse = PERMISSION_RESPONSE_PROVIDE_RATIONALE;
            } else {
                // permission has not been granted yet and i can request for it
                permissionResponse = PERMISSION_RESPONSE_CAN_REQUEST;
            }
        }
        return permissionResponse;
    }

    public static void requestPermission(final Activity act, final String[] permissions) {
        Log.d(UnityInterface.class.getName(), "Starting permission request for " + Arrays.toString(permissions));
        // Request code 999 comes back to the activity's onRequestPermissionsResult; this method
        // itself returns before the user answers.
        ActivityCompat.requestPermissions(act, permissions, 999);
    }


    public static void showToast(final Activity act, final String message, final int duration){
        // Toasts must be created on the UI thread, and Unity calls usually arrive on another
        // thread.
        act.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                Toast toast = Toast.makeText(act, message,duration);
                toast.show();
            }
        });
    }

    /**
     * Sets an exact-time wake-up alarm that broadcasts to AndroidBuddyReceiver after delaySeconds,
     * then appends the alarm's ID to the persisted list so it can be cancelled later.
     */
    public static void scheduleLocalNotification(final Activity activity,final String title,final String message,final int delaySeconds) {


        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.SECOND, delaySeconds);

        AlarmManager alarmManager = (AlarmManager) activity.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        // The millisecond clock truncated to int serves as both the notification ID and the
        // PendingIntent request code; two calls in the same millisecond get the same ID, and the
        // second replaces the first alarm through FLAG_UPDATE_CURRENT.
        int currentNotifID = (int) System.currentTimeMillis();
        String currentNotifIDStr = String.valueOf(currentNotifID);

        Intent i = new Intent(activity, AndroidBuddyReceiver.class);
        i.putExtra("title", title);
        i.putExtra("message", message);
        i.putExtra("androidbuddy_notif_type", "local");
        // The receiver's current icon and sound names are copied in now, so changing them later
        // does not affect alarms already scheduled.
        i.putExtra(NOTIF_EXTRA_ICON_RESOURCE_NAME,AndroidBuddyReceiver.notifIconResName);
        i.putExtra(NOTIF_EXTRA_SOUND_RESOURCE_NAME,AndroidBuddyReceiver.notifSoundResName);

        // The action must match the one rebuilt in clearAllLocalNotifications, because
        // PendingIntent matching compares action, component and request code but ignores extras.
        i.setAction(AndroidBuddyReceiver.class.getCanonicalName());

        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity.getApplicationContext(), currentNotifID, i, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);

        //Add to notifcations record to persisted data
        String scheduledNotifList = NEPersistedData.getPersistedString(activity, NEPersistedData.SCHEDULED_NOTIFS_KEY);

        // Builds the list without a leading comma: an empty stored value "" becomes "123", and
        // "123" becomes "123,456".
        if(scheduledNotifList.equals("")){
            scheduledNotifList = String.valueOf(currentNotifID);
        } else {
            scheduledNotifList = scheduledNotifList + "," + String.valueOf(currentNotifID);
        }

        NEPersistedData.setPersistedString(activity, NEPersistedData.SCHEDULED_NOTIFS_KEY,scheduledNotifList);

    }



    /**
     * Removes every notification this app shows in the status bar, then cancels each alarm whose
     * ID was recorded by scheduleLocalNotification and deletes the stored list.
     */
    public static void clearAllLocalNotifications(final Activity activity) {

        // clear all notifications from the status bar
        NotificationManager nm = (NotificationManager) activity.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();

        // search through the ID's and cancel each one of them
        String scheduledNotifsStr = NEPersistedData.getPersistedString(activity, NEPersistedData.SCHEDULED_NOTIFS_KEY);

        if(scheduledNotifsStr.length() > 0){
            AlarmManager alarmManager = (AlarmManager) activity.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            // A bare intent is enough to find each alarm, since extras play no part in
            // PendingIntent matching.
            Intent i = new Intent(activity, AndroidBuddyReceiver.class);
            i.setAction(AndroidBuddyReceiver.class.getCanonicalName());

            String delims = "[,]";
            // The limit -1 keeps empty trailing entries; each entry goes to Integer.parseInt,
            // which throws on any entry that is not a number.
            String[] scheduledNotifIDs = scheduledNotifsStr.split(delims,-1);

            for(String id : scheduledNotifIDs){
                // Rebuilding with the same request code and intent yields the PendingIntent held
                // by the alarm, which is then cancelled.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(activity.getApplicationContext(),
                        Integer.parseInt(id), i, PendingIntent.FLAG_UPDATE_CURRENT);
                alarmManager.cancel(pendingIntent);
            }

            //Clear the persisted data from the shared preference file.
            NEPersistedData.clearKey(activity,NEPersistedData.SCHEDULED_NOTIFS_KEY);

        }
    }

    /**
     * Only notifications scheduled after this call use the new name, because the value is read at
     * scheduling time.
     */
    public static void setCustomIconResourceName(final String resName){
        AndroidBuddyReceiver.notifIconResName = resName;
    }

    public static void setCustomSoundResourceName(final  String resName) {
        AndroidBuddyReceiver.notifSoundResName = resName;
    }


    /**
     * Opens the system's details screen for this app's package, where the user can change its
     * permissions; the flags start it as a new task that stays out of history and recents.
     */
    public static void gotoAppSettings(final Activity activity) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        Uri packageUri = Uri.fromParts("package",activity.getPackageName(), null);
        intent.setData(packageUri);
        activity.startActivity(intent);
    }



    /**
     * jsonConfig must hold the string keys title, message, pos_btn_label and neg_btn_label,
     * because getString throws JSONException when one is missing; the error is logged and no
     * dialog is shown.
     */
    public static void showAlert(final Activity activity, final String jsonConfig){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{
                    JSONObject jsonObj = new JSONObject(jsonConfig);
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
                    alertBuilder.setTitle(jsonObj.getString("title"))
                            .setMessage(jsonObj.getString("message"));

                    // An empty label leaves that button off; a click sends "positive" or
                    // "negative" to the AlertCallback method in Unity.
                    if(jsonObj.getString("pos_btn_label") != null && jsonObj.getString("pos_btn_label").isEmpty() == false){
                        alertBuilder.setPositiveButton(jsonObj.getString("pos_btn_label"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                UnityInterface.sendUnityMessage(METHOD_ALERT_CALLBACK, "positive");
                                dialog.dismiss();
                            }
                        });
                    }

                    if(jsonObj.getString("neg_btn_label") != null && jsonObj.getString("neg_btn_label").isEmpty() == false){
                        alertBuilder.setNegativeButton(jsonObj.getString("neg_btn_label"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                UnityInterface.sendUnityMessage(METHOD_ALERT_CALLBACK, "negative");
                                dialog.dismiss();
                            }
                        });
                    }

                    AlertDialog ratingDialog = alertBuilder.create();
                    ratingDialog.show();
                } catch (JSONException e) {
                    // Inside the Runnable, this.getClass() names the anonymous Runnable class, so
                    // that class name is the log tag.
                    Log.d(this.getClass().getCanonicalName(),"Could not show rating dialog: " + e.toString());
                }
            }
        });
    }

    public static void registerWithGcm(final String senderId) {
        BroadcastRegistrar.registerWithGcmInBackground(senderId);
    }


    /**
     * Throws on whichever thread Unity calls it from.
     */
    public static void crashWithRuntimeException() {
        throw new RuntimeException("This is a forced native RuntimeException");
    }

    public static void crashWithOutOfRange() {
        // Runs on the UI thread of the static NativeEssentialsActivity.activity, where get(1) on
        // an empty list throws IndexOutOfBoundsException.
        NativeEssentialsActivity.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new ArrayList<String>().get(1);
            }
        });


    }
}
