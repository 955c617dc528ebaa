/*
 * Installs itself as the process-wide default uncaught exception handler when constructed,
 * remembering whichever handler was registered before, and passes each uncaught throwable to
 * logncrashPlugin.send_uncaught_exception; the remembered handler runs only when that call throws
 * an Exception.
 */
package com.pridalio.logncrashPlugin;

import android.util.Log;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    

    public static boolean debug = false;
	private static String TAG = "LOGNCRASH";
    
    public void DebugLog(String tag, String log){
		if ( debug )
			Log.i(tag, log);
	}

	private final Thread.UncaughtExceptionHandler defaultCrashHandler;
	
	public CrashHandler() {
		DebugLog(TAG, "create CrashHandler");
		// This must be read before the next line replaces it, or the fallback would point back at
		// this handler.
		defaultCrashHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}
	
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			sendCrashLogSlient(ex);
		} catch (Exception e) {
			// fall back to the previous handler only if reporting failed
			defaultCrashHandler.uncaughtException(thread, ex);
		}
	}

	private void sendCrashLogSlient(Throwable brokenThrowable){
		if (brokenThrowable!=null){
			logncrashPlugin.send_uncaught_exception(brokenThrowable);
		}else{
			logncrashPlugin.send_uncaught_exception(null);
		}
	}

    
    
    
}
