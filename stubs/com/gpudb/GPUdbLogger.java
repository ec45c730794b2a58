package com.gpudb;

import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Stand-in for the database client API's logging control: the level of the java.util.logging logger "com.gpudb". */
public final class GPUdbLogger {
    // Held here so that the level set is not lost with a collected logger.
    private static final Logger s_logger = Logger.getLogger("com.gpudb");
    private static final Map<String, Level> s_levels = Map.of("off", Level.OFF, "fatal", Level.SEVERE,
        "error", Level.SEVERE, "warn", Level.WARNING, "info", Level.INFO, "debug", Level.FINE, "trace", Level.FINEST);

    /** Any other text leaves the level as it is. */
    public static void setLoggingLevel(String level) {
        Level value = s_levels.get(level.toLowerCase(Locale.ROOT));
        if (null != value)
            s_logger.setLevel(value);
    }
}
