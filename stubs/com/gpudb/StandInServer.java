package com.gpudb;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for the database server, which can't be had here: one in this process for each
 * host:port that servers.properties names, with its version, the default schema of each user and
 * role (@name), and its tables in memory, each coming into being with its first row.
 */
final class StandInServer {
    private static final Properties s_config = new Properties();
    private static final Map<String, StandInServer> s_servers = new HashMap<>();

    final GPUdbBase.GPUdbVersion m_version;
    final Map<String, String> m_schemas = new HashMap<>();
    private final Map<String, Map<Object, Object>> m_tables = new HashMap<>();

    static {
        try (InputStream in = StandInServer.class.getResourceAsStream("/servers.properties")) {
            s_config.load(in);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    private StandInServer(String hostPort, String version) {
        String[] parts = version.split("\\.");
        m_version = new GPUdbBase.GPUdbVersion(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]),
            Integer.parseInt(parts[2]), Integer.parseInt(parts[3]));
        String prefix = hostPort + ".schema.";
        for (String key : s_config.stringPropertyNames()) {
            if (key.startsWith(prefix))
                m_schemas.put(key.substring(prefix.length()), s_config.getProperty(key));
        }
    }

    static synchronized StandInServer at(String hostPort) throws GPUdbException {
        StandInServer server = s_servers.get(hostPort);
        if (null == server) {
            String version = s_config.getProperty(hostPort + ".version");
            if (null == version)
                throw new GPUdbException("No server at " + hostPort);
            server = new StandInServer(hostPort, version);
            s_servers.put(hostPort, server);
        }
        return server;
    }

    /**
     * Keeps the row under its primary key and tells whether the key is new. A row whose key exists
     * replaces it with update_on_existing_pk, is skipped with ignore_existing_pk, and is refused
     * otherwise.
     */
    synchronized boolean store(String table, Object key, Object row, Map<String, String> options) throws BulkInserter.InsertException {
        Map<Object, Object> rows = m_tables.computeIfAbsent(table, name -> new HashMap<>());
        if (!rows.containsKey(key) || "true".equals(options.get("update_on_existing_pk")))
            return null == rows.put(key, row);
        if (!"true".equals(options.get("ignore_existing_pk")))
            throw new BulkInserter.InsertException("Duplicate primary key " + key + " in table " + table);
        return false;
    }
}
