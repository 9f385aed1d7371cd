/*
 * A DexClassLoader that prefers its own dex path to its parent, so that the module APK's classes
 * win over classes of the same name in the host app.
 */
package com.htc.vr.sdk;

import dalvik.system.DexClassLoader;

final class DelegateLastClassLoader extends DexClassLoader {
    DelegateLastClassLoader(String dexPath, String optimizedDirectory, String librarySearchPath,
                            ClassLoader parent) {
        super(dexPath, optimizedDirectory, librarySearchPath, parent);
    }

    /**
     * A class already loaded is returned first, then one from the dex path, and only then the
     * parent is asked.
     */
    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        Class<?> cls = findLoadedClass(name);

        if (null != cls) return cls;

        try {
            return findClass(name);
        } catch (ClassNotFoundException e) {
            return getParent().loadClass(name);
        }
    }
}
