/*
 * Stand-in for the client module, which is outside code that is not here. It keeps what the loader
 * gives it and builds a module with no native code: the module is ready when the loader extracted
 * lib/libclient.so for this ABI, and its runtime handle is that file's length. The build zips these
 * classes and lib/ into the bundled asset wavevr/client-module.apk.
 */
package com.htc.vr.client;

import android.content.Context;
import android.util.Log;

import com.htc.vr.client.abi.ClientModule;
import com.htc.vr.client.abi.ClientModuleBuilder;

import java.io.File;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

public final class MainClientModuleBuilder implements ClientModuleBuilder {
    private int mHostVersionCode;
    private String mHostVersionName;
    private File mModuleDir;
    private Context mApplicationContext;

    @Override
    public void setHostVersionCode(int versionCode) {
        mHostVersionCode = versionCode;
    }

    @Override
    public void setHostVersionName(String versionName) {
        mHostVersionName = versionName;
    }

    @Override
    public void setModuleDir(File moduleDir) {
        mModuleDir = moduleDir;
    }

    @Override
    public void setApplicationContext(Context context) {
        mApplicationContext = context;
    }

    @Override
    public ClientModule build() {
        return new MainClientModule(new File(mModuleDir, "lib/libclient.so"));
    }

    private final class MainClientModule implements ClientModule {
        private final File mLibrary;

        MainClientModule(File library) {
            mLibrary = library;
        }

        @Override
        public CompletableFuture<Boolean> startAsync() {
            Log.i("client-module", "start for host " + mHostVersionCode + " in "
                    + mApplicationContext.getPackageName() + ": " + mLibrary);

            return CompletableFuture.supplyAsync(new Supplier<Boolean>() {
                @Override
                public Boolean get() {
                    return mLibrary.exists();
                }
            });
        }

        @Override
        public long loadNativeRuntime() {
            return mLibrary.length();
        }
    }
}
