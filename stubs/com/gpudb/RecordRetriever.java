package com.gpudb;

/** Stand-in for the database client API's key lookup of a table's records; it keeps what it is given. */
public class RecordRetriever<T> {
    private final GPUdb m_gpudb;
    private final String m_tableName;
    private final Type m_type;
    private final WorkerList m_workers;

    public RecordRetriever(GPUdb gpudb, String tableName, Type type, WorkerList workers) {
        m_gpudb = gpudb;
        m_tableName = tableName;
        m_type = type;
        m_workers = workers;
    }
}
