package com.branerix.secconnect.util;

import android.util.Log;

/**
 * A logging facility for Lsconnect DroidGap Plugin;
 */
public class LsconnectLog {
	
	private static volatile LsconnectLog instance = null;
	
	/**
	 * Captured once when the singleton is built, so config loaded after first use does not change
	 * it.
	 */
	private final Boolean loggingEnabled = AppConfigUtil.isLoggingEnabled();
	
	/**
	 * Double-checked locking on a volatile field, so a caller never sees a half-built instance.
	 */
	public static LsconnectLog getInstance() {
		if (instance != null) {
			return instance;
		}
		
		synchronized (LsconnectLog.class) {
			if (instance == null) {
				instance = new LsconnectLog();
			}
		}
		
		return instance;
	}
	
	private LsconnectLog() {
		
	}
	
	public void debug(String tag, String msg) {
		if(loggingEnabled) {
			msg = replaceCRLFWithUnderscore(msg);
			Log.d(tag, msg);
		}
	}
	
	public void debug(String tag, String format, String... argv) {
		
		if (!loggingEnabled || CommonsUtil.isEmptyString(format)) {
			return;
		}
		
		String msg = String.format(format, (Object[]) argv);
		msg = replaceCRLFWithUnderscore(msg);
		Log.d(tag, msg);
	}
	
	public void exception(String tag, Throwable t) {
		if(loggingEnabled) {
			// Logs with a null message, only the throwable.
			Log.e(tag, null, t);
		}
	}
	
	public static void d(String tag, String format, String... argv) {
		LsconnectLog.getInstance().debug(tag, format, argv);
	}
	
	public static void d(String tag, String msg) {
		LsconnectLog.getInstance().debug(tag, msg);
	}
	
	public static void e(String tag, Throwable t) {
		LsconnectLog.getInstance().exception(tag, t);
	}

    /**
     * Replaces any CR or LF characters with an underscore.
     * @param inputString The original interpolated string for printing
     * @return String with the CRLFs replaced with underscore.
     */
    public static String replaceCRLFWithUnderscore(String inputString) {
        // Keeps one log entry per call; a null input is logged as "null".
        return (String.valueOf(inputString).replace('\n', '_').replace('\r', '_'));
    }

}
