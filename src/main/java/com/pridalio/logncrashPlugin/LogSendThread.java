/*
 * Runs the sending loop. On the first pass it fetches the crash, session and log switches from
 * NeloNetworkInsight, restores saved log files into LogQueue's system queue, starts the insight
 * service and waits two seconds. It then sends every restored event unchecked. After that it takes
 * live events one at a time and filters them by type and switch; by default it passes only the
 * first occurrence of each body, level and type combination. Occurrence counts live in
 * deDuplicateQueue, which is cut by half when it reaches maxQueueSize.
 */
package com.pridalio.logncrashPlugin;

import android.os.SystemClock;
import android.util.Log;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

/**
 * Log Send Thread
 * Log sending Thread
 * 
 *         
 */
public class LogSendThread extends Thread {
    private static final String TAG = "LOGNCRASH";

	
    /**
     * These are static, so the switches set by run are shared by every instance.
     */
    public static boolean crashStatus;
    public static boolean sessionStatus;
    public static boolean logStatus;
    public static boolean networkInSightsStatus;
    public static boolean Sending = false;
    
    /**
     * Limit on the number of distinct keys in deDuplicateQueue, not on LogQueue.
     */
    private int maxQueueSize = 1000;
	private LogQueue logQueue = null;
	private NeloHttpTransport transport = null;
    public boolean localFileCheck = false;
    public boolean deDuplicate = true;
	/**
	 * Maps each body+level+type key to how many repeats have been seen after the first.
	 */
	private HashMap<String, Integer> deDuplicateQueue = null; 
	public int fetchTime = 0;
    public boolean networkInsightInit = false;
    public boolean networkInsightReady = false;
    public boolean startSendThread = false;
    public boolean checkNetworkInsight = false;
	private HttpsURLConnection httpsURLConnection = null; 
	private HttpURLConnection httpURLConnection = null;
	private NeloNetworkInsight networkInsight = null;

    

	public LogSendThread(LogQueue logQueue, NeloHttpTransport transport, String sessionID) {
		this.logQueue = logQueue;
		this.transport = transport;
		deDuplicateQueue = new HashMap<String, Integer>();
		networkInsight = new NeloNetworkInsight(this.transport.neloHandle, transport, sessionID);
	}
	  
	//sort
	public static List sortByValue(final HashMap<String, Integer> map){
    
		List<String> list = new ArrayList<String>();
		list.addAll(map.keySet());

		Collections.sort(list,new Comparator(){
		public int compare(Object o1,Object o2){
			Object v1 = map.get(o1);
			Object v2 = map.get(o2);
			
        
			return ((Comparable) v1).compareTo(v2);
			}
		});
       
		return list;
		}    

	//get Frequnt counter 
	public int getLastFrequentCount(String key) {
	                int result = 0;
	                if ( deDuplicateQueue == null) { return 0; }
	                if ( key.isEmpty() ) { return 0; }
	                try {
	                        if ( deDuplicateQueue.containsKey(key)) {
	                                result = deDuplicateQueue.get(key);
	                        }
	                } catch (Exception e) {
		                Log.e(TAG, "[LogSendThread] getLastFrequentCount error occur : " + e);
	                }
	               
	                return result;
	        }

	// number of tracked keys
	public int getCurrentSize() {
		      if ( deDuplicateQueue == null) { return 0; }
	          return deDuplicateQueue.size();

	}
	
