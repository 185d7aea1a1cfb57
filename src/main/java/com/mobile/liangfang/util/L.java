package com.mobile.liangfang.util;

import android.util.Log;

/**
 * 日志(info级, 统一TAG)
 */
public class L {
	private static final String TAG = "liangfang";

	public static void i(String msg) {
		Log.i(TAG, msg);
	}
}
