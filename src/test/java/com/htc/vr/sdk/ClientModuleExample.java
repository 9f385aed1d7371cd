/*
 * The library's example, run with: mvn -B -q test -Dtest=ClientModuleExample
 * It does the host app's part under Robolectric: it loads the client module, waits a bounded time
 * for the module to hand over its native runtime, and prints the log, the module folder and the
 * runtime handle.
 */
package com.htc.vr.sdk;

import android.app.Application;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ClientModuleExample {
    @Test
    public void loadClientModule() throws Exception {
        ShadowLog.stream = System.out;
        Application application = RuntimeEnvironment.getApplication();

        ClientModuleLoader.getInstance(application).load();

        long deadline = System.currentTimeMillis() + 5000;
        while (NativeHelper.sRuntime == 0 && System.currentTimeMillis() < deadline)
            Thread.sleep(20);

        File moduleDir = new File(application.getCodeCacheDir(), "wavevr/client");
        print(moduleDir, moduleDir);
        System.out.println("runtime handle = " + NativeHelper.sRuntime);
    }

    private static void print(File moduleDir, File file) {
        if (file.isDirectory()) {
            for (File child : file.listFiles()) print(moduleDir, child);
        } else {
            System.out.println("file: " + moduleDir.toPath().relativize(file.toPath())
                               + " (" + file.length() + " bytes)");
        }
    }
}
