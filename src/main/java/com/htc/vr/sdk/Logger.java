/*
 * Writes the SDK's messages to android.util.Log under one fixed tag.
 */
package com.htc.vr.sdk;

import android.util.Log;

final class Logger {
    private final static String TAG = "ClientModule";

    static void d(String message) {
        Log.d(TAG, message);
    }

    static void i(String message) {
        Log.i(TAG, message);
    }

    static void w(String message) {
        Log.w(TAG, message);
    }
}
