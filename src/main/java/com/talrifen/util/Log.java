package com.talrifen.util;

/**
 * Logging facade of the framework. Messages go to android.util.Log; d, e and w go through FileLog
 * when its instance exists (FileLog writes them to logcat and, with file logging on, to its file).
 * It never creates TalrifenResourceManager or FileLog, because the resource manager logs while it
 * is being built.
 */
public final class Log {

	private Log() {
	}

	public static void v(String tag, String msg) {
		android.util.Log.v(tag, msg);
	}

	public static void i(String tag, String msg) {
		android.util.Log.i(tag, msg);
	}

	public static void d(String tag, String msg) {
		if (FileLog.getInstance() != null)
			FileLog.d(tag, msg);
		else
			android.util.Log.d(tag, msg);
	}

	public static void d(String tag, String msg, Throwable tr) {
		if (FileLog.getInstance() != null)
			FileLog.d(tag, msg, tr);
		else
			android.util.Log.d(tag, msg, tr);
	}

	public static void w(String tag, String msg) {
		if (FileLog.getInstance() != null)
			FileLog.w(tag, msg);
		else
			android.util.Log.w(tag, msg);
	}

	public static void e(String tag, String msg) {
		if (FileLog.getInstance() != null)
			FileLog.e(tag, msg);
		else
			android.util.Log.e(tag, msg);
	}

	public static void e(String tag, String msg, Throwable tr) {
		if (FileLog.getInstance() != null)
			FileLog.e(tag, msg, tr);
		else
			android.util.Log.e(tag, msg, tr);
	}
}
