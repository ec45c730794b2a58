/*
 * A statement that only keeps the KiConnection given at construction and returns it from
 * getConnection.
 */
package com.talrotix.jdbc.core;

import com.simba.dsi.core.interfaces.IStatement;

public class KiStatement implements IStatement {
    protected KiConnection m_connection;

    public KiStatement(KiConnection connection) {
        m_connection = connection;
    }

    public KiConnection getConnection() {
        return m_connection;
    }
}
