/*
 * Compile-time build settings: a debug switch, build type, package name, distribution channel, and
 * the numeric and display versions.
 */
package com.garvalin.app;

public final class AppConfig {
    public static final boolean DEBUG = false;

    public static final String BUILD_TYPE = "release";

    public static final String PACKAGE_NAME = "com.merveilleux.fr";

    public static final String CHANNEL = "";

    public static final int VERSION_CODE = 200;

    public static final String VERSION_NAME = "20.0.0";
}
