/*
 * Compile-time permission name strings, each prefixed with the app's package name, grouped in a
 * nested holder class.
 */
package com.garvalin.app;

public final class AppManifest {
    public static final class Permissions {
        public static final String C2D_MESSAGE_PERMISSION = "com.merveilleux.fr.permission.C2D_MESSAGE";
        public static final String PUSH_PERMISSION = "com.merveilleux.fr.permission.GRLdAIUjY";
    }
}
