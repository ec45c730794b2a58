package com.simba.dsi.exceptions;

import com.simba.support.exceptions.ErrorException;

/** Stand-in for the driver SDK's BadAuthException. */
public class BadAuthException extends ErrorException {
    public BadAuthException(String message) {
        super(message, null);
    }
}
