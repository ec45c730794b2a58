package com.simba.dsi.exceptions;

import com.simba.support.exceptions.ErrorException;

/** Stand-in for the driver SDK's BadPropertyKeyException. */
public class BadPropertyKeyException extends ErrorException {
    public BadPropertyKeyException(String message) {
        super(message, null);
    }
}
