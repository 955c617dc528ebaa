/*
 * Carries one log entry, its NeloHandle with device and project details, and a map of custom
 * fields, and serialises them to a flat JSON object. Standard fields are written first and custom
 * fields after, and any field that is null or empty is skipped.
 */
package com.pridalio.logncrashPlugin;

import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Nelo Event Class
 * Log data field and field setup and get method
 * 
 *         
 */
public class NeloEvent {
	private static final String TAG = "LOGNCRASH";

	public String body = null;
	public String logType = null;
	public String logLevel = null;
	public String logSource = null;
	public String SessionID = null;

	public NeloHandle handle;
	
	public boolean nativeCrash = false;
	
	public HashMap<String, String> fields = null;


	/**
	 * Stamps the current time into the shared handle, so every event built on the same handle
	 * rewrites its sendTime.
	 */
	public NeloEvent(String body, String logLevel, String logType,
			String logSource, NeloHandle handle, String SessionID) {
		nativeCrash = false;
		this.SessionID = SessionID;
		this.body = body;
		this.logLevel = logLevel;
		this.logType = logType;
		this.logSource = logSource;
		this.handle = handle;

		if ( this.handle != null )
		{
			this.handle.sendTime = String.valueOf(System.currentTimeMillis());
		}

		if (fields == null)
			fields = new HashMap<String, String>();
	}

	public void setField(HashMap map, String key, String value) {
		// Null or empty keys and values are dropped rather than written as empty JSON entries.
		if (key != null && !key.isEmpty() && value != null && !value.isEmpty()) {
			map.put(key, value);
		}
	}

	public String NeloEventToJSONString() {
		HashMap<String, String> params = new HashMap<String, String>();
		JSONObject holder;
		try {
			setField(params, "body", body);
			setField(params, "projectName", handle.projectName);
			setField(params, "SessionID", SessionID);
			setField(params, "logVersion", handle.logVersion);
			setField(params, "projectVersion", handle.projectVersion);
			setField(params, "sendTime", String.valueOf(handle.sendTime));
			setField(params, "host", handle.host);
			setField(params, "NetworkType", handle.networkType);
			setField(params, "logSource", logSource);
			setField(params, "logType", logType);
			setField(params, "logLevel", logLevel);
			setField(params, "UserID", handle.userId);
			setField(params, "DeviceID", handle.deviceID);
			setField(params, "SdkVersion", handle.sdkVersion);
			setField(params, "DeviceModel", handle.deviceModel);
			setField(params, "Platform", handle.platform);
			setField(params, "CountryCode", handle.countryCode);
			setField(params, "Carrier", handle.carrier);

			if (logType != null)
			{
				// SymMethod and CrashStyle are written only for crash-type events.
				if (logType.equals("CRASH") || logType.equals("HANDLED")) {
					setField(params, "SymMethod", handle.symMethod);
					setField(params, "CrashStyle", handle.crashStyle);
				}
			}


			if (fields == null)
				fields = new HashMap<String, String>();

			Iterator<?> iterator = fields.entrySet().iterator();
			while (iterator.hasNext()) {
				@SuppressWarnings("unchecked")
				Map.Entry<String, String> entry = (Map.Entry<String, String>) iterator
						.next();
				String key = entry.getKey();
				String value = entry.getValue();
				// Custom fields go in last, so one named like a standard field, for example
				// "host", replaces the standard value.
				setField(params, key, value);
			}

			holder = new JSONObject(params);

		} catch (Exception e) {
			Log.e(TAG, "[NeloEventToJSONString] Could not parse malformed JSON");
			params.clear();
			holder = new JSONObject(params);
		}
		return holder.toString();
	}

	public void putCustomMessage(String key, String value) {
		if (fields == null)
			fields = new HashMap<String, String>();

		// Empty keys or values are ignored, matching what setField would drop at serialisation.
		if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value))
			return;

		fields.put(key, value);
	}

	public HashMap<String, String> getFields() {
		if (fields == null)
			fields = new HashMap<String, String>();
		return fields;
	}

	public boolean isContainKey(String key) {
		if (TextUtils.isEmpty(key))
			return false;
		if (fields == null)
			fields = new HashMap<String, String>();
		return fields.containsKey(key);
	}

	public void deleteKey(String key) {
		if (key != null && !key.isEmpty() && fields != null) {
			if (fields.containsKey(key)) {
				fields.remove(key);
			}
		}
	}

	public String getValue(String key) {
		if (key != null && !key.isEmpty() && fields != null) {
			return fields.get(key);
		} else {
			return null;
		}
	}

	/**
	 * A null argument installs an empty map so later calls need no null check; a non-null map is
	 * stored by reference, so later changes to it show in this event.
	 */
	public void setFields(HashMap<String, String> fields) {
		if (fields == null){
			fields = new HashMap<String, String>();
		}
		this.fields = fields;
	}
}
