package com.talrotix.jdbc.core;

import com.simba.dsi.core.impl.DSIDriver;
import com.simba.dsi.core.impl.DSIEnvironment;
import com.simba.support.ILogger;
import com.simba.support.LogUtilities;
import com.simba.support.MessageSource;
import com.simba.support.exceptions.ErrorException;
import com.talrotix.jdbc.exceptions.KiMessageKey;

public class KiDriver extends DSIDriver {
    // The driver's error texts, by KiMessageKey name.
    public static MessageSource s_ULMessages = new MessageSource("com.talrotix.jdbc.exceptions.messages");

    @Override
    public DSIEnvironment createEnvironment() {
        return new KiEnvironment();
    }

    // For the log: the message with the messages of all its causes.
    public static String extractMessage(Exception ex) {
        return extractMessage(ex, true);
    }

    public static String extractMessage(Exception ex, boolean withCauses) {
        StringBuilder message = new StringBuilder();
        for (Throwable t = ex; null != t; t = withCauses ? t.getCause() : null) {
            if (message.length() > 0)
                message.append(": ");
            // An exception without a message is known by its class
            message.append(null != t.getMessage() ? t.getMessage() : t.getClass().getName());
        }
        return message.toString();
    }

    public static void throwGeneralException(ILogger log, String message) throws ErrorException {
        LogUtilities.logError(message, log);
        throw s_ULMessages.createGeneralException(KiMessageKey.GENERAL_ERR.name(), message, null);
    }
}
