/*
 * Wraps android.util.Log with one fixed tag per logger; getLogger builds a new logger on each
 * call, and debug and error pass the message, and an optional throwable, under that tag.
 */
package com.singular.sdk.internal;

import android.util.Log;

/**
 * The SDK's logger, writing to {@link Log} under its tag.
 */
public class SingularLog {

    private final String tag;

    private SingularLog(String tag) {
        this.tag = tag;
    }

    public static SingularLog getLogger(String tag) {
        return new SingularLog(tag);
    }

    public void debug(String msg) {
        Log.d(tag, msg);
    }

    public void error(String msg) {
        Log.e(tag, msg);
    }

    public void error(String msg, Throwable t) {
        Log.e(tag, msg, t);
    }
}
