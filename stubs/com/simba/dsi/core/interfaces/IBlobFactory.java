package com.simba.dsi.core.interfaces;

import java.sql.Blob;

/** Stand-in for the driver SDK's Blob factory, which the host calls for Connection.createBlob. */
public interface IBlobFactory {
    Blob createBlob();
}
