package com.veldato.universalpictures.fiftyshadesofgrey;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.veldato.universalpictures.fiftyshadesofgrey";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "product";
    public static final int VERSION_CODE = 1030401;
    public static final String VERSION_NAME = "1.3.4.1";
}
