/*
 * Sends a tagged message to Logcat and the core log writer, unless strict mode is on.
 */
package com.bellebex.main;

import android.util.Log;

import info.calraro.MyApp;
import info.calraro.log.CoreLogWriter;

public class Logger {
	public static void log(String tag, String message){
		if(!MyApp.strictModeEnabled){
			Log.d(tag, message);
			CoreLogWriter.logInfo(tag+": "+message);
		}
	}
}
