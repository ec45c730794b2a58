package com.simba.dsi.core.interfaces;

/** Stand-in for the driver SDK's statement interface, which a connection's createStatement returns. */
public interface IStatement {
}
