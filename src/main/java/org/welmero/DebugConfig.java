package org.welmero;

/** Turns on the library's debug logging. */
public class DebugConfig {
    public static boolean debug;
}
