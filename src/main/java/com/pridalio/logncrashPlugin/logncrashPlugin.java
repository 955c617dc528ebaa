/*
 * Collects device, network and identity details once in initialize and keeps them in a static
 * NeloHandle, then turns each log call into a NeloEvent on a LogQueue that a LogSendThread drains
 * through a NeloHttpTransport. The handle, queue, sender thread, context and custom fields are
 * static, so every instance shares them, and send does nothing until initialize has created the
 * handle and the queue. Plain logs are only queued. Logs that carry an error code, and crashes,
 * attach a DmpData payload, can be deduplicated by the sender thread, and move the handle to a new
 * session ID. Uncaught exceptions become a base64 device report sent as a FATAL crash.
 */
package com.pridalio.logncrashPlugin;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class logncrashPlugin
{
	private static final String TAG = "LOGNCRASH";
	/**
	 * Static and shared by all instances: each constructor call replaces it, and initialize and
	 * send_uncaught_exception read whichever context was set last.
	 */
	public static Context context= null;
	/**
	 * These values mirror the platform's ConnectivityManager type codes, so getCurrentNetwork can
	 * compare them against NetworkInfo.getType.
	 */
	private static final int	TYPE_MOBILE = 0;
	private static final int	TYPE_WIFI = 1;
	private static final int	TYPE_MOBILE_MMS = 2;
	private static final int	TYPE_MOBILE_SUPL = 3;
	private static final int	TYPE_MOBILE_DUN = 4;
	private static final int	TYPE_MOBILE_HIPRI = 5;
	private static final int	TYPE_WIMAX = 6;
	private static final int	TYPE_BLUETOOTH = 7;
	private static final int	TYPE_DUMMY = 8;
	private static final int	TYPE_ETHERNET = 9;

	/**
	 * Matched as name prefixes against interface display names, so "wlan0" matches "wlan" and
	 * "rmnet_data0" matches "rmnet"; "eth" appears in both lists.
	 */
	public static final String[]	CELL_INTERFACES = new String[] { "rmnet", "ppp", "pdp", "pnp", "rmnet_sdio", "uwbr", "wimax", "vsnet", "usb", "ccmni", "eth" };
	public static final String[]	WIFI_INTERFACES = new String[] { "wlan", "eth", "tiwlan", "athwlan", "ra" };

	/**
	 * When false, DebugLog writes nothing; the Log.e and Log.w calls elsewhere in this class log
	 * whatever this flag holds.
	 */
	public static boolean lnc_debug = false;

	public static void DebugLog(String tag, String string)
	{
		if(lnc_debug == true)
		{
			Log.i(tag, string);
		}
	}

	/**
	 * Hold a source or type given before initialize, while no handle exists; initialize copies
	 * them into a new handle that has none, and otherwise uses the placeholders "log-source" and
	 * "log-type".
	 */
	private static String m_log_source = null;
	private static String m_log_type = null;

	public static final int DEFAULT_HTTPS_COLLECTOR_PORT = 443;
	public static final int DEFAULT_HTTP_COLLECTOR_PORT = 80;

	public static final String DEFAULT_HTTPS_COLLECTOR_ADDR = "https://api-logncrash.cloud.pridalio.com";
	public static final String DEFAULT_HTTP_COLLECTOR_ADDR = "http://api-logncrash.cloud.pridalio.com";

    private static final String DEFAULT_URI_V2 = "/v2/log";
    protected static final String PREFS_FILE = "lnc_device_id.xml";
    protected static final String PREFS_DEVICE_ID = "lnc_device_id";
	/**
	 * Cached for the life of the process after the first getDeviceID call, so later calls skip the
	 * preferences lookup; volatile makes a value written by one thread visible to the others.
	 */
	protected volatile static UUID deviceid = null;

	public static LogQueue logQueue = null;
	private static LogSendThread logSendThread = null;
	private static NeloHttpTransport transport = null; 
	public static NeloHandle neloHandle = null;
	private static CrashHandler crashHandle = null;

	/**
	 * Default for the sender thread's deduplicate flag, also read by send to choose between the
	 * keyed path and plain queuing for error and crash events.
	 */
	private static boolean isDeduplicate = true;
	/**
	 * Fields added here are copied into every event at send time, so a change affects only events
	 * sent afterwards.
	 */
	private static HashMap<String, String> custom_fields = new HashMap<String, String>();

	/**
	 * Per instance, unlike the static handle and queue, so a second instance reports false here
	 * even after another instance has initialized them.
	 */
	public boolean isInitialize = false;

	/**
	 * Only stores the context; nothing is collected or started until initialize runs.
	 */
	public logncrashPlugin(Context context)
	{
		logncrashPlugin.context = context;
    }

	public boolean initialize ( String collectorAddr, int collectorPort, String projectName, String projectVersion )
	{
		return initialize(collectorAddr, collectorPort, projectName, projectVersion, "");
    }

	/**
	 * Builds a new handle, fills it with collector, project, device and network data, queues a
	 * session-start event and starts the sender thread. The return value is isInitialize, or false
	 * when there is no context or the transport and thread cannot be created.
	 */
	public boolean initialize ( String collectorAddr, int collectorPort, String projectName, String projectVersion, String userID)
	{
		if (context == null)
		{
            return false;
		}

		// A repeat call on an initialized instance returns at once, so the handle and the thread
		// are not built twice.
		if(isInitialize == true)
		{
			return isInitialize;
		}

		crashHandle = new CrashHandler();
		neloHandle = new NeloHandle();
		
		if (neloHandle == null)
		{
			return false;
		}
		
		if (custom_fields == null)
		{
			custom_fields = new HashMap<String, String>();
		}	
		
		neloHandle.context = context;

		try
		{
			// A null argument throws NullPointerException here, which the catch below turns into
			// isInitialize = false. Empty arguments also give false, but the device, network,
			// queue and thread setup below still runs.
			if(collectorAddr.isEmpty()
			|| projectName.isEmpty()
			|| projectVersion.isEmpty()
			)
			{
				isInitialize = false;
			}
			else
			{
				if(neloHandle.logSource == null)
				{
					if ( m_log_source == null )
						neloHandle.logSource = "log-source";
					else
						neloHandle.logSource = m_log_source;
				}

				if(neloHandle.logType == null)
				{
					if ( m_log_type == null )
						neloHandle.logType = "log-type";
					else
						neloHandle.logType = m_log_type;
				}

				neloHandle.logVersion = "v2";
				// The address and the port are joined as text, so an address "A" with port 443
				// becomes "A:443/v2/log".
				neloHandle.reportServer =  collectorAddr + ":" + collectorPort + DEFAULT_URI_V2;
				neloHandle.reportPort = collectorPort;
				neloHandle.projectName = projectName;
				neloHandle.projectVersion = projectVersion;
				// An empty userID leaves the handle's value unchanged; the check further down
				// turns a null value into "".
				if(!userID.isEmpty())
				{
					neloHandle.userId = userID;
				}
				isInitialize = true;
			}
		}
		catch ( Exception exception )
		{
			DebugLog(TAG, "invalid parameter : (null object)");
			isInitialize = false;
		}

		// One random upper-cased UUID identifies the session; send later replaces it when an error
		// or crash event starts a new session.
		if ( neloHandle.sessionID == null )
		{
			String returnValue = UUID.randomUUID().toString();
			if(returnValue == null)
			{
				returnValue = "";
			}
			neloHandle.sessionID = returnValue.toUpperCase();
		}

		neloHandle.deviceID = getDeviceID(context);

		try
		{
			// Each lookup that needs a permission catches SecurityException and stores "" instead,
			// so a missing permission does not stop initialization.
			neloHandle.networkType = getCurrentNetwork(context);
		}
		catch(SecurityException e)
		{
			neloHandle.networkType = "";
		}

		try
		{
			neloHandle.host = getCurrentNetworkIPAddress(context);
			if (neloHandle.host.indexOf("192.168") == 0 || neloHandle.host.matches("172\\.(1[6-9]|2[0-9]|3[01])\\..*") || neloHandle.host.indexOf("10.") == 0)
			{
				String cell = getCurrentCellNetworkIPAddress(context);
				if (cell != null && !cell.equals(""))
				{
					neloHandle.host = "[" + cell + "]" + neloHandle.host;
				}
			}
		}
		catch(SecurityException e)
		{
			neloHandle.host = "";
		}
		neloHandle.deviceModel = Build.MODEL;
		neloHandle.sdkVersion = "toast-logncrash-unity-android-" + "2.5.6.0";
		neloHandle.platform = "Android" + Build.VERSION.RELEASE;
		neloHandle.symMethod = "proguard";
		neloHandle.crashStyle = "android-java";

        // The network country ISO is stored lowercased, and any null or SecurityException result
        // becomes "" so that the handle never holds null for it.
        TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        String CountryCode = "";
        try
		{
            CountryCode = telephonyManager.getNetworkCountryIso();
        }
		catch(SecurityException e)
		{
        }

        if (CountryCode == null)
		{
			CountryCode = "";
		}
		neloHandle.countryCode = CountryCode.toLowerCase();
		String Carrier = "";
        try
		{
			Carrier = telephonyManager.getNetworkOperatorName();
		}
		catch(SecurityException e)
		{
        }
        
        if (Carrier == null)
		{
        	Carrier = "";
		}
		neloHandle.carrier = Carrier;

		// Filled with "" so that later events never find a null user ID on the handle.
		if(neloHandle.userId == null)
		{
			neloHandle.userId = "";
		}

        logQueue = new LogQueue();

		// The session-start event is put on the queue before the sender thread exists, so it is
		// the first event the thread takes from the queue.
		NeloEvent event = new NeloEvent( "SESSION LOG(Application Start)", "INFO", "SESSION", neloHandle.logSource, neloHandle, neloHandle.sessionID);

        logQueue.put(event);

		try
		{
			transport = new NeloHttpTransport(neloHandle);

			logSendThread = new LogSendThread(logQueue, transport, neloHandle.sessionID );

			// The flag is set before start, so the thread begins with the current deduplicate
			// setting.
			logSendThread.deDuplicate = isDeduplicate;
			
			logSendThread.start();
		}
		catch(Exception e)
		{
			Log.e(TAG, "NeloHttpTransport failed." );
			return false;
		}

		return isInitialize;
    }

    /**
     * Updates both the stored default and a running sender thread, so it works before or after
     * initialize.
     */
    public void set_deduplicate( boolean value )
    {
        isDeduplicate = value;
        if ( logSendThread != null )
        	logSendThread.deDuplicate = isDeduplicate;
    }

    /**
     * Null or empty keys and values are logged and ignored; a key that exists already gets its
     * value replaced, as HashMap.put does.
     */
    public void add_custom_field(String key, String value)
    {
        if (custom_fields == null)
		{
        	custom_fields = new HashMap<String, String>();
		}

        try
		{
            if (key == null || value == null)
			{
                Log.e(TAG, "Invalid Key or Value");
            }
			else if(key.isEmpty() == true)
			{
				Log.e(TAG, "Invalid Key");
			}
			else if(value.isEmpty() == true)
			{
				Log.e(TAG, "Invalid Value");
			}
			else
			{
                try
				{
                	custom_fields.put(key, value);
                }
				catch(Exception e)
				{
                	Log.e(TAG, "custom_fields put failed");
                }
            }
        }
		catch(Exception e)
		{
            Log.e(TAG, "String empty check failed");
        }
    }

	public void remove_custom_field ( String key)
	{
    	if (custom_fields != null)
		{
			try
			{
    			custom_fields.remove(key);
			}
			catch(Exception e)
			{
				Log.e(TAG, "neloHandle.fields.remove failed");
			}
    	}
	}

	public void remove_all_custom_field ()
	{
    	if (custom_fields != null)
		{
			try
			{
    			custom_fields.clear();
			}
			catch(Exception e)
			{
				Log.e(TAG, "neloHandle.fields.remove failed");
			}
    	}
	}
	/**
	 * Sends the text "isCrash" through UnitySendMessage to the PluginCallback method of the Unity
	 * object named LogNCrashManager.
	 */
	public static void call_unity_method()
	{

		UnityPlayer.UnitySendMessage("LogNCrashManager", "PluginCallback", "isCrash");
	}
	/**
	 * The crash body is the text of the throwable's cause. When there is no cause, the resulting
	 * exception is caught and the fixed text "UNCAUGHT EXCEPTION CRASH" is used, as it is for an
	 * empty cause text.
	 */
	public static void send_uncaught_exception(Throwable throwable)
	{
		if(throwable != null)
		{
			String crash_body = "";
			try
			{
				crash_body = throwable.getCause().toString(); 

				if(crash_body.length() == 0 || crash_body.equals(""))
				{
					crash_body = "UNCAUGHT EXCEPTION CRASH";
				}
			}
			catch(Exception e)
			{
				crash_body = "UNCAUGHT EXCEPTION CRASH";
			}

			try
			{
				// The device report, which includes the stack trace, is base64 encoded without
				// line breaks and passed as the error code with nativeCrash set, so it travels as
				// the event's DmpData.
				byte[] data = getDeviceInformationString(context, throwable);

				String dmpData = new String(Base64.encode(data, Base64.NO_WRAP), "UTF-8");
				send(crash_body, "FATAL", dmpData, "CRASH", null, true);
			}
			catch(Exception e)
			{
				try
				{
					Log.e(TAG, "[LOGNCRASH][debug] UnsupportedEncodingException : "+ e.getMessage());
				}
				catch(Exception hostNameException)
				{
					Log.e(TAG, "[LOGNCRASH] get crash_body failed. : " + hostNameException.getMessage());
				}
			}
		}
		else
		{	
			Log.e(TAG, "[LOGNCRASH] throwable : Uncaught Exception");
		}
	}

	/**
	 * Plain sends go through the six-argument form with nativeCrash false.
	 */
	public static void send(String body, String level, String errorCode, String logType, String logSource)
	{
		send(body, level, errorCode, logType, logSource, false);
	}
	
	/**
	 * Returns silently before initialize. Any other outcome is a queued event, an event that bumps
	 * a duplicate count, or an event dropped when no sender thread exists.
	 */
	public static void send(String body, String level, String errorCode, String logType, String logSource, boolean nativeCrash)
	{
		if(neloHandle == null || logQueue == null)
		{
			return;
		}
		
		// Per-call type and source override the handle's values only when they are non-null and
		// non-empty.
		String _logType = neloHandle.logType;
		String _logSource = neloHandle.logSource;
		
		try
		{
			if(logType != null && !logType.isEmpty())
			{
				_logType = logType;
			}
			if(logSource != null && !logSource.isEmpty())
			{
				_logSource = logSource;
			}
		}
		catch(Exception e)
		{
			Log.e(TAG, "string check failed");
		}
		
		String sessionID = neloHandle.sessionID;

		NeloEvent event = new NeloEvent( body,  level,  _logType,  _logSource,  neloHandle,  sessionID);

		// For a crash the payload is always stored as DmpData and the symbol settings are set on
		// the handle the event holds. For other calls the payload is added only when the error
		// code is non-empty, and the settings switch to "none" and "unity-cs".
		if(nativeCrash)
		{
			event.nativeCrash = true;
			event.handle.symMethod = "proguard";
			event.handle.crashStyle = "android-java";

			try
			{
				event.putCustomMessage("DmpData", errorCode);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			if ( errorCode != null && !errorCode.isEmpty() )
			{
				if(event.handle != null)
				{
					event.handle.symMethod = "none";
					event.handle.crashStyle = "unity-cs";
					event.putCustomMessage("DmpData", errorCode);
				}
			}
		}

		if(event.fields == null)
		{
			event.fields = new HashMap<String, String>();
		}
			
		try
		{
			if(event.fields != null)
			{
				if(custom_fields != null)
				{
				}
				else
				{
					custom_fields = new HashMap<String, String>();
				}

				// Custom fields are copied with putCustomMessage, the call that also stores
				// DmpData, so a custom field with the key DmpData can replace the payload.
				for (Map.Entry<String, String> entry : custom_fields.entrySet())
				{
					event.putCustomMessage(entry.getKey(), entry.getValue());
				}
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "custom filed copy failed");
		}

		try
		{
			// Only an event with no error code that is not a crash goes straight to the queue. The
			// other path needs a running sender thread, and without one the event is dropped.
			if ((errorCode == null || errorCode.isEmpty()) && !nativeCrash)
			{
				logQueue.put(event);
			}
			else
			{
				if (logSendThread != null)
				{
					String returnValue = UUID.randomUUID().toString();
					if (returnValue == null)
					{
						returnValue = "";
					}

					String sessionIDs = returnValue.toUpperCase();

					// The outgoing session ID becomes the body of the new session event, and the
					// handle switches to the new ID where that event is queued. The crash or error
					// event itself was already built with the old ID, so it closes the previous session.
					String sessionBody = neloHandle.sessionID;

					NeloEvent auto_init_event = new NeloEvent("SESSION LOG : " + sessionBody, "INFO", "SESSION", neloHandle.logSource, neloHandle, sessionIDs);

					// With deduplication on, a key built from body, type, level and DmpData
					// decides what happens. The first event with a key is queued and opens a new
					// session; a repeat only raises the count kept by the sender thread and queues
					// nothing.
					if (isDeduplicate)
					{
						String dmpData = event.getValue("DmpData");
						// For body "x", type "HANDLED", level "ERROR" and payload "E1", the key is
						// "xHANDLEDERRORE1".
						String key = event.body + event.logType + event.logLevel + dmpData;
						if (null != key)
						{
							if (!logSendThread.isContainKey(key))
							{
								logSendThread.setKeyandValue(key, logSendThread.getLastFrequentCount(key));

								logQueue.put(event);
								logQueue.put(auto_init_event);
								// The handle changes to the new ID only after both events are
								// queued, so only events sent later carry it.
								neloHandle.sessionID = sessionIDs;
							}
							else
							{
								int count = logSendThread.getLastFrequentCount(key) + 1;
								logSendThread.setKeyandValue(key, count);
							}
						}
					}
					else
					{
						// With deduplication off, every error or crash event is queued and starts
						// a new session.
						logQueue.put(event);
						logQueue.put(auto_init_event);
						neloHandle.sessionID = sessionIDs;
					}
				}
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "event insert error : " + e);
		}
	}
    
    
    /**
     * The one-argument forms queue a plain event. The forms with an error code use type "HANDLED",
     * and a non-empty code takes the error and session path in send.
     */
    public void debug ( String body )
    {
		send( body, "DEBUG", null, null, null );
    }
    public void debug ( String body, String error_code )
    {
		send( body, "DEBUG", error_code, "HANDLED", null );
    }

    public void info ( String body )
    {
		send( body, "INFO", null, null, null );
    }

    public void info ( String body, String error_code )
    {
		send( body, "INFO", error_code, "HANDLED", null );
    }

    public void warn ( String body )
    {
		send( body, "WARN", null, null, null );
    }

    public void warn ( String body, String error_code )
    {
		send( body, "WARN", error_code, "HANDLED", null );
    }

    public void fatal ( String body )
    {
		send( body, "FATAL", null, null, null );
    }

    public void fatal ( String body, String error_code )
    {
		send( body, "FATAL", error_code, "HANDLED", null );
    }

	/**
	 * Forwards only when this instance has initialized; logError becomes the error code and
	 * decides which path send takes.
	 */
	public void send_unity_crash ( String logLevel, String logType, String logBody, String logError)
    {
        if ( isInitialize )
        {
			send( logBody, logLevel, logError, logType, null );
        }
    }

    public void error(String body)
    {
    	send(body, "ERROR", null, null, null);
    }

    public void error(String body, String error_code)
    {
    	send(body, "ERROR", error_code, "HANDLED", null);
    }

    /**
     * Before initialize these getters return null, while get_collector_port returns -1 and
     * get_device_id returns "".
     */
    public String get_project_name()
	{
		return neloHandle != null ? neloHandle.projectName : null;
    }

	public String get_project_version()
	{
    	return neloHandle != null ? neloHandle.projectVersion : null;
    }

	public String get_collector_address()
	{
		return neloHandle != null ? neloHandle.reportServer : null;
    }

	public int get_collector_port()
	{
		return neloHandle != null ? neloHandle.reportPort : -1;
    }

    public String get_log_source()
    {
        return neloHandle != null ? neloHandle.logSource : null;
    }

    public String get_log_type()
    {
        return neloHandle != null ? neloHandle.logType : null;
    }

    public String get_user_id()
    {
        return neloHandle != null ? neloHandle.userId : null;
    }
	public void set_user_id ( String user_id )
    {
		if ( neloHandle != null )
		{
			neloHandle.userId = user_id;
		}
    }

    /**
     * After initialize the source is written straight to the handle; before it, the value is kept
     * until initialize builds a handle that has no source.
     */
    public void set_log_source ( String source )
    {
        if ( neloHandle != null )
        {
			 neloHandle.logSource = source;
        }
        else
    	{
        	m_log_source = source;
    	}
    }

	public void set_log_type ( String type )
    {
		if ( neloHandle != null )
    	{
			neloHandle.logType = type;
    	}
    	else
    	{
    		m_log_type = type;
    	}
    }
	
	public String get_device_id ()
	{
		return neloHandle != null ? neloHandle.deviceID : "";
    }

    /**
     * Lookup order: the cached static UUID, then the stored preference, then a new name-based
     * UUID. The result is written to preferences, so the same ID comes back after the app
     * restarts.
     */
    private String getDeviceID(Context context) {
        String deviceIdString;
        if (deviceid == null) {
            final SharedPreferences prefs = context.getSharedPreferences( PREFS_FILE, 0);
            final String id = prefs.getString(PREFS_DEVICE_ID, null );

            // UUID.fromString throws on text that is not a UUID, and nothing here catches that.
            if (id != null) {
                // Use the ids previously computed and stored in the prefs file
                deviceid = UUID.fromString(id);

            } else {

                final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

                try{
                    // ANDROID_ID is hashed into a name-based UUID unless it equals the fixed value
                    // compared here. In that case the telephony device ID is hashed, and a random
                    // UUID is used when that ID is null.
                    if (!"9774d56d682e549c".equals(androidId)) {
                        deviceid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
                    } else {
                        final String deviceId = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
                        deviceid = deviceId!=null ? UUID.nameUUIDFromBytes(deviceId.getBytes("utf8")) : UUID.randomUUID();
                    }
                } catch (UnsupportedEncodingException e) {
                    // This early return leaves the static cache holding whatever value it had and
                    // writes nothing to preferences.
                    return "";
                }

                // Write the value out to the prefs file
                prefs.edit().putString(PREFS_DEVICE_ID, deviceid.toString()).commit();
            }
        }
        deviceIdString = deviceid == null ? "" : deviceid.toString();
        return deviceIdString;
    }

	/**
	 * Returns a label for the active network type, or "No Connection" when there is no context, no
	 * manager or no active network. The do-while(false) lets each check break out to the single
	 * return.
	 */
	public String getCurrentNetwork( Context context )
	{
		String result = "No Connection";

		do
		{
			if ( context == null )
			{
				Log.w(TAG, "getCurrentNetwork  context is null : "+ result);
				break;
			}

			ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if(connectivityManager == null)
			{
				Log.w(TAG, "getCurrentNetwork  connectivityManager is null : "+ result);
				break;
			}

			NetworkInfo netList = connectivityManager.getActiveNetworkInfo();
			if( netList == null )
			{
				Log.w(TAG, "getCurrentNetwork  networlList is null : "+ result);
				break;
			}

			int type = netList.getType();

			// The switches run from the newest API level down, and each sets the result only for
			// its own type codes. Type 5 on API 8 or later gives "Cellular", and type 8 matches no
			// case and keeps "No Connection".
			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2 )
			{
				switch (type)
				{
					case TYPE_ETHERNET:
						result = "Ethernet";
						break;
					case TYPE_BLUETOOTH:
						result = "Bluetooth";
						break;
					default:
						break;
				}
			}

			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO )
			{
				switch (type)
				{
					case TYPE_MOBILE_MMS:
					case TYPE_MOBILE_SUPL:
					case TYPE_MOBILE_DUN:
					case TYPE_MOBILE_HIPRI:
						result = "Cellular";
						break;
					case TYPE_WIMAX:
						result = "WIMAX";
						break;
					default:
						break;
				}
			}

			switch (type)
			{
				case TYPE_MOBILE:
					result = "Cellular";
					break;
				case TYPE_WIFI:
					result = "Wi-Fi";
					break;
				default:
					break;
			}
		} while (false);

		return result;
	}

	/**
	 * Returns the first IPv4 address that is not loopback and not in a private range, whatever
	 * interface it is on, so a public cellular address can be placed next to a private Wi-Fi one.
	 */
	public String getCurrentCellNetworkIPAddress( Context context )
	{
		String result = "localhost";
		do
		{
			if ( context == null )
			{
				Log.w(TAG, "getCurrentNetworkIPAddress  context is null: "+ result);
				break;
			}

			ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

			if(connectivityManager == null)
			{
				Log.w(TAG, "getCurrentNetworkIPAddress  connectivityManager is null: "+ result);
				break;
			}

			connectivityManager.getActiveNetworkInfo();
		
			try
			{
				for (Enumeration< NetworkInterface > en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();)
				{
					NetworkInterface intf = en.nextElement();
					for ( Enumeration< InetAddress > enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();)
					{
						InetAddress inetAddress = enumIpAddr.nextElement();

						if ( inetAddress instanceof Inet6Address )
						{
							continue;
						}

						if ( !inetAddress.isLoopbackAddress() )
						{
							// Private ranges are skipped so that the loop goes on to search the
							// other interfaces for a public address.
							if (inetAddress.getHostAddress().indexOf("192.168.") == 0  //check ipv4 private
									|| inetAddress.getHostAddress().matches("172\\.(1[6-9]|2[0-9]|3[01])\\..*") //check ipv4 private
									|| inetAddress.getHostAddress().indexOf("10.") == 0 )	//check ipv4 private
							{
								continue;
							}

							result = inetAddress.getHostAddress();
							return result;
						}
					}
				}
				// Having no public IPv4 on any interface gives "", which initialize treats as no
				// prefix.
				result = "";
			}
			catch ( SocketException ex )
			{
				Log.w(TAG, "[getCurrentNetworkIPAddress] SocketException : " + ex.toString() + " / message : " + ex.getMessage() );

				// When the interfaces cannot be listed, the local host name is tried, with
				// "localhost" as the last fallback.
				try
				{
					result = InetAddress.getLocalHost().getHostName();
				}
				catch (Exception hostNameException)
				{
					Log.w(TAG, "[getCurrentNetworkIPAddress] error occur when get HostName : " + hostNameException.toString() + " / message : " + hostNameException.getMessage() );
					result = "localhost";
				}
			}
		} while (false);
		return result;
	}

	/**
	 * Picks an IPv4 address from an interface whose name fits the active network: a Wi-Fi prefix
	 * when the type name is WIFI, a cellular prefix when it is MOBILE.
	 */
	public String getCurrentNetworkIPAddress( Context context )
	{
		String result = "localhost";

		do
		{
			if ( context == null )
			{
				Log.w(TAG, "getCurrentNetworkIPAddress  context is null: "+ result);
				break;
			}

			ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

			if(connectivityManager == null)
			{
				Log.w(TAG, "getCurrentNetworkIPAddress  connectivityManager is null: "+ result);
				break;
			}

			NetworkInfo netList = connectivityManager.getActiveNetworkInfo();

			try
			{
				for (Enumeration< NetworkInterface > en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();)
				{
					NetworkInterface intf = en.nextElement();
					for ( Enumeration< InetAddress > enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();)
					{
						InetAddress inetAddress = enumIpAddr.nextElement();

						if ( inetAddress instanceof Inet6Address )
						{
							continue;
						}

						if ( !inetAddress.isLoopbackAddress() )
						{
							if ( netList != null && netList.getTypeName() != null && netList.getTypeName().equalsIgnoreCase( "WIFI" ) )
							{
								for (String interfaceName : WIFI_INTERFACES)
								{
									if ( intf.getDisplayName().startsWith( interfaceName ) )
									{
										result = inetAddress.getHostAddress();
										return result;
									}
								}
								// On Wi-Fi, an address on an interface without a Wi-Fi prefix is
								// skipped, so cellular prefixes are never tried while Wi-Fi is
								// active.
								continue;
							}

							if ( netList != null && netList.getTypeName() != null && netList.getTypeName().equalsIgnoreCase( "MOBILE" ) )
							{
								for (String interfaceName : CELL_INTERFACES)
								{
									if ( intf.getDisplayName().startsWith( interfaceName ) )
									{
										result = inetAddress.getHostAddress();
										return result;
									}
								}
							}
						}
					}
				}
			}
			catch ( SocketException ex )
			{
				Log.w(TAG, "[getCurrentNetworkIPAddress] SocketException : " + ex.toString() + " / message : " + ex.getMessage() );
			}

			// Reached when nothing matched or the listing failed; the local host name is used, or
			// "localhost" if that lookup throws.
			try
			{
				result = InetAddress.getLocalHost().getHostName();
			}
			catch ( Exception hostNameException )
			{
				Log.w(TAG, "[getCurrentNetworkIPAddress] error occur when get HostName : " + hostNameException.toString() + " / message : " + hostNameException.getMessage() );
				result = "localhost";
			}

		} while ( false );
		return result;
	}

	/**
	* Get device information to send crash report
	*/
	public static byte[] getDeviceInformationString( Context context , Throwable throwable)
	{
		// Produces plain text with build fields, memory in kB, disk, display and the stack trace.
		// An exception stops further lines but keeps those already written.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		PrintStream printStream = new PrintStream( baos );

		try
		{
			printStream.println("Product: " + android.os.Build.PRODUCT);
			printStream.println("CPU_ABI: " + android.os.Build.CPU_ABI);
			printStream.println("TAGS: " + android.os.Build.TAGS);
			printStream.println("VERSION_CODES.BASE: " + android.os.Build.VERSION_CODES.BASE);
			printStream.println("MODEL: " + android.os.Build.MODEL);
			printStream.println("SDK: " + android.os.Build.VERSION.SDK_INT);
			printStream.println("VERSION.RELEASE: " + android.os.Build.VERSION.RELEASE);
			printStream.println("DEVICE: " + android.os.Build.DEVICE);
			printStream.println("DISPLAY: " + android.os.Build.DISPLAY);
			printStream.println("BRAND: " + android.os.Build.BRAND);
			printStream.println("BOARD: " + android.os.Build.BOARD);
			printStream.println("FINGERPRINT: " + android.os.Build.FINGERPRINT);
			printStream.println("ID: " + android.os.Build.ID);
			printStream.println("MANUFACTURER: " + android.os.Build.MANUFACTURER);
			printStream.println("USER: "	+ android.os.Build.USER);

			// Memory information

			Runtime runtime = Runtime.getRuntime();
			// Bytes are divided by 1024 and cast to int, so a totalMemory of 8,388,608 bytes
			// prints as 8192kB and used is total minus free.
			int	runtime_memory_total		= (int)(runtime.totalMemory() / 1024);
			int	runtime_memory_free		= (int)(runtime.freeMemory() / 1024);
			int	runtime_memory_using	= runtime_memory_total - runtime_memory_free;

			printStream.println("[Runtime memory] total: " + runtime_memory_total + "kB, used: " + runtime_memory_using + "kB, free: " + runtime_memory_free + "kB");

			// A null context or a missing ActivityManager prints "No Information" in place of the
			// system memory line.
			if(context !=  null)
			{
				ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

				if( activityManager != null )
				{
					ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
					activityManager.getMemoryInfo(memoryInfo);

	                		int available_memory = (int)( memoryInfo.availMem / 1024 );
					boolean lowMemory = memoryInfo.lowMemory;

					printStream.println("[MemoryInfo] availMem: " + available_memory	+ "kB, lowMemory: "	+ lowMemory );
				}
				else
				{
					printStream.println("[MemoryInfo] No Information");
				} 
			}
			else
			{
				printStream.println("[MemoryInfo] No Information");
			}

			Debug.MemoryInfo debugMemoryInfo = new Debug.MemoryInfo();
			Debug.getMemoryInfo(debugMemoryInfo);

			printStream.println("[Debug.MemoryInfo] "+ "dalvikPss: " + debugMemoryInfo.dalvikPss + "kB, " + "dalvikPrivateDirty: " + debugMemoryInfo.dalvikPrivateDirty + "kB, " + "dalvikSharedDirty: " + debugMemoryInfo.dalvikSharedDirty
				+ "kB, " + "nativePss: " + debugMemoryInfo.nativePss + "kB, " + "nativePrivateDirty: " + debugMemoryInfo.nativePrivateDirty + "kB, " + "nativeSharedDirty: " + debugMemoryInfo.nativeSharedDirty + "kB, "
				+ "otherPss: " + debugMemoryInfo.otherPss + "kB, "+ "otherPrivateDirty: " + debugMemoryInfo.otherPrivateDirty + "kB, " + "otherSharedDirty: " + debugMemoryInfo.otherSharedDirty + "kB"
				);

			// Disk space information
			File interlStroage = Environment.getDataDirectory();
			getDiskSpaceInfo("Internal Disk", printStream, interlStroage );

			// The display text comes from NeloDisplayUtil and is printed without a line break, so
			// the stack trace follows directly after it.
			printStream.print("[Display] " + NeloDisplayUtil.collectDisplays(context));
			
			if(throwable != null)
			{
				throwable.printStackTrace( printStream );
			}
		}
		catch ( Exception e )
		{
			Log.e(TAG, "[DeviceInfo] getDeviceInformationString error occur : " + e.getMessage());
		}

		// Closing the stream flushes it before the bytes are read; closing a ByteArrayOutputStream
		// has no effect on them.
		printStream.close();

		return baos.toByteArray();
	}
	

	/**
	 * Writes one line of disk totals in kB. A null file or any exception, including one from
	 * StatFs, prints a "No information" line in place of figures.
	 */
	private static void getDiskSpaceInfo(String name, PrintStream printStream, File storage )
	{
		try
		{
			if(storage != null)
			{
				StatFs diskInfo = new StatFs( storage.getPath());
				if(diskInfo != null )
				{
					long blockSize = diskInfo.getBlockSize();
					long blockTotalCount = diskInfo.getBlockCount();
					long blockAvaliable = diskInfo.getAvailableBlocks();

					// The products are taken as long values and divided afterwards. Block size
					// 4096 with 1000 blocks, 250 of them free, prints total 4000kB, used 3000kB
					// and free 1000kB.
					printStream.println("[DiskInfo." + name + "] total: " + blockSize*blockTotalCount/1024 + "kB, used: " + (blockTotalCount - blockAvaliable)*blockSize/1024 + "kB, free: " + blockAvaliable*blockSize/1024 + "kB");
				}
				else
				{
					printStream.println("[DiskInfo." + name + "] No information");
				}
			}
			else
			{
				printStream.println("[DiskInfo." + name + "] No information");
			}
		}
		catch (Exception e)
		{
			printStream.println("[DiskInfo] " + name + " No information");
		}
	}
}
