package com.simba.dsi.core.impl;

import com.simba.dsi.core.interfaces.IStatement;
import com.simba.dsi.core.utilities.ConnSettingRequestMap;
import com.simba.dsi.core.utilities.ConnSettingResponseMap;
import com.simba.dsi.core.utilities.ConnectionSettingInfo;
import com.simba.dsi.core.utilities.Variant;
import com.simba.dsi.exceptions.BadPropertyKeyException;
import com.simba.support.ILogger;
import com.simba.support.exceptions.ErrorException;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the driver SDK's connection base, which the JDBC host calls: the connection's
 * properties by key, the settings it registers, and the host's reset.
 */
public abstract class DSIConnection {
    protected Map<Long, ConnectionSettingInfo> m_connectionSettingInfo = new HashMap<>();
    private final Map<Integer, Variant> m_properties = new HashMap<>();

    protected DSIConnection(DSIEnvironment environment) {
    }

    public abstract void connect(ConnSettingRequestMap requestMap) throws ErrorException;

    public abstract ConnSettingResponseMap updateConnectionSettings(ConnSettingRequestMap requestMap) throws ErrorException;

    public abstract IStatement createStatement() throws ErrorException;

    public abstract ILogger getConnectionLog();

    public abstract void disconnect();

    public abstract void close();

    public abstract void beginTransaction();

    public abstract void commit();

    public abstract void rollback();

    protected abstract void doReset() throws ErrorException;

    public Variant getProperty(int key) throws ErrorException {
        Variant value = m_properties.get(key);
        if (null == value)
            throw new BadPropertyKeyException("No connection property " + key);
        return value;
    }

    public void setProperty(int key, Variant value) {
        m_properties.put(key, value);
    }

    public Locale getLocale() {
        return Locale.getDefault();
    }

    /** The host's reset: the properties set so far are dropped, then the driver sets its own again. */
    public void reset() throws ErrorException {
        m_properties.clear();
        doReset();
    }

    /** A setting that the request lacks is reported back as an optional one. */
    protected void verifyOptionalSetting(String key, ConnSettingRequestMap request, ConnSettingResponseMap response) {
        if (null == request.getProperty(key)) {
            ConnectionSettingInfo info = new ConnectionSettingInfo(key, 0);
            info.setIsRequired(false);
            response.put(key, info);
        }
    }
}
