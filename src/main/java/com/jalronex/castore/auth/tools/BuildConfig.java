package com.jalronex.castore.auth.tools;

/**
 * DEBUG is a compile-time constant, so code guarded by it can be dropped when false.
 */
@SuppressWarnings("all") //To mute all warnings about unused variables etc.
public final class BuildConfig {
    /** This constant can be used to turn debug statements on and off. */
    public static final boolean DEBUG = false;
}
