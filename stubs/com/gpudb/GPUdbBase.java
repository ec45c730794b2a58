/*
 * Works with no network, unlike the real HTTP client. The constructor maps the URL's host and port
 * to a server object in this process and copies only the user name and headers from Options.
 * getServerVersion returns that object's stored version.
 */
package com.gpudb;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Stand-in for the database client API's client base: connects to the stand-in server at the
 * URL's host and port, and keeps the HTTP headers that go with every request.
 */
public abstract class GPUdbBase {
    /** The client's settings; the stand-in server reads only the user name and the headers. */
    public static final class Options {
        private String m_username = "";
        private String m_password;
        private String m_oauthToken;
        private String m_primaryUrl;
        private int m_timeout;
        private int m_initialConnectionAttemptTimeout;
        private int m_serverConnectionTimeout;
        private boolean m_disableAutoDiscovery;
        private boolean m_disableFailover;
        private boolean m_useSnappy = true;
        private boolean m_bypassSslCertCheck;
        private final Map<String, String> m_httpHeaders = new HashMap<>();

        public void setUsername(String value) { m_username = value; }
        public void setPassword(String value) { m_password = value; }
        public void setOauthToken(String value) { m_oauthToken = value; }
        public void setPrimaryUrl(String value) { m_primaryUrl = value; }
        public void setTimeout(int value) { m_timeout = value; }
        public void setInitialConnectionAttemptTimeout(int value) { m_initialConnectionAttemptTimeout = value; }
        public void setServerConnectionTimeout(int value) { m_serverConnectionTimeout = value; }
        public void setDisableAutoDiscovery(boolean value) { m_disableAutoDiscovery = value; }
        public void setDisableFailover(boolean value) { m_disableFailover = value; }
        public void setUseSnappy(boolean value) { m_useSnappy = value; }
        public void setBypassSslCertCheck(boolean value) { m_bypassSslCertCheck = value; }
        public void addHttpHeader(String name, String value) { m_httpHeaders.put(name, value); }
    }

    public static final class GPUdbVersion {
        private final int[] m_parts;

        public GPUdbVersion(int major, int minor, int revision, int abiVersion) {
            m_parts = new int[] {major, minor, revision, abiVersion};
        }

        /** Strictly older. */
        public boolean isOlderThan(GPUdbVersion other) {
            return Arrays.compare(m_parts, other.m_parts) < 0;
        }

        public String getFullVersion() {
            return Arrays.stream(m_parts).mapToObj(String::valueOf).collect(Collectors.joining("."));
        }
    }

    public enum HASynchronicityMode { NONE }

    final StandInServer m_server;
    final String m_username;
    private final Map<String, String> m_httpHeaders;
    private HASynchronicityMode m_haSyncMode;

    protected GPUdbBase(String url, Options options) throws GPUdbException {
        try {
            URI uri = new URI(url);
            if (null == uri.getHost())
                throw new URISyntaxException(url, "no host");
            m_server = StandInServer.at(uri.getHost() + ":" + uri.getPort());
        } catch (URISyntaxException ex) {
            throw new GPUdbException("Malformed URL: " + ex.getMessage());
        }
        m_username = options.m_username;
        m_httpHeaders = new HashMap<>(options.m_httpHeaders);
    }

    public void addHttpHeader(String name, String value) {
        m_httpHeaders.put(name, value);
    }

    public void removeHttpHeader(String name) {
        m_httpHeaders.remove(name);
    }

    public Map<String, String> getHttpHeaders() {
        return m_httpHeaders;
    }

    public void setHASyncMode(HASynchronicityMode mode) {
        m_haSyncMode = mode;
    }

    public GPUdbVersion getServerVersion() {
        return m_server.m_version;
    }
}
