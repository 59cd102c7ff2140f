package com.veldato.universalpictures.fiftyshadesofgrey;

/** Wrapper that contains application permissions. */
public final class Manifest {
    /**
     * Permission names as string constants. C2D_MESSAGE is scoped to this app's own package.
     */
    public static final class permission {
        /** Allows an application to receive push notifications from cloud. */
        public static final String C2D_MESSAGE="com.veldato.universalpictures.fiftyshadesofgrey.permission.C2D_MESSAGE";
        /** Allows access to the flashlight. */
        public static final String FLASHLIGHT="android.permission.FLASHLIGHT";
    }
}
