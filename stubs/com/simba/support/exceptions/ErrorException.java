package com.simba.support.exceptions;

/** Stand-in for the driver SDK's checked error, which the JDBC host turns into an SQLException. */
public class ErrorException extends Exception {
    public ErrorException(String message, Throwable cause) {
        super(message, cause);
    }
}
