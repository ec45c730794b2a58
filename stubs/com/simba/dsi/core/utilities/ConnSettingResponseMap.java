package com.simba.dsi.core.utilities;

import java.util.HashMap;

/** Stand-in for the driver SDK's answer to the host: the settings that a request still lacks, by key. */
public class ConnSettingResponseMap extends HashMap<String, ConnectionSettingInfo> {
}
