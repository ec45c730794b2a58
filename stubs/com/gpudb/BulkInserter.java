package com.gpudb;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the database client API's bulk inserter: buffers records and sends them, a batch at
 * a time, to a table of the stand-in server, counting what went in and keeping what was refused.
 */
public class BulkInserter<T extends GenericRecord> {
    /** A record that the server refused. */
    public static class InsertException extends GPUdbException {
        public InsertException(String message) {
            super(message);
        }
    }

    private final StandInServer m_server;
    private final String m_tableName;
    private final Type m_type;
    private final int m_batchSize;
    private final Map<String, String> m_options;
    private List<T> m_buffer = new ArrayList<>();
    private List<InsertException> m_errors = new ArrayList<>();
    private long m_countInserted;
    private long m_countUpdated;

    /** The stand-in server is a single node, so the workers are not used. */
    public BulkInserter(GPUdb gpudb, String tableName, Type type, int batchSize, Map<String, String> options, WorkerList workers) {
        m_server = gpudb.m_server;
        m_tableName = tableName;
        m_type = type;
        m_batchSize = batchSize;
        m_options = options;
    }

    public void insert(T record) throws InsertException {
        m_buffer.add(record);
        if (m_buffer.size() >= m_batchSize)
            flush();
    }

    /** A refused record goes to the errors; the rest of the buffer still goes in. */
    public void flush() throws InsertException {
        List<T> batch = m_buffer;
        m_buffer = new ArrayList<>();
        for (T record : batch) {
            List<Object> key = new ArrayList<>();
            for (String column : m_type.getPrimaryKey())
                key.add(record.get(column));
            try {
                if (m_server.store(m_tableName, key.isEmpty() ? new Object() : key, record, m_options))
                    m_countInserted++;
                else if ("true".equals(m_options.get("update_on_existing_pk")))
                    m_countUpdated++;
            } catch (InsertException ex) {
                m_errors.add(ex);
            }
        }
    }

    public void close() throws InsertException {
        flush();
    }

    public long getCountInserted() {
        return m_countInserted;
    }

    public long getCountUpdated() {
        return m_countUpdated;
    }

    /** Each error is handed back once. */
    public List<InsertException> getErrors() {
        List<InsertException> errors = m_errors;
        m_errors = new ArrayList<>();
        return errors;
    }

    /** The stand-in server has no case that warns. */
    public List<InsertException> getWarnings() {
        return new ArrayList<>();
    }

    public Map<String, String> getOptions() {
        return m_options;
    }

    public String getTableName() {
        return m_tableName;
    }
}
