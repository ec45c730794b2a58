package com.simba.support;

import java.util.Locale;

/** Stand-in for the driver SDK's logger: where LogUtilities writes its entries. */
public interface ILogger {
    void setLocale(Locale locale);

    void log(String entry);
}
