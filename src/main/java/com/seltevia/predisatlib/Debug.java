/*
 * d logs only in debug builds and e logs in every build, both under Common.TAG.
 */
package com.seltevia.predisatlib;

import android.util.Log;

public class Debug {
	public static void d(String msg) {
		if (BuildConfig.DEBUG) Log.d(Common.TAG, msg);
	}

	public static void e(String msg) {
		Log.e(Common.TAG, msg);
	}
}
