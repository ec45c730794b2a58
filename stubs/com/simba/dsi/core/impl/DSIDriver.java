package com.simba.dsi.core.impl;

/** Stand-in for the driver SDK's driver base: the JDBC host asks it for an environment. */
public abstract class DSIDriver {
    public abstract DSIEnvironment createEnvironment();
}
