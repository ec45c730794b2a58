package com.simba.dsi.core.utilities;

import java.util.HashMap;

/** Stand-in for the driver SDK's connection settings, which the host puts in by key and hands to connect. */
public class ConnSettingRequestMap extends HashMap<String, Variant> {
    /** The setting's value, or null when the host did not give it. */
    public Variant getProperty(String key) {
        return get(key);
    }
}
