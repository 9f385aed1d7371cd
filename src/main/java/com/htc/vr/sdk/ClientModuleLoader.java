/*
 * Loads a client module from an APK kept under the app's code cache, builds it through a builder
 * class found in that APK, starts it, and hands its native runtime to NativeHelper once it is
 * ready. The class loader comes from a ModuleFolder, which is tried in a fixed order: a pending
 * update first, then the files already on disk if their recorded modification times still match,
 * and otherwise a fresh copy of the APK bundled in the assets. A single shared instance serves the
 * process through getInstance, and load() caches the module so later calls return the same object.
 */
package com.htc.vr.sdk;

import android.annotation.SuppressLint;
import android.content.Context;

import com.htc.vr.client.abi.ClientModule;
import com.htc.vr.client.abi.ClientModuleBuilder;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.function.Consumer;

final class ClientModuleLoader {
    private final static String ASSET_APK_PATH = "wavevr/client-module.apk";
    private final static String MODULE_PATH = "wavevr/client";
    private final static String BUILDER_CLASSNAME = "com.htc.vr.client.MainClientModuleBuilder";

    /**
     * The static field only ever keeps the application context, because the constructor calls
     * getApplicationContext.
     */
    @SuppressLint("StaticFieldLeak")
    private static ClientModuleLoader sInstance;
    private Context mApplicationContext;
    private ClientModule mClientModule;
    private ClassLoader mClassLoader;
    private File mModuleDir;
    private ModuleFolder mModuleFolder;

    /**
     * Once an instance exists, the context passed on later calls is ignored; after a failed start
     * onModuleReady clears sInstance, so the next call builds a fresh loader.
     */
    static ClientModuleLoader getInstance(Context context) {
        if (null == sInstance)
            sInstance = new ClientModuleLoader(context);

        return sInstance;
    }

    private ClientModuleLoader(Context context) {
        mApplicationContext = context.getApplicationContext();
        mModuleDir = new File(context.getCodeCacheDir(), MODULE_PATH);
        mModuleFolder = new ModuleFolder(mModuleDir);
    }

    /**
     * Every branch ends with a class loader over the same folder. For example, with no update file
     * and no .last_modified record, the first two checks return false and the bundled asset is
     * copied in before the loader is made.
     */
    private ClassLoader prepareClassLoader() {
        if (mModuleFolder.processUpdate())
            return mModuleFolder.createClassLoader(getClass().getClassLoader());

        if (mModuleFolder.checkIntegrity())
            return mModuleFolder.createClassLoader(getClass().getClassLoader());

        populateDefaultModule();
        return mModuleFolder.createClassLoader(getClass().getClassLoader());
    }

    private void populateDefaultModule() {
        Logger.i("(ClientModuleLoader) populate default client module from assets");

        try {
            // The asset stream is closed by try-with-resources, and any failure, including a
            // missing asset, comes back as a RuntimeException.
            try (InputStream inputStream = mApplicationContext.getAssets().open(ASSET_APK_PATH)) {
                mModuleFolder.populate(new BufferedInputStream(inputStream));
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The module is built and started only on the first call; later calls return the cached
     * instance without starting it again.
     */
    ClientModule load() {
        if (null == mClientModule) {
            mClientModule = loadClientModule();
            startClientModule();
        }

        return mClientModule;
    }

    /**
     * The result of startAsync is passed to onModuleReady on another thread, and the chained
     * future is given to FutureHelper.joinWhenComplete.
     */
    private void startClientModule() {
        FutureHelper.joinWhenComplete(mClientModule.startAsync()
                                                   .thenAcceptAsync(new Consumer<Boolean>() {
                                                       @Override
                                                       public void accept(Boolean ready) {
                                                           onModuleReady(ready);
                                                       }
                                                   }));
    }

    private ClientModule loadClientModule() {
        try {
            Class clsBuilder = loadClass(BUILDER_CLASSNAME);

            ClientModuleBuilder builder = (ClientModuleBuilder)clsBuilder.newInstance();
            // The builder gets the host version values, the module folder and the application
            // context before build() is called.
            builder.setHostVersionCode(4005000);
            builder.setHostVersionName("4.5.0-u03-1-7a700f0-7a700f0e4ec9c1c008051f21ea6f2a8bbc8ab7f9");
            builder.setModuleDir(mModuleDir);
            builder.setApplicationContext(mApplicationContext);

            return builder.build();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The class loader is made lazily. If loading fails, the record is deleted so that
     * prepareClassLoader cannot pass its integrity check and must install the module again. The
     * load is then retried once, and a second failure is thrown.
     */
    private Class loadClass(String className) {
        if (null == mClassLoader)
            mClassLoader = prepareClassLoader();

        try {
            return mClassLoader.loadClass(className);
        } catch (Exception e) {
            Logger.w("(ClientModuleLoader) failed to load class: " + className + ", " + e);

            mModuleFolder.invalidate();
            mClassLoader = prepareClassLoader();

            try {
                return mClassLoader.loadClass(className);
            } catch (Exception ee) {
                throw new RuntimeException(ee);
            }
        }
    }

    private void onModuleReady(boolean ready) {
        Logger.d("(ClientModuleLoader) module ready = " + ready);

        // A false result drops the shared instance. This loader keeps its mClientModule, but the
        // next getInstance starts over.
        if (!ready) {
            sInstance = null;
            return;
        }

        NativeHelper.runtimeReady(mClientModule.loadNativeRuntime());
    }
}
