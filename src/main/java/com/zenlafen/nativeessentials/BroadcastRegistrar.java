/*
 * Registers the device with Google Cloud Messaging for a sender id on a background task and passes
 * the registration id to Unity; IO failures are only logged. NativeEssentialsActivity.activity
 * must be set before the first call.
 */
package com.zenlafen.nativeessentials;

import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.zenlafen.androidbuddy.UnityInterface;

import java.io.IOException;

public class BroadcastRegistrar {

	private static final String TAG = BroadcastRegistrar.class.getSimpleName();
	private static GoogleCloudMessaging gcm;
	
	public static void registerWithGcmInBackground(final String senderId){
		new AsyncTask<Void, Void, String>(){
			
			@Override
			protected String doInBackground(Void... params) {
				String msg="";
				try {
					// Created once from the activity and reused for later registrations.
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(NativeEssentialsActivity.activity);
					}
					String regid=gcm.register(senderId);
					UnityInterface.sendUnityMessage(UnityInterface.METHOD_GCM_REGISTRATION_COMPLETE, regid);
					
				} catch(IOException ioe) {
					Log.w(TAG,"There was an error registering with GCM: "+ioe.getMessage());
				}
				return msg;
			}
		}.execute(null,null,null);
	}
}
