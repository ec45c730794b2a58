package com.gpudb;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the database client API's record of a Type, its values set and read by column name. */
public class GenericRecord {
    private final Type m_type;
    private final Map<String, Object> m_values = new HashMap<>();

    public GenericRecord(Type type) {
        m_type = type;
    }

    public void put(String name, Object value) {
        if (!m_type.getColumnNames().contains(name))
            throw new IllegalArgumentException("No column " + name);
        m_values.put(name, value);
    }

    public Object get(String name) {
        return m_values.get(name);
    }
}
