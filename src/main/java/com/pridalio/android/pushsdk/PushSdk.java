package com.pridalio.android.pushsdk;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;
import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;

import java.util.Map;

/**
 * Push SDK Manager
 * It holds property keys about registration parameters.
 * Pass parameters to 'register' function.
 * 
 */
public class PushSdk {

    /** Indicates successful operation */
    public static final int ERROR_NONE = 0;
    /** Indicates operation failed by system */
    public static final int ERROR_SYSTEM_FAIL = 1;
    /** Indicates operation failed by network */
    public static final int ERROR_NETWORK_FAIL = 2;
    /** Indicates operation failed by internal server */
    public static final int ERROR_SERVER_FAIL = 3;
    /** Indicates operation failed because other operation already in progress */
    public static final int ERROR_ALREADY_IN_PROGRESS = 4;
    /** Indicates operation failed because some required values were not passed */
    public static final int ERROR_INVALID_PARAMETERS = 5;
    /** Indicates operation failed because some required permissions were not granted */
    public static final int ERROR_PERMISSION_REQUIRED = 6;

    /** Key for GCM sender id. Use the field if you are using GCM */
    public static final String KEY_SENDER_ID = "senderId";
    /** Key for language code, such as "ko", "ja", "en" */
    public static final String KEY_LANGUAGE = "language";
    /** Key for country code, such as "KR", "JP", "US", "CN" */
    public static final String KEY_COUNTRY = "country";
    /** Key for activity of push receiver class */
    public static final String KEY_ACTIVITY = "activity";
    /** Key for Tencent XGPush access id. Use the field if you are using Tencent Push */
    public static final String KEY_ACCESS_ID = "accessId";
    /** Key for Tencent XGPush access key. Use the field if you are using Tencent Push */
    public static final String KEY_ACCESS_KEY = "accessKey";
    /** Key for timeout value to register push */
    public static final String KEY_TIMEOUT = "timeout";
    /** Key for flag whether agree with advertisement */
    public static final String KEY_AGREE_AD = "isAdAgreement";
    /** Key for flag whether agree with advertisement at night */
    public static final String KEY_AGREE_NIGHT_AD = "isNightAdAgreement";
    /** Key for flag whether agree with notification */
    public static final String KEY_AGREE_NOTIFICATION = "isNotificationAgreement";
    /** GCM push type */
    public static final String PUSH_TYPE_GCM = "GCM";
    /** Tencent push type */
    public static final String PUSH_TYPE_TENCENT = "TENCENT";
    /** Key for server url */
    public static final String KEY_SERVER_URL = "serverUrl";
    /** Key for push type */
    public static final String KEY_PUSH_TYPE = "pushType";
    /** Key for channel */
    public static final String KEY_CHANNEL = "channel";

    /**
     * Register push with project id and user id
     * 
     * @param projectId Toast Analytics project Id
     * @param userId unique user Id unduplicated among users
     * @param onRegister callback for getting result from registration
     * @param options push SDK registration properties
     * @return push operation code, 0 if success
     */
    public static int register(
            final String projectId,
            final String userId,
            final OnRegister onRegister,
            final Map options) {
        // Returns one of the ERROR_ codes at once; the final result of the registration comes
        // through onRegister.
        return PushService.startRegister(projectId, userId, onRegister, options);
    }

    /**
     * Query push campaigns
     * 
     * @param projectId Toast Analytics project Id
     * @param userId unique user Id used for registration
     * @param onQuery callback for getting result from the query
     * @param options push SDK query properties
     * @return push operation code, 0 if success
     */
    public static int query(
            final String projectId,
            final String userId,
            final OnQuery onQuery,
            final Map options) {
        // Returns one of the ERROR_ codes at once; the queried info comes through onQuery.
        return PushService.startQuery(projectId, userId, onQuery, options);
    }

    /**
     * Default GCM listener that shows only the "title" and "message" keys; subclasses override
     * onMessageReceived to read more fields.
     */
    public static class GcmListener extends GcmListenerService {
        @Override
        public void onMessageReceived(String from, Bundle data) {
            // A null data bundle throws here, since getString is called on it directly.
            PushService.showNotification(this, data.getString("title"), data.getString("message"));
        }
    }

    /**
     * Listener for query status
     * 
     */
    public interface OnQuery {
        /**
         * Callback function to get the status of push info
         * 
         * @param errorCode result status code of query push info. if 0, successfully queried
         * @param info push info
         */
        void fire(int errorCode, Map info);
    }

    /**
     * Listener for registration status
     * 
     */
    public interface OnRegister {
        /**
         * Callback function to get the status of push registration
         * 
         * @param errorCode result status code of push registration. if 0, successfully registered
         */
        void fire(int errorCode);
    }

    /**
     * Default Tencent receiver; every callback except onTextMessage does nothing, so subclasses
     * override only what they need.
     */
    public static class XgListener extends XGPushBaseReceiver {
        @Override
        public void onRegisterResult(Context context, int i, XGPushRegisterResult xgPushRegisterResult) {
        }

        @Override
        public void onUnregisterResult(Context context, int i) {
        }

        @Override
        public void onSetTagResult(Context context, int i, String s) {
        }

        @Override
        public void onDeleteTagResult(Context context, int i, String s) {
        }

        @Override
        public void onTextMessage(Context context, XGPushTextMessage xgPushTextMessage) {
            // Shows title and content only; custom content is ignored here, and a null message
            // throws.
            PushService.showNotification(context, xgPushTextMessage.getTitle(), xgPushTextMessage.getContent());
        }

        @Override
        public void onNotifactionShowedResult(Context context, XGPushShowedResult xgPushShowedResult) {
        }

        @Override
        public void onNotifactionClickedResult(Context context, XGPushClickedResult xgPushClickedResult) {
        }
    }
}
