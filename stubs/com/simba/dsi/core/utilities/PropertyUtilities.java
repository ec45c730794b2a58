package com.simba.dsi.core.utilities;

import com.simba.dsi.core.impl.DSIConnection;

/**
 * Stand-in for the driver SDK's property helpers: each sets one capability property of a
 * connection, under a key of this stand-in's own.
 */
public final class PropertyUtilities {
    private static final int READ_ONLY = 2001;
    private static final int CATALOG_SUPPORT = 2002;
    private static final int SCHEMA_SUPPORT = 2003;
    private static final int STORED_PROCEDURE_SUPPORT = 2004;

    public static void setReadOnly(DSIConnection connection, boolean value) {
        connection.setProperty(READ_ONLY, new Variant(0, value ? "Y" : "N"));
    }

    public static void setCatalogSupport(DSIConnection connection, boolean value) {
        connection.setProperty(CATALOG_SUPPORT, new Variant(0, value ? "Y" : "N"));
    }

    public static void setSchemaSupport(DSIConnection connection, boolean value) {
        connection.setProperty(SCHEMA_SUPPORT, new Variant(0, value ? "Y" : "N"));
    }

    public static void setStoredProcedureSupport(DSIConnection connection, boolean value) {
        connection.setProperty(STORED_PROCEDURE_SUPPORT, new Variant(0, value ? "Y" : "N"));
    }
}
