package com.gpudb.protocol;

import java.util.List;
import java.util.Map;

/** Stand-in for the database client API's answer to showSecurity: permission maps by user or role name. */
public class ShowSecurityResponse {
    private final Map<String, List<Map<String, String>>> m_permissions;

    public ShowSecurityResponse(Map<String, List<Map<String, String>>> permissions) {
        m_permissions = permissions;
    }

    public Map<String, List<Map<String, String>>> getPermissions() {
        return m_permissions;
    }
}
