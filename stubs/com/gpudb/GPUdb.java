package com.gpudb;

import com.gpudb.protocol.ShowSecurityResponse;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Stand-in for the database client API's client, answering from the stand-in server in this process. */
public class GPUdb extends GPUdbBase {
    public GPUdb(String url, Options options) throws GPUdbException {
        super(url, options);
    }

    public static String getApiVersion() {
        return "7.2.3.0-stand-in";
    }

    /**
     * The default schema of each name that the server knows; with show_current_user, of the
     * current user: the impersonated one when that header is set, else the client's.
     */
    public ShowSecurityResponse showSecurity(List<String> names, Map<String, String> options) {
        if ("true".equals(options.get("show_current_user")))
            names = Collections.singletonList(getHttpHeaders().getOrDefault("TALROTIX_IMPERSONATE", m_username));
        Map<String, List<Map<String, String>>> permissions = new HashMap<>();
        for (String name : names) {
            String schema = m_server.m_schemas.get(name);
            if (null != schema)
                permissions.put(name, List.of(Map.of("default_schema", schema)));
        }
        return new ShowSecurityResponse(permissions);
    }
}
