package com.simba.dsi.core.utilities;

/** Stand-in for the driver SDK's description of one connection setting: its key, type and whether it is required. */
public class ConnectionSettingInfo {
    private final String m_key;
    private final int m_type;
    private boolean m_isRequired = true;

    public ConnectionSettingInfo(String key, int type) {
        m_key = key;
        m_type = type;
    }

    public void setIsRequired(boolean isRequired) {
        m_isRequired = isRequired;
    }

    public boolean isRequired() {
        return m_isRequired;
    }
}
