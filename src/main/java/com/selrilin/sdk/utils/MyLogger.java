/*
 * A thin wrapper over android.util.Log that prefixes every tag; each getLogger call builds a new
 * instance.
 */
package com.selrilin.sdk.utils;

import android.util.Log;

/**
 * SDK日志，按tag输出到 android.util.Log
 */
public class MyLogger {

    private static final String PREFIX = "CMChat-";
    private final String mTag;

    private MyLogger(String tag) {
        mTag = PREFIX + tag;
    }

    public static MyLogger getLogger(String tag) {
        return new MyLogger(tag);
    }

    public void e(String msg) {
        // valueOf turns a null message into "null" instead of passing null to Log.
        Log.e(mTag, String.valueOf(msg));
    }

    public void w(String msg) {
        Log.w(mTag, String.valueOf(msg));
    }

    public void i(String msg) {
        Log.i(mTag, String.valueOf(msg));
    }

    public void d(String msg) {
        Log.d(mTag, String.valueOf(msg));
    }
}
