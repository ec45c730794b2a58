package com.gpudb;

/** Stand-in for the database client API's checked error. */
public class GPUdbException extends Exception {
    public GPUdbException(String message) {
        super(message);
    }
}
