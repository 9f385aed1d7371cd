/*
 * Knows the device's ABI, which picks the native libraries taken out of the module APK, and keeps
 * the native runtime handle that the client module hands over once it is ready.
 */
package com.htc.vr.sdk;

import android.os.Build;

final class NativeHelper {
    /**
     * Zero until the module is ready. It is written on the thread that completes the start.
     */
    static volatile long sRuntime;

    /**
     * The primary ABI, which is the first one the device supports.
     */
    static String currentABI() {
        return Build.SUPPORTED_ABIS[0];
    }

    static void runtimeReady(long runtime) {
        Logger.i("(NativeHelper) runtime ready: " + runtime);
        sRuntime = runtime;
    }
}
