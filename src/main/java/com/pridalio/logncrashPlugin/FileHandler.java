/*
 * Persists log entries as comma-joined JSON objects in a file under the app's files directory and
 * later turns them back into events for LogQueue's system queue. fileWrite appends to the current
 * file and, once its tracked size reaches 2 MB, renames it with a seconds timestamp and counts the
 * rotated files. fileRead parses every file in the directory through onFileRead and deletes each
 * one. Paths, sizes, counts, the queue and the host override are static, so each construction
 * overwrites them for every instance.
 */
package com.pridalio.logncrashPlugin;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class FileHandler {  
	
	/**
	 * Compared against CurrentFileSize in fileWrite to decide when the current file is rotated.
	 */
	public static final int FileMaxSize = 2097152; // 2MB
	/**
	 * Once CurrentFileCount reaches this after a rotation, isMaximumFileCount is set and
	 * createFileStorage stops doing anything.
	 */
	public static final int FileMaxCount = 10; 
	
	public static final String SAVEFILE = "lnc_log.txt";
	public static final String SAVEFILEPATH = "logncrash";
	private static final String TAG = "LOGNCRASH";
	
    private static String filePath = "";
    public static String dirPath = "";
    
    public static int CurrentFileCount = 0;
    public static int CurrentFileSize = 0;
    private static LogQueue logQueue = null;
    /**
     * When non-empty, it becomes the host of restored entries that carry a host key, and the
     * stored host value itself is never used.
     */
    public static String currentHost = "";
    
    public boolean isCreate = false;
    public boolean isMaximumFileCount = false;
    
    /**
     * Sets the shared queue and host before createFileStorage resolves the directory and file
     * paths that fileWrite and fileRead rely on.
     */
    FileHandler(Context context, LogQueue _logQueue, String _currentHost) {
    	logQueue = _logQueue;
    	currentHost = _currentHost;
    	createFileStorage(context);
    	
	}

    
    boolean createFileStorage(Context context)
    {
    	boolean ret = false;
    	// When storage is not mounted or the file limit is reached, dirPath and filePath keep
    	// their previous values, which are empty on first use.
    	if (!isMaximumFileCount && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) 
    	{
			dirPath = context.getFilesDir().getAbsolutePath() + File.separator + SAVEFILEPATH;
    		File dir = new File(dirPath);
    		filePath =  dirPath + File.separator + SAVEFILE;
    		// Returns true only when this call created the directory; an existing directory yields
    		// false, though the paths are still set.
    		if (!isFileExist(dir))
    		{
    			if( dir.mkdirs() )
    			{
    				ret = true;
    			}
    		}
    	}	
     	return ret;
    }
    
    
    /**
     * Each entry is appended followed by a comma, so a file holds "{...},{...}," which onFileRead
     * turns into a JSON array by dropping the final comma.
     */
    boolean fileWrite(String file_content) {
    	boolean ret = false;
    	FileOutputStream fos = null;
		OutputStreamWriter outStreamWriter;
		if ( file_content != null) {
			File dir = new File(dirPath);
			File file = new File(filePath);
			if (dir != null && file != null) {
				if (!file.exists()) {
					file = makeFile(dir, filePath);
					if (file == null)
						return false;
				}
				// Size and count are taken from disk before each write, so the running totals
				// start from the real file rather than from earlier in-memory values.
				CurrentFileSize = (int) file.length();
				CurrentFileCount = fileCount();
    				 	
    			try {
    				fos = new FileOutputStream(file, true);
    				outStreamWriter = new OutputStreamWriter(fos);
    				outStreamWriter.append(file_content + ",");
    				outStreamWriter.flush();
    				outStreamWriter.close();
    				fos.close();
    			} catch (Throwable e) {
    				Log.e(TAG, "Could not parse malformed JSON");
    				return false;
    			}
    			// Adds the character count plus one for the comma. For example, a 2,097,000-byte
    			// file plus a 200-character entry gives 2,097,201, which reaches 2,097,152 and
    			// triggers rotation.
    			CurrentFileSize += file_content.length() + 1;

    			// rotate the current file once it reaches the size limit
    			if (CurrentFileSize >= FileMaxSize) {
    				CurrentFileCount++;
    				CurrentFileSize = 0;
    				File file_rename = new File(dirPath + File.separator + "lnc_log_"
    						+ getCurrentTimeStamp() + ".txt");
    				// Names have one-second resolution, so a second rotation within the same
    				// second would reuse a name; the older file is removed first so the rename can
    				// go ahead.
    				if (file_rename.exists()) {
    					fileDelete(file_rename);
                     }
    				fileRename(file, file_rename);  
    				// Example: fileCount sees nine entries and the increment makes ten, which
    				// reaches FileMaxCount.
    				if ( CurrentFileCount >= FileMaxCount )
    				{
    					isMaximumFileCount = true;
    				}
    			}
    			ret =true;
    		}
    	}

    	return ret;
    }
    
    /**
     * Returns null when dir is not a directory or the file cannot be created; an existing file is
     * returned as it is.
     */
    private File makeFile(File dir, String file_path) {

		File file = null;
		if (dir.isDirectory()) {
			file = new File(file_path);
			if (file != null && !file.exists()) {
				try {
					file.createNewFile();
				} catch (IOException e) {
					return null;
				}
				
			}
			
		}
		return file;
	}
    
    
    
    // read all saved log files into the system queue
    boolean fileRead(NeloHandle g_NeloHandle) {
    	// Reads every file in the directory, rotated ones and the current one alike, and deletes it:
    	// a resend that fails is written back.
    	File file = new File(dirPath);
    	String[] fname = getList(file);
    	for (int i = 0; i < fname.length; i++) {
        	// The delete that follows runs whether or not onFileRead succeeded.
        	onFileRead(g_NeloHandle, dirPath + File.separator + fname[i]);
        	fileDelete(new File(dirPath + File.separator + fname[i]));
        } 
		return true;
    }
    
    int fileCount(){
    	File file = new File(dirPath);
    	// Counts every entry in the directory, including the current lnc_log.txt.
    	String[] fname = getList(file);
    	return fname.length;
    }
    
    boolean onFileRead(NeloHandle g_NeloHandle, String localPath) {
    	boolean ret = false;
    	File file = new File(localPath);
    	if ( file == null || !file.exists()) {
    		Log.e(TAG, "onFileRead Failed : " + localPath);
			return false;
		}
    	
 	
    	String result;
		try {
	    	FileInputStream fis = new FileInputStream(file);
	    	// The whole file is read in one call into a buffer sized from its length and decoded
	    	// with the platform default charset.
	    	int readcount = (int) file.length();
	    	byte[] buffer = new byte[readcount];
	    	fis.read(buffer);
	    	result = new String(buffer);
	    	fis.close();
	    	if (fis == null )
	    		return false;
		} catch (Throwable e) {
			return false;
		}
	    	
		// entries are stored comma separated; drop the trailing comma and wrap as an array
		if (result != null && result.length() != 0) {
			String result1 = result.substring(0, result.length() - 1);
			String JsonString = "[" + result1 + "]";
			try {
				JSONArray jsonArray = new JSONArray(JsonString);
				for ( int i = 0; i < jsonArray.length(); i++) {
					JSONObject object = jsonArray.optJSONObject(i);
					@SuppressWarnings("unchecked")
					Iterator<String> iterator = object.keys();
					
					
					NeloHandle neloHandle = new NeloHandle();
					String body = "";
					String level = "";
					String key = "";
					String value = "";

					
					HashMap<String, String> custom_fields = new HashMap<String, String>();		
					// Only the server and port come from the caller's handle; every other field
					// comes from the stored object.
					neloHandle.reportServer = g_NeloHandle.reportServer;
					neloHandle.reportPort = g_NeloHandle.reportPort;
					
					while (iterator.hasNext()) {
						key = iterator.next();
						value = object.getString(key);
						
						if (key.equals("logVersion")) {
							neloHandle.logVersion = value;
						}
						else if (key.equals("userId")) {
							neloHandle.userId = value;
						}
						else if (key.equals("SessiodID")) {
							neloHandle.sessionID = value;
						}
						else if (key.equals("DeviceID")) {
							neloHandle.deviceID = value;
						}
						else if (key.equals("projectName")) {
							neloHandle.projectName = value;
						}
						
						else if (key.equals("projectVersion")){
							neloHandle.projectVersion = value;
						}
						else if (key.equals("logType")) {
							neloHandle.logType = value;
						}
						else if (key.equals("logSource")) {
							neloHandle.logSource = value;
						}
						else if (key.equals("NetworkType")) {
							neloHandle.networkType = value;
						}
						else if (key.equals("host")) {
							// The stored host value is ignored; with an empty currentHost the
							// field is left unset here.
							if ( currentHost != null && !currentHost.equals("") ){
								neloHandle.host = currentHost;
							}
						}
						else if (key.equals("SdkVersion")) {
							neloHandle.sdkVersion = value;
						}
						else if (key.equals("DeviceModel")) { 
							neloHandle.deviceModel = value;
						}
						else if (key.equals("Platform")) {
							neloHandle.platform = value;
						}
						else if (key.equals("SymMethod")) {
							neloHandle.symMethod = value;
						}
						else if (key.equals("CrashStyle")) {
							neloHandle.crashStyle = value;
						}
						else if (key.equals("CountryCode")) {
							neloHandle.countryCode =	value;
						}
						else if (key.equals("Carrier")) {
							neloHandle.carrier =	value;
						}
						else if (key.equals("sendTime")) {
							// The stored send time is replaced by the current time, and the
							// NeloEvent constructor stamps the handle again anyway.
							neloHandle.sendTime = String.valueOf(System.currentTimeMillis());
						}
						else if (key.equals("body")) {
							body = value;
						}
						else if (key.equals("logLevel")) {
							level = value;
						}
						else {
							if (custom_fields == null)
								custom_fields = new HashMap<String, String>();
							if (custom_fields != null)
								custom_fields.put(key, value); 
						}
					}
					
					NeloEvent  event = new NeloEvent(body, level, neloHandle.logType, neloHandle.logSource, neloHandle, neloHandle.sessionID);
					Iterator<?> iteratorCustom = custom_fields.entrySet().iterator();
					while (iteratorCustom.hasNext()) {
						@SuppressWarnings("unchecked")
						Map.Entry<String, String> entry = (Map.Entry<String, String>) iteratorCustom.next();
			            String strKey = entry.getKey();
			            String strValue = entry.getValue();
			            event.putCustomMessage(strKey, strValue);
					}
					
					
					// Restored events go to the system queue, which LogSendThread drains before
					// live logs and sends without its send-condition checks.
					logQueue.sysPut(event);
					
					  
				}
			} catch (Throwable e) {
				// An error stops the remaining objects of this file, but those already queued stay
				// queued and the method still returns true.
				Log.e(TAG, "Could not parse malformed JSON");
			} 
			ret = true; 
		}	

		return ret;
    }

    /**
     * Returns null when the folder is missing.
     */
    private String[] getList(File folder) {
    	String[] arr = null;
		if (folder != null) {
			if (folder.exists()) {
				 arr = folder.list();
			}
		}
		return arr;
	}
	
    
	boolean fileRename(File file,  File new_name){
		boolean ret = false;
		if (file != null) {
			if (file.exists()) {
				// Returns true when the source existed, whatever renameTo reported.
				file.renameTo(new_name);
				ret = true;
			}
		}
		return ret;		
	}
	
	String getCurrentTimeStamp() {
        // Seconds since the epoch, used only in rotated file names.
        return String.valueOf(""
                + TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
    }
	
	boolean fileDelete(File file) {
		boolean ret = false;
		if (file != null) {
			if (file.exists()) {
				// As with rename, true means the file existed, not that the delete succeeded.
				file.delete();
				ret = true;
			}
		}
		return ret;
	}
	
	boolean isFileExist(File file) {
		if ( file == null )
			return false;
		else if ( file.exists() )
			return true;
		else
			return false;
	}
	
	
	int GetCurrentFileSize() {
		return CurrentFileSize;
	}
	
	
	int GetCurrentFileCount() {
		return CurrentFileCount;
	}
	
	int GetMaxSize() {
		return FileMaxSize;
	}
}
