package com.simba.support;

import com.simba.support.exceptions.ErrorException;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/** Stand-in for the driver SDK's message source: errors whose text is the driver's, by key, from its messages resource. */
public class MessageSource {
    private final ResourceBundle m_messages;

    public MessageSource(String resourceName) {
        m_messages = ResourceBundle.getBundle(resourceName);
    }

    public ErrorException createGeneralException(String key, Throwable cause) {
        return createGeneralException(key, new String[0], cause);
    }

    public ErrorException createGeneralException(String key, String param, Throwable cause) {
        return createGeneralException(key, new String[] {param}, cause);
    }

    public ErrorException createGeneralException(String key, String[] params, Throwable cause) {
        return new ErrorException(MessageFormat.format(m_messages.getString(key), (Object[]) params), cause);
    }
}
