package com.simba.dsi.exceptions;

import com.simba.support.exceptions.ErrorException;

/** Stand-in for the driver SDK's IncorrectTypeException. */
public class IncorrectTypeException extends ErrorException {
    public IncorrectTypeException(String message) {
        super(message, null);
    }
}
