package com.simba.dsi.core.impl;

import com.simba.support.exceptions.ErrorException;

/** Stand-in for the driver SDK's environment base: the JDBC host asks it for connections. */
public abstract class DSIEnvironment {
    public abstract DSIConnection createConnection() throws ErrorException;
}
