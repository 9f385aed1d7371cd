package com.htc.vr.permission.client;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "com.htc.vr.permission.client";
    @Deprecated
    public static final String APPLICATION_ID = "com.htc.vr.permission.client";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";

    public static final String LIBRARY_NAME = "wvr_permission_client";
    public static final String VR_VERSION = "4.5.0-u03-1-7a700f0-7a700f0e4ec9c1c008051f21ea6f2a8bbc8ab7f9 [Tue Apr 26 01:47:10 CST 2022]";
    public static final String AAR_BUILDTIME = "[Tue Apr 26 01:47:10 CST 2022]";
}
