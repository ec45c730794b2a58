package com.simba.dsi.core.impl;

import com.simba.support.ILogger;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.util.Locale;

/** Stand-in for the driver SDK's file logger: appends each entry as a line to a file in the working directory. */
public class DSILogger implements ILogger {
    private final Path m_file;
    private Locale m_locale = Locale.getDefault();

    public DSILogger(String fileName) {
        m_file = Paths.get(fileName);
    }

    @Override
    public void setLocale(Locale locale) {
        m_locale = locale;
    }

    @Override
    public synchronized void log(String entry) {
        try {
            Files.writeString(m_file, LocalDateTime.now() + " " + entry + System.lineSeparator(),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException ex) {
            // A log that can't be written must not stop the driver
        }
    }
}
