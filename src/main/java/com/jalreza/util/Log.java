/*
 * Forwards each log level to android.util.Log under the caller's tag. The form that takes only a
 * Throwable uses the fixed package tag and the throwable's string as the message. String.valueOf
 * turns a null throwable into the text null.
 */
package com.jalreza.util;

/**
 * SDK内のログ出力。android.util.Logへ書き出す
 */
public final class Log {

	private static final String TAG = "com.jalreza";

	private Log() {}

	public static void i(String tag, String msg) {
		android.util.Log.i(tag, msg);
	}

	public static void d(String tag, String msg) {
		android.util.Log.d(tag, msg);
	}

	public static void w(String tag, String msg) {
		android.util.Log.w(tag, msg);
	}

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, msg);
	}

	public static void e(String tag, String msg, Throwable t) {
		android.util.Log.e(tag, msg, t);
	}

	public static void e(Throwable t) {
		android.util.Log.e(TAG, String.valueOf(t), t);
	}
}
