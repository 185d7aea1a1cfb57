package com.mobile.liangfang.util;

import android.util.Log;

/**
 * 日志(error级)
 */
public class MyLog {

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
