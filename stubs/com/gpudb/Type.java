package com.gpudb;

import java.util.List;

/** Stand-in for the database client API's record type: a table's column names, and those that make its primary key. */
public class Type {
    private final List<String> m_columnNames;
    private final List<String> m_primaryKey;

    public Type(List<String> columnNames, List<String> primaryKey) {
        m_columnNames = columnNames;
        m_primaryKey = primaryKey;
    }

    public List<String> getColumnNames() {
        return m_columnNames;
    }

    public List<String> getPrimaryKey() {
        return m_primaryKey;
    }
}
