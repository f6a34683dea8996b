/*
 * Routes log text to android.util.Log at a chosen priority, under "RmaLog" unless the caller gives
 * a tag, and while DEBUG is true prefixes each line with the calling class, method and source
 * line. Every public method calls getCallerInfo itself and then the private print, which
 * serialises output on the class lock.
 */
package com.belronia.module;

import android.util.Log;

public class ExLog {
	public static final boolean DEBUG = true;
	public static final String TAG = "RmaLog";

	/**
	 * A null message is dropped, as is a priority outside Log's six levels.
	 */
	private static void print(String tag, String str, int priority, String caller) {
		synchronized (ExLog.class) {
			if (str != null) {
				try {
					if (DEBUG)
						str = caller + " : " + str;

					switch (priority) {
					case Log.VERBOSE:
						Log.v(tag, str);
						break;
					case Log.ASSERT:
						Log.println(Log.ASSERT, tag, str);
						break;
					case Log.DEBUG:
						Log.d(tag, str);
						break;
					case Log.INFO:
						Log.i(tag, str);
						break;
					case Log.WARN:
						Log.w(tag, str);
						break;
					case Log.ERROR:
						Log.e(tag, str);
						break;
					default:
						break;
					}
				} catch (Exception e) {
					// The class lock is reentrant, so this nested call from inside the
					// synchronized block does not deadlock.
					ExLog.e(e.toString());
				}
			}
		}
	}

	public static void print(String format, Object... args) {
		String buff = "";
		try {
			// When formatting throws, the error message is logged and an empty string is printed
			// with the caller prefix instead.
			buff = String.format(format, args);
		} catch (Exception e) {
			Log.d("RmaLog", e.getMessage());
		}
		print("RmaLog", buff, Log.DEBUG, getCallerInfo());
	}

	public static void print(String str) {
		print("RmaLog", str, Log.DEBUG, getCallerInfo());
	}

	/**
	 * @param str
	 *            String to print
	 * @param priority
	 *            priority to print
	 */
	public static void print(String str, int priority) {
		print("RmaLog", str, priority, getCallerInfo());
	}

	public static void d(String str) {
		print("RmaLog", str, Log.DEBUG, getCallerInfo());
	}

	public static void d(String tag, String str) {
		print(tag, str, Log.DEBUG, getCallerInfo());
	}

	public static void e(String str) {
		print("RmaLog", str, Log.ERROR, getCallerInfo());
	}

	public static void e(String tag, String str) {
		print(tag, str, Log.ERROR, getCallerInfo());
	}

	public static void i(String str) {
		print("RmaLog", str, Log.INFO, getCallerInfo());
	}

	public static void i(String tag, String str) {
		print(tag, str, Log.INFO, getCallerInfo());
	}

	public static void v(String str) {
		print("RmaLog", str, Log.VERBOSE, getCallerInfo());
	}

	public static void v(String tag, String str) {
		print(tag, str, Log.VERBOSE, getCallerInfo());
	}

	public static void w(String str) {
		print("RmaLog", str, Log.WARN, getCallerInfo());
	}

	public static void w(String tag, String str) {
		print(tag, str, Log.WARN, getCallerInfo());
	}

	private static String getCallerInfo() {
		final Throwable th = new Throwable();
		th.fillInStackTrace();
		StackTraceElement[] stacks = th.getStackTrace();

		// Index 0 is this method and 1 the public ExLog method, so index 2 is the code that called
		// ExLog; each public method must call getCallerInfo directly to keep that depth.
		StackTraceElement stack = stacks[2];
		String cls = stack.getClassName();
		return cls.substring(cls.lastIndexOf('.') + 1) + "." + stack.getMethodName() + "() Line " + stack.getLineNumber();
	}
}
