package com.simba.dsi.exceptions;

import com.simba.support.exceptions.ErrorException;

/** Stand-in for the driver SDK's NumericOverflowException. */
public class NumericOverflowException extends ErrorException {
    public NumericOverflowException(String message) {
        super(message, null);
    }
}
