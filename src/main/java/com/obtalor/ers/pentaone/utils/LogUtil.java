package com.obtalor.ers.pentaone.utils;

import android.util.Log;

import com.obtalor.ers.pentaone.BaseApplication;

/**
 * Debug logging that is written only while BaseApplication.DEBUG is set, which BaseApplication
 * takes from the debuggable flag of the installed build.
 */
public class LogUtil {

	public static void d(String tag, String msg) {
		if (BaseApplication.DEBUG) {
			Log.d(tag, msg);
		}
	}
}