	//key and counter add in queue  
	public void setKeyandValue(String key, int count ){
	    int Qsize = getCurrentSize();
		                if ( deDuplicateQueue == null) { return; }
		                if ( key.isEmpty() ) { return ; }
		                int temp = 0;
		                
		                //walk the stored counters
		                Iterator<String> iter = deDuplicateQueue.keySet().iterator();
		                while(iter.hasNext()){
		                    String dkey = iter.next();
		                    temp = deDuplicateQueue.get(dkey);
		                }

		                //queue full: drop the least frequent half
		                if ( Qsize >= maxQueueSize ) {
		                       Iterator it = sortByValue(deDuplicateQueue).iterator();
		                       
		                       int currentNum = 0;         
		                               currentNum = deDuplicateQueue.size()/2;     
		                      
		                       ArrayList<String> mArrayList = new ArrayList<String>();
		                       for ( int i = 0; i < currentNum; i++ ) {
		                               String current_key = (String)it.next();
		                               mArrayList.add(current_key);
		                       }
		                      
		                       for ( int i = 0; i < mArrayList.size(); i++ ) {
		                           deDuplicateQueue.remove(mArrayList.get(i));
		                       }
		                       
		                       int newCount = deDuplicateQueue.size();
		                       if ( newCount < maxQueueSize ) {
		                           deDuplicateQueue.put(key,count);
		                       } else {
		                          deDuplicateQueue.clear();
		                          deDuplicateQueue.put(key,count);
		                    }                
		                         
		               iter = deDuplicateQueue.keySet().iterator();
		               while(iter.hasNext()){
		                   String dkey = iter.next();
		                   temp = deDuplicateQueue.get(dkey);
		               }
		                }
		                else {
		                       if ( count != 0 ) {
		                           // Removing and re-putting keeps the key and only replaces its
		                           // count.
		                           deDuplicateQueue.remove(key);
		                       deDuplicateQueue.put(key,count);
		                       } else {  
		                               deDuplicateQueue.put(key,count);
		                    }              
		               }                       

	}

	
	/**
	 * A missing map or an empty key counts as present, so such an event is treated as a repeat and
	 * is never sent.
	 */
	public boolean isContainKey(String key) {
                if ( deDuplicateQueue == null) { return true; }
                if ( key.isEmpty() ) { return true; }
                return deDuplicateQueue.containsKey(key);
	}
	
	
	// setup duplicate data reduce
	public void setDuplicate(boolean flag) {
		deDuplicate = flag;
	}
	
	//duplicate data reduce and counter
	public boolean checkDuplicate(NeloEvent log) {
        boolean send = false; 
        
		// Null parts are concatenated as "null", so the key is never null.
		String key = log.body + log.logLevel + log.logType;

		if ( key != null)
                {
                       // Example: the first "timeoutERRORNORMAL" is stored with 0 and sent; the
                       // next two raise it to 1 and 2 and are not sent.
                       if ( isContainKey(key) ) {
                                setKeyandValue(key, getLastFrequentCount(key) + 1);
                       } else {
                                 setKeyandValue(key, getLastFrequentCount(key));
                               send = true;
                       }
                }
		
		return send;
	}
	

	//sending condition before sending
	public boolean checkSendCondition(NeloEvent log) {
		boolean ret = false;
		try {
            // A CRASH or HANDLED event with crashStatus off falls through to the final branch and
            // is then governed by logStatus and deduplication. A null logType throws, is caught
            // and yields false.
            if (( log.logType.equals("HANDLED") || log.logType.equals("CRASH") ) && crashStatus) {
				ret = true;
			}
			else if (log.logType.equals("SESSION") && sessionStatus) {
				ret = true;
			}
			else {
	        	if ( logStatus ) {	  	
		        	if ( deDuplicate ) { ret = checkDuplicate(log); }
		        	else { ret = true; }
	        	}
			}
		} catch (Exception e) {
			Log.e(TAG, "[LogSendThread] checkSendCondition error occur : " + e);
		}
		return ret;
	}
	
	/**
	 * update 
	 */
	public void update() {
		// The sleep limits sending to about two events per second at most; get then blocks until
		// the live queue has an event.
		SystemClock.sleep(500);
		NeloEvent log = logQueue.get();
		 if ( checkSendCondition(log) ) 
		{
			transport.sendNeloEvent(log);
		}
		 
	}


	/**
	 * thread run 
	 */
	public void run() {
		while(true)
		{
			if ( startSendThread) {
				// drain logs restored from file before handling the live queue
				if ( !checkNetworkInsight) {
					int sysSize = logQueue.sysSize();
					if ( sysSize == 0 ) {
						// Once this is set, the system queue is never checked again, so events
						// added by sysPut later are not sent by this loop.
						checkNetworkInsight = true;
					}
					else {
						NeloEvent log = logQueue.sysGet();
						transport.sendNeloEvent(log);
					}
				}
				else {
					update();
				}
			}
			else {
				// This branch runs once. The flags must be copied from networkInsight before live
				// events reach checkSendCondition, and the file restore must finish before
				// startSendThread lets the drain begin.
				networkInsight.initService();
				networkInsight.get_performance_list();
				crashStatus = networkInsight.crashStatus;
				sessionStatus = networkInsight.sessionStatus;
				logStatus = networkInsight.logStatus;
				try {
					// Constructing it overwrites FileHandler's static paths, queue and host.
					FileHandler fileHandler = new FileHandler(transport.neloHandle.context, logQueue, transport.neloHandle.host);
					fileHandler.fileRead(transport.neloHandle);
				} catch (Exception e) {
					Log.e(TAG, "[File] load from file error occur : " + e.getMessage());
				}
				networkInsight.start();
				SystemClock.sleep(2 * 1000);
				startSendThread = true;
			}	
		}
	}
}
