/*
 * Measures reachability and latency for a list of URLs taken from a settings server and sends each
 * result as a NELO event. The expected order is: construct, initService (settings URL, empty
 * plist, counters reset), get_performance_list (fetches settings, sets the status flags and
 * performance_array, persists them or falls back to the stored file), then start(). run copies
 * performance_array into plist and measures each URL when networkInSightsStatus is set.
 * SendMessage dispatches to the http or https sender, which returns either the response body or
 * "code latency", and "-400 10000" on any exception.
 */
package com.pridalio.logncrashPlugin;

import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NeloNetworkInsight extends Thread {
	
	
	public boolean debug=true;
	private static final String TAG = "LOGNCRASH";
	/**
	 * Created by initService. run and saveSettingsAPI both read it, so initService must come
	 * first.
	 */
	private LinkedList<String> plist=null;
	
	public boolean ThreadKill=false;
	
	/**
	 * Shared by every request made through the senders. SendMessage is synchronized, so calls
	 * through it use these fields one at a time.
	 */
	HttpsURLConnection httpsURLConnection =null;
	HttpURLConnection httpURLConnection=null;

	public boolean logStatus;
	public boolean sessionStatus;
	public boolean crashStatus;
	public boolean networkInSightsStatus;
	public String url;
	public JSONArray performance_array;
	public boolean isPerformance;
	/**
	 * Progress counters: MaxCount is set to the list size when measurement starts, and NowCount
	 * rises once per URL attempted, whether or not the attempt failed.
	 */
	public int MaxCount;
	public int NowCount;
	public String sessionID;
	public NeloHandle handle=null;
	public LogQueue logQueue=null;
	public NeloHttpTransport transport=null;
	public boolean networkInsightReady=false;

	
	public void DebugLog(String tag, String str){
		if (debug){
			Log.i(tag, str);
		}
	}

	NeloNetworkInsight(NeloHandle handle, NeloHttpTransport transport,String sessionID){
		this.handle=handle;
		this.transport=transport;
		this.sessionID=sessionID;
	}
	
	@Override
	public void run(){
		// If network insights are disabled or no URL array was received, the thread ends without
		// measuring. Entries that fail getString are logged and skipped.
		if(networkInSightsStatus){
			if(performance_array!=null)
			{
				for(int i =0;i < performance_array.length();i++)
				{
					try {
						plist.offer(performance_array.getString(i));
					} catch (Exception e) {
						Log.e(TAG,"[performance_array] " + e.getMessage());
					}
				}
				performance_measurement();
			}
	
		}
	}
	
	/**
	 * One specific settings host uses the path /v2/settings/<project>/logsconf, and every other
	 * host uses /v2/<project>/logsconf. For example, host h with projectName "p" gives h +
	 * "/v2/p/logsconf".
	 */
	public String getSetting(String appServer) {
 		String settingServer;
 		if (appServer.equals("http://203.0.113.10:10092")) {
 			settingServer = appServer + "/v2/settings/" + handle.projectName + "/logsconf";
 		} else {
 			settingServer = appServer + "/v2/" + handle.projectName + "/logsconf";
 		}
 		return settingServer;
 	}
 	
 	public void initService(){
 		// The settings host is chosen by matching the configured report server exactly. Any other
 		// report server uses the cloud settings host.
 		if(handle.reportServer.equals("http://203.0.113.20:80/v2/log")){
 			url = getSetting("http://203.0.113.10:10092"); 
 		} else {
 			url = getSetting("http://setting-logncrash.cloud.pridalio.com");
 		}
 		plist = new LinkedList<String>();
    	MaxCount=0; 
    	NowCount=0;
 	}

 	/**
 	 * Latency counts only connect(), in milliseconds. Callers of resType 1 split the result on a
 	 * space, so "200 35" means status 200 and 35 ms.
 	 */
 	public String httpSend(String url, int resType){ //resType : 0 => Settings API, 1 => NetworkInsigt , 
 													 //code -400 on any request failure 
 		String Message = ""; 
 		String latency = ""; 
 		String returnString = "";
 		int returnCode = 0;
 		
 		try {
			URL httpsUrl = new URL(url);
			
			httpURLConnection = (HttpURLConnection) httpsUrl.openConnection();
			if(httpURLConnection !=null) {
				
				httpURLConnection.setRequestMethod("GET");
				httpURLConnection.setConnectTimeout(10000);
				httpURLConnection.setReadTimeout(10000);
				long startTime=System.currentTimeMillis();
				httpURLConnection.connect();
				latency="" + (int)(System.currentTimeMillis() - startTime);
				returnCode = httpURLConnection.getResponseCode();
			
				if (resType == 0){ 
					
					// The body is read in 1024-byte chunks until end of stream and decoded with
					// the platform default charset.
					InputStream is = httpURLConnection.getInputStream();
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					int nLength;
					byte[] byteBuffer = new byte [1024];
					while((nLength = is.read(byteBuffer,0,byteBuffer.length)) != -1){
						baos.write(byteBuffer, 0, nLength);
					}
					byte[] byteData = baos.toByteArray();
					returnString = new String(byteData);
					Message = returnString;
				} else {
					Message = String.valueOf(returnCode) + " " + latency;
				}
				
			}else {
				Log.e(TAG,"[initPerformance] httpURLConnection failed");
			}
			
		}catch(Exception e){
			// The failure value keeps the "code latency" shape, with the latency set to 10000,
			// equal to the timeout. For resType 0 the settings parser rejects it as JSON and falls
			// back to the stored settings.
			latency = "10000";
			Message = String.valueOf(-400) + " " + latency;
			Log.e(TAG,"[initPerformance] MalformedURLException occur : "+e.getMessage());
		}
		
		if ( httpURLConnection !=null ) {
			httpURLConnection.disconnect();
		}
		return Message;
		
 	}

 	/**
 	 * Same contract as httpSend, but uses HttpsURLConnection with 20-second connect and read
 	 * timeouts.
 	 */
 	public String httpsSend(String url, int resType){ //resType : 0 => Settings API, 1 => NetworkInsigt  
 		String Message = ""; 
 		String latency = ""; 
 		String returnString = "";
 		int returnCode = 0;
 		try {
			URL httpsUrl = new URL(url);

				httpsURLConnection = (HttpsURLConnection) httpsUrl.openConnection();

				httpsURLConnection.setRequestMethod("GET");
				httpsURLConnection.setConnectTimeout(20000);
				httpsURLConnection.setReadTimeout(20000);
				long startTime=System.currentTimeMillis();
				httpsURLConnection.connect();
				latency="" + (int)(System.currentTimeMillis() - startTime);
				returnCode = httpsURLConnection.getResponseCode();
			
				if (resType == 0){ 
					InputStream is = httpsURLConnection.getInputStream();
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					int nLength;
					byte[] byteBuffer = new byte [1024];
					while((nLength = is.read(byteBuffer,0,byteBuffer.length)) != -1){
						baos.write(byteBuffer, 0, nLength);
					}
					byte[] byteData = baos.toByteArray();
					returnString = new String(byteData);
					Message = returnString;
				} else {
					Message = Integer.toString(returnCode) + " " + latency;
				}

		}catch(Exception e){
			latency = "10000";
			Message = String.valueOf(-400) + " " + latency;
			Log.e(TAG,"[initPerformance] MalformedURLException occur : "+e.getMessage());
		}
		if (httpsURLConnection!=null) { 
			httpsURLConnection.disconnect();
		}
		return Message;
 	}
 	
	public synchronized String SendMessage(String url, int resType){
		String Message = "";
		// The scheme is matched with contains, not as a prefix. A URL with neither scheme returns
		// "", so the split in performance_measurement throws and no event is sent for it.
		if(url.contains("http://")){
			Message = httpSend(url, resType);
		} else if (url.contains("https://")) {
			Message = httpsSend(url, resType);
		}
		return Message;
	}
	
	/**
	 * Restores the flags from lnc_settings.data, or sets all three to true when the file is
	 * absent. If reading or parsing throws, the earlier true values, or whichever stored values
	 * were already read, remain. networkInSightsStatus is left unchanged.
	 */
	public void setDefaultSetting(){
		logStatus=true;
 		sessionStatus=true;
 		crashStatus=true;
		try {
    		String filePath = handle.context.getFilesDir().getAbsolutePath() + File.separator + "lnc_settings.data";
			File settingsFile = new File(filePath);
			if (settingsFile != null && settingsFile.exists()) {
				String jsonStr = readFile(settingsFile);
				JSONObject jObj = new JSONObject(jsonStr);
				logStatus = jObj.getBoolean( "logStatus");
 				sessionStatus = jObj.getBoolean( "sessionStatus");
 				crashStatus = jObj.getBoolean( "crashStatus");
			} else { 
				logStatus=true;
		 		sessionStatus=true;
		 		crashStatus=true;
			}
		} catch (Exception e) {
			Log.e(TAG, "[setDefaultSetting] : " + e.toString());
		}
	}
	/**
	 * Replaces the settings file by deleting and recreating it, then writing the flags and the
	 * current plist contents as a "urls" array.
	 */
	public void saveSettingsAPI(){
		try {
			String filePath = handle.context.getFilesDir().getAbsolutePath() + File.separator + "lnc_settings.data";
			File file = new File(filePath);
			if(file != null) {
				file.delete();
				if(!file.exists()) {
					file.createNewFile();
					if(file.exists()) {
						JSONObject defaultJosn = new JSONObject();
						defaultJosn.put("logStatus", logStatus);
						defaultJosn.put("sessionStatus", sessionStatus);
						defaultJosn.put("crashStatus", crashStatus);
						defaultJosn.put("networkInSightsStatus", networkInSightsStatus);
						
						JSONArray Array = new JSONArray();
						for(int i = 0 ; i < plist.size() ; i++) {
							Array.put(plist.get(i));
						}
						defaultJosn.put("urls", Array);
						
						String data = defaultJosn.toString();
						writeFile(file, data.getBytes());
					}
				} 
			}
		}catch (Exception e) {
			Log.e(TAG, "[saveSettingsAPI] : " + e.toString());
		}
	}
	/**
	 * Returns true without writing when the file is missing or there is no content. It returns
	 * false only when opening or writing throws.
	 */
	private boolean writeFile(File file, byte[] file_content){
    	if(file == null || !file.exists() || file_content == null){
    		return true;
    	}
    	
    	try
		{
			FileOutputStream fs = new FileOutputStream(file);
			if(fs == null){
				return false;
			}
			fs.write(file_content); 
			fs.flush();
			fs.close();
		}
		catch (Exception error)
		{
			return false;
		}
    	
		return true;
    }
	
	/**
	 * Returns "" when the file is missing and null when reading throws. The whole file is read
	 * with one read call sized by file length.
	 */
	private String readFile(File file){
		String result = "";
		if(file == null || !file.exists()){
    		return result;
    	}
		
		try
		{
			FileInputStream fis = new FileInputStream(file);
			if(fis == null){
				return null;
			}
			byte[] b = new byte[(int)file.length()];
			fis.read(b);
			fis.close();
			
			result = new String(b);
		}
		catch (Exception error)
		{
			return null;
		}
		
		return result;
	}
	
	/**
	 * The response must contain result.log, result.session, result.crash and
	 * result.networkinsights, each with an "enable" boolean. networkinsights.urls is a string
	 * holding a JSON array. Any missing key, a non-JSON body or an empty response falls back to
	 * setDefaultSetting.
	 */
	public synchronized void get_performance_list(){
		
		String SettingServerResponse = SendMessage(url, 0);
		
		if (SettingServerResponse != null && !SettingServerResponse.isEmpty()) {
 	 		try {
				JSONObject jObj = new JSONObject(SettingServerResponse);
 	 			logStatus = jObj.getJSONObject("result").getJSONObject("log").getBoolean("enable");
 	 			sessionStatus = jObj.getJSONObject("result").getJSONObject("session").getBoolean("enable");
 	 			crashStatus = jObj.getJSONObject("result").getJSONObject("crash").getBoolean("enable");
 	 			networkInSightsStatus = jObj.getJSONObject("result").getJSONObject("networkinsights").getBoolean("enable");
 	 			performance_array = new JSONArray(jObj.getJSONObject("result").getJSONObject("networkinsights").getString("urls"));
 	 			saveSettingsAPI();
 	 		} catch (JSONException e) {
		    	Log.i(TAG, "setDefaultSetting");
		    	setDefaultSetting();
 	 		}
		} else {
			setDefaultSetting(); 
		}
	}

	/**
	 * Each URL waits 500 ms and then sends one GET with resType 1. Its status and latency, the URL
	 * and a fixed NIVersion are sent as one INFO event. Errors while building or sending the event
	 * are logged, and the loop continues with the next URL.
	 */
	private synchronized void performance_measurement(){
		
		MaxCount=plist.size();

		for(int i=0;i<plist.size();i++){
			
			try {
				
				String url=plist.get(i);
				NowCount++;
				SystemClock.sleep(500);
					
				String res= SendMessage(url, 1);
				
				try{
	 				NeloEvent event = new NeloEvent("NETWORKINSIGHTS LOG", "INFO", "NETWORKINSIGHTS", handle.logSource, handle,  sessionID);
	 				// Gives the event an empty fields map when it has none, before the custom
	 				// messages are put.
	 				if(event.fields == null)
	 					event.fields = new HashMap<String, String>();
					event.putCustomMessage("NIVersion", "1.1.0");
	 				event.putCustomMessage("Latency", res.split(" ")[1]);
	 				event.putCustomMessage("Url", url);
	 				event.putCustomMessage("Status", res.split(" ")[0]);
					transport.sendNeloEvent(event);
					
				}catch(Exception e){
					Log.e(TAG, "performance_measurement error : "+e);
				}

			} catch (Exception e) {
				NowCount++;
			}
		}
	}
 
}
