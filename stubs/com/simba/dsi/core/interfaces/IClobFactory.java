package com.simba.dsi.core.interfaces;

import java.sql.Clob;

/** Stand-in for the driver SDK's Clob factory, which the host calls for Connection.createClob. */
public interface IClobFactory {
    Clob createClob();
}
