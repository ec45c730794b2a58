package com.simba.support;

import java.util.Arrays;

/** Stand-in for the driver SDK's logging helpers. */
public final class LogUtilities {
    /** Names the calling method and the arguments it was given. */
    public static void logFunctionEntrance(ILogger log, Object... args) {
        StackTraceElement caller = new Throwable().getStackTrace()[1];
        log.log("TRACE " + caller.getClassName() + "." + caller.getMethodName() + Arrays.toString(args));
    }

    public static void logInfo(String message, ILogger log) {
        log.log("INFO " + message);
    }

    public static void logError(String message, ILogger log) {
        log.log("ERROR " + message);
    }

    public static void logError(Throwable ex, ILogger log) {
        log.log("ERROR " + ex);
    }
}
