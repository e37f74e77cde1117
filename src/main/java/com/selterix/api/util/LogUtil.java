/*
 * Writes debug and info messages to the Android log under one shared tag.
 */
package com.selterix.api.util;

import android.util.Log;

public class LogUtil {
	public static final String kLogTag = "SelterixApi";

	public static void d(String msg) {
		Log.d(kLogTag, msg);
	}

	public static void i(String msg) {
		Log.i(kLogTag, msg);
	}
}
