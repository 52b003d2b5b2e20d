package com.telmevio.greenmoon;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * 
 * Debug class containing constant values for logs, as well as static methods to help debugging.
 * 
 */
public class Debug {
	/** Log level verbose */
    public static final int VERBOSE = 0;
	/** Log level debug */
    public static final int DEBUG = 1;
	/** Log level info */
    public static final int INFO = 2;
	/** Log level warning */
    public static final int WARN = 3;
	/** Log level error */
    public static final int ERROR = 4;
	/** Log level wtf */
    public static final int WTF = 5;

	/**
	 * Print message to debug log
	 * 
	 * @param context application context
	 * @param type message log level
	 * @param className activity tag
	 * @param message message to log
	 * @param e exception 
	 * @param log log to preferences
	 */
    public static void Log(Context context, int type, String className, String message, Exception e, boolean log) {
    	// DEBUG and levels outside 0 to 5 get no prefix. For example, WARN turns "x" into "{W} x".
    	switch (type) {
    	case VERBOSE:
    		message = "{V} " + message;
    		break;
    	case INFO:
    		message = "{I} " + message;
    		break;
    	case WARN:
    		message = "{W} " + message;
    		break;
    	case ERROR:
    		message = "{E} " + message;
    		break;
    	case WTF:
    		message = "{WTF} " + message;
    		break;
    	}
    	
        // The exception text follows the prefix, giving "{E} message: text".
        if (e != null) {
        	message += ": " + getError(e);
        }
        
        String appName = context.getString(R.string.app_name);
        
        LogDDMS(appName, type, className, message);
        
        // Each persisted entry is one "className: message" line appended to the string under
        // "debugLog". commit() writes synchronously.
        if (log) {
        	SharedPreferences pref = Util.getSavePref(context);
        	String debugLog = pref.getString("debugLog", "");
        	
        	debugLog += className + ": " + message + "\n";
        	
        	SharedPreferences.Editor editor = pref.edit();
        	editor.putString("debugLog", debugLog);
        	editor.commit();
        }
        
    }
    
	/**
	 * Get error message
	 * 
	 * @param e exception
	 * @return exception message text
	 */
    public static String getError(Exception e) {
    	 // When an exception has no message, this falls back to toString(), which still names the
    	 // class.
    	 if (e.getMessage() != null) {
         	return e.getMessage();
         } else if (e.toString() != null) {
         	return e.toString();
         } else {
         	return "";
         }
    }
    
	/**
	 * Log message to DDMS
	 * 
	 * @param appName application name
	 * @param type message log level
	 * @param className activity tag
	 * @param message message to log
	 */
    public static void LogDDMS(String appName, int type, String className, String message) {
    	switch (type) {
		// Levels outside 0 to 5 are still logged at debug level, marked "Bad type".
		default:
			Log.d(appName, "Bad type: " + className + ": " + message);
			break;
		case VERBOSE:
			// A null className prints as "null".
			Log.v(appName, className + ": " + message);
			break;
		case DEBUG:
			Log.d(appName, className + ": " + message);
			break;
		case INFO:
			Log.i(appName, className + ": " + message);
			break;
		case WARN:
			Log.w(appName, className + ": " + message);
			break;
		case ERROR:
			Log.e(appName, className + ": " + message);
			break;
		case WTF:
			Log.wtf(appName, className + ": " + message);
			break;
		}
    }
}
