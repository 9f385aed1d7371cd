/*
 * Builds a client module. The class is found by name in the module APK and made with its no-arg
 * constructor, so an implementation must be public and have one.
 */
package com.htc.vr.client.abi;

import android.content.Context;

import java.io.File;

public interface ClientModuleBuilder {
    void setHostVersionCode(int versionCode);

    void setHostVersionName(String versionName);

    void setModuleDir(File moduleDir);

    void setApplicationContext(Context context);

    ClientModule build();
}
