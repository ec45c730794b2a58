package com.talrotix.jdbc.exceptions;

// Keys of the texts in messages.properties beside this class.
public enum KiMessageKey {
    GPUDB_ERR,
    GENERAL_ERR,
    CONN_DEFAULT_PROP_ERR
}
