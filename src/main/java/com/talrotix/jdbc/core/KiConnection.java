/*
 * Opens and holds one GPUdb client session for a DSI-based JDBC connection. connect reads each
 * driver setting from the request map through the getSetting* helpers, builds GPUdb options from
 * credentials or an OAuth token, timeouts, failover and SSL flags, and then creates the client
 * that all later calls share. The current schema lives in m_schema and is mirrored into a
 * connection property, and getProperty fills it lazily from the server's security record while it
 * is empty. Impersonation is a stack of user names whose top entry is sent as an HTTP header,
 * pushed by setUser and popped by revertUser. Bulk inserters, record retrievers and per-table
 * metadata are cached per connection: GetBulkInserter picks the active inserter, Flush sends its
 * buffered rows and reports counts and warnings, and ClearCache (also run by close) closes the
 * inserters and empties every cache.
 */
package com.talrotix.jdbc.core;

import com.gpudb.BulkInserter;
import com.gpudb.GPUdb;
import com.gpudb.GPUdbBase;
import com.gpudb.GPUdbException;
import com.gpudb.GPUdbLogger;
import com.gpudb.GenericRecord;
import com.gpudb.RecordRetriever;
import com.gpudb.Type;
import com.gpudb.WorkerList;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.math.NumberUtils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.gpudb.protocol.ShowSecurityResponse;
import com.talrotix.jdbc.dataengine.KiIngester;
import com.talrotix.jdbc.exceptions.KiMessageKey;
import com.simba.dsi.core.impl.DSIConnection;
import com.simba.dsi.core.impl.DSILogger;
import com.simba.dsi.core.interfaces.IBlobFactory;
import com.simba.dsi.core.interfaces.IClobFactory;
import com.simba.dsi.core.interfaces.IStatement;
import com.simba.dsi.core.utilities.ConnSettingRequestMap;
import com.simba.dsi.core.utilities.ConnSettingResponseMap;
import com.simba.dsi.core.utilities.ConnectionSettingInfo;
import com.simba.dsi.core.utilities.PropertyUtilities;
import com.simba.dsi.core.utilities.Variant;
import com.simba.dsi.exceptions.BadAuthException;
import com.simba.dsi.exceptions.BadPropertyKeyException;
import com.simba.dsi.exceptions.IncorrectTypeException;
import com.simba.dsi.exceptions.NumericOverflowException;
import com.simba.support.ILogger;
import com.simba.support.LogUtilities;
import com.simba.support.exceptions.ErrorException;

import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Clob;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Acts both as the DSI connection and as the factory for the driver's BLOB and CLOB objects;
 * connect must run before any method that touches m_gpudb, because that field stays null until
 * then.
 */
public class KiConnection extends DSIConnection implements IClobFactory, IBlobFactory {
    /**
     * Name of the HTTP header that carries the impersonated user; connect, setUser, revertUser and
     * getDefaultSchema all read or write it on the GPUdb client.
     */
    private static final String IMPERSONATION_HEADER = "TALROTIX_IMPERSONATE";
    /**
     * Server version thresholds: each supports* method returns true when its constant isOlderThan
     * the connected server's version, so for example supportsDefaultSchema gates the showSecurity
     * lookup in getDefaultSchema on servers past 7.1.0.0.
     */
    private static GPUdbBase.GPUdbVersion DEFAULT_SCHEMA_VERSION = new GPUdbBase.GPUdbVersion(7, 1, 0, 0);
    private static GPUdbBase.GPUdbVersion REPLICATED_KEY_LOOKUP = new GPUdbBase.GPUdbVersion(7, 1, 2, 0);
    /**
     * On servers past this version, getDefaultSchema asks for the caller's own record with
     * show_current_user instead of naming the user.
     */
    private static GPUdbBase.GPUdbVersion SECURITY_CURRENT_USER_VERSION = new GPUdbBase.GPUdbVersion(7, 1, 9, 28);
    private static GPUdbBase.GPUdbVersion MULTI_HEAD_GRBC = new GPUdbBase.GPUdbVersion(7, 2, 2, 5);

    /**
     * Created lazily by getConnectionLog; the constructor's first log call creates it, which is
     * why getDefaultSchema can pass the field directly.
     */
    protected ILogger m_log;
    protected GPUdb m_gpudb;
    protected boolean m_backwardCompatibility;
    /**
     * Settings from the last connect call; every getSetting* helper reads from it, so those
     * helpers cannot run before connect.
     */
    protected ConnSettingRequestMap m_requestMap;
    /**
     * Impersonation stack: setUser pushes, revertUser pops, and the top entry is the user
     * currently sent in the impersonation header.
     */
    protected List<String> m_userStack = new ArrayList<>();
    /**
     * Cleared by noUserRevert; once false, revertUser reports an error instead of popping.
     */
    protected boolean m_allowUserRevert = true;
    /**
     * Explicitly chosen schema; empty means the default is still unknown and getProperty will try
     * to look it up.
     */
    protected String m_schema = "";
    /**
     * Login name from UID, replaced in connect by the token's claim when an OAuth token carries
     * it; shown as the user whenever no impersonation is active.
     */
    protected String m_user;

    /**
     * Inserters keyed by table name plus every insert option that shapes them, so one table can
     * have several inserters at once.
     */
    protected Map<String, BulkInserter<GenericRecord>> m_inserters = new HashMap<>();
    protected Map<String, RecordRetriever<GenericRecord>> m_retrievers = new HashMap<>();
    /**
     * The inserter most recently handed out; Flush acts only on this one, and switching to another
     * inserter flushes it first.
     */
    protected BulkInserter<GenericRecord> m_inserter = null;
    /**
     * Inserted-plus-updated total of m_inserter at the last handout or flush, so Flush reports
     * only the rows added since then.
     */
    protected long m_previous_inserted_count = 0;

    /**
     * Per-table metadata filled by updateTableCache: resolved names are keyed by the unqualified
     * name, the other three maps by the resolved name.
     */
    private Map<String, String> m_resolved_table_names = new HashMap<>();
    private Map<String, Type> m_table_types = new HashMap<>();
    private Map<String, String> m_indices_cache = new HashMap<>();
    private Map<String, Boolean> m_replicated_cache = new HashMap<>();

    /**
     * The constructor only registers default properties and setting descriptions; the GPUdb client
     * is created later in connect.
     */
    protected KiConnection(KiEnvironment environment) throws ErrorException {
        super(environment);

        LogUtilities.logFunctionEntrance(getConnectionLog(), environment);

        // Set our default properties.
        setDefaultProperties();
    }

    /**
     * Only drops cached inserters, retrievers and table metadata; the GPUdb client and the
     * impersonation stack are left as they are.
     */
    @Override
    public void close() {
        LogUtilities.logFunctionEntrance(getConnectionLog());
        ClearCache();
    }

    // This should be the first time that a m_gpudb is allocated by the driver
    @Override
    public void connect(ConnSettingRequestMap requestMap) throws ErrorException, BadAuthException {
        // Saving the request map first is required, since every getSetting* call below reads from
        // it.
        LogUtilities.logFunctionEntrance(getConnectionLog(), requestMap);
        m_requestMap = requestMap;

        // extract the URL from the settings
        String url = getSettingString("URL"); //Unicode needed here?
        String primaryUrl = getSettingString("PrimaryURL");
        m_user = getSettingString("UID"); //Unicode here, too?
        String pw = getSettingString("PWD"); //Unicode here, too?
        String oauth_token = getSettingString("OAuthToken");
        // get the timeout
        int timeout = getSettingInt("Timeout",-1);
        // Like Timeout above, these default to -1 when the key is absent or empty, which the
        // checks further down treat as leaving the GPUdb default in place.
        int initial_timeout_seconds = getSettingInt("initialConnectionTimeoutSeconds",-1);
        int server_timeout_seconds = getSettingInt("ServerConnectionTimeoutSeconds",-1);
        String schema = getSettingString("Schema");

        // Extract client config
        String logLevel = getSettingString("LogLevel");

        // Extract SSL settings
        String trustPath = getSettingString("TrustedStorePath");
        // The CA certificate path falls back to TrustedStorePath when SslCACertPath is absent.
        String certPath = getSettingString("SslCACertPath", trustPath);
        String certPassword = getSettingString("SslCACertPassword");
        boolean bypassSslCertCheck = getSettingBool("BypassSslCertCheck", false);
        // SslAllowHostMismatch, when present, overrides BypassSslCertCheck and, when absent, keeps
        // it; e.g. BypassSslCertCheck=1 with no host-mismatch key stays true, while adding
        // SslAllowHostMismatch=0 turns it off.
        bypassSslCertCheck = getSettingBool("SslAllowHostMismatch",bypassSslCertCheck);

        // Various boolean settings
        boolean readOnly = getSettingBool("ReadOnly");
        // These single-argument reads return false when the key is absent; a present value is true
        // only for '1' or 'true' in any case.
        boolean fake_transactions = getSettingBool("FakeTransactions");
        boolean disableAutoDiscovery = getSettingBool("DisableAutoDiscovery");
        boolean disableFailover = getSettingBool("DisableFailover");
        boolean disableSnappy = getSettingBool("DisableSnappy");
        boolean no_sync = getSettingBool("NoSync");

        // Impersonation
        String original_user = getSettingString("ImpersonateUser");


        // Read-only state is applied before the try block, so it is already set even if connecting
        // fails below.
        PropertyUtilities.setReadOnly(this, readOnly);

        // Use one of the default entries if an URL was not given
        if (url.trim().isEmpty()) {
            Variant u = requestMap.getProperty("__KI_BASE_ENTRY");

            if (null != u) {
                String conn = u.getString();
                if (m_backwardCompatibility)
                    conn = conn.replace(":9292",":9191");

                // Only a missing scheme is added; an entry already starting with 'http', including
                // https, is used unchanged.
                if (conn.startsWith("http")) {
                    url = conn;
                } else {
                    url = "http:" + (conn.startsWith("//") ? "" : "//") + conn;
                }
            }
        }

        GPUdbBase.Options options = new GPUdbBase.Options();
        if (!m_user.isEmpty()) {
            // A user named ki_oauth_token (any case) means the password field carries an OAuth
            // token, so no basic credentials are set and that token replaces any OAuthToken
            // setting.
            if (m_user.equalsIgnoreCase("ki_oauth_token")) {
                oauth_token = pw;
            } else {
                options.setUsername(m_user);
                // An empty password leaves the password option unset.
                if (!pw.isEmpty()) {
                    options.setPassword(pw);
                }
            }
        }
        if (!oauth_token.isEmpty()) {
            options.setOauthToken(oauth_token);
            // Claim used to take the display user name from the token; defaults to the standard
            // JWT subject claim.
            String token_key = getSettingString("TokenNameClaim", "sub");
            // Try to get the user name out of the token for display
            String[] jwt = oauth_token.split("\\.");  // Need to escape the period
            // Only tokens with at least two dot-separated segments are decoded; the second segment
            // is the JWT payload, and '==' is appended so unpadded base64 text still decodes.
            if (jwt.length > 1) {
                try {
                    String user_info_json = new String(Base64.decodeBase64(jwt[1] + "=="), StandardCharsets.UTF_8);
                    Map<String, Object> map = new ObjectMapper().readValue(user_info_json, new TypeReference<Map<String, Object>>() {});
                    // When the claim is missing, m_user keeps the UID value, possibly empty; a
                    // non-string claim is rendered through toString.
                    if (map.containsKey(token_key)) {
                        m_user = map.get(token_key).toString();
                    }
                } catch (JsonProcessingException e) {
                    // Token payload is not readable JSON; keep the configured user name
                }
            }
        }

        try {
            // Records the resolved user name as a connection property; a failure here is only
            // logged, so connecting continues.
            setProperty(139, new Variant(0, m_user));
        } catch (Exception ex) {
            LogUtilities.logError(ex, getConnectionLog());
        }

        if (timeout >= 0) {
            // Timeout is given in minutes and converted to milliseconds, e.g. 5 gives 300000; the
            // two settings below are in seconds, e.g. 30 gives 30000.
            options.setTimeout(timeout * 60 * 1000);
        }
        if (initial_timeout_seconds >= 0) {
            options.setInitialConnectionAttemptTimeout(initial_timeout_seconds * 1000);
        }
        if (server_timeout_seconds >= 0) {
            options.setServerConnectionTimeout(server_timeout_seconds * 1000);
        }
        if (!primaryUrl.isEmpty())
            options.setPrimaryUrl(primaryUrl);
        // Each connection is tagged with its own random ksessionid header.
        options.addHttpHeader("ksessionid", UUID.randomUUID().toString());
        // Set HA stuff
        options.setDisableAutoDiscovery(disableAutoDiscovery);
        options.setDisableFailover(disableFailover);
        // Snappy is only switched off explicitly; otherwise the GPUdb default is kept.
        if (disableSnappy) {
            options.setUseSnappy(false);
        }

        try {

            // Convert number log levels into text log levels
            LogUtilities.logInfo("Setting bypassSslCertCheck=" + bypassSslCertCheck, getConnectionLog());
            options.setBypassSslCertCheck(bypassSslCertCheck);
            if (null != logLevel && !logLevel.isEmpty()) {
                // Numeric levels 0 to 6 map to names from Off to Trace; other numbers pass through
                // as digits, and the spelling 'Warning' is normalised to 'Warn' before the GPUdb
                // logger receives it.
                if (NumberUtils.isParsable(logLevel)) {
                    int logLevelNum = Integer.parseInt(logLevel);

                    switch (logLevelNum) {
                        case 0: logLevel = "Off"; break;
                        case 1: logLevel = "Fatal"; break;
                        case 2: logLevel = "Error"; break;
                        case 3: logLevel = "Warn"; break;
                        case 4: logLevel = "Info"; break;
                        case 5: logLevel = "Debug"; break;
                        case 6: logLevel = "Trace"; break;
                    }
                }
                // Use the right string name
                if (logLevel.equalsIgnoreCase("Warning")) logLevel = "Warn";
                GPUdbLogger.setLoggingLevel(logLevel);
            }

            // The trust store is set through JVM-wide system properties, so it applies to every
            // connection in the process; it is set before the GPUdb object is built below.
            if (!certPath.isEmpty()) {
                LogUtilities.logInfo("Setting javax.net.ssl.trustStore=" + certPath, getConnectionLog());
                System.setProperty("javax.net.ssl.trustStore", certPath);
                System.setProperty("javax.net.ssl.trustStorePassword", certPassword);
            }

            // Connect to GPUdb
            LogUtilities.logInfo("Connecting to URL: " + url, getConnectionLog());
            // Any GPUdbException from creating the client or from the later steps is turned into a
            // driver ErrorException by the catch blocks below.
            m_gpudb = new GPUdb(url, options);

            if (no_sync == true) {
                // NoSync turns off HA synchronisation for this client.
                m_gpudb.setHASyncMode(GPUdbBase.HASynchronicityMode.NONE);
            }
            LogUtilities.logInfo("GPUdb Connecting...", getConnectionLog());

            // The initial impersonated user comes from ImpersonateUser; it is not pushed on
            // m_userStack, and revertUser falls back to this same setting when the stack empties.
            if (!original_user.isEmpty()) {
                m_gpudb.addHttpHeader(IMPERSONATION_HEADER, original_user);
            }

            // Stores the server's full version string as a connection property; gpudbVersion needs
            // the client created above.
            setProperty(42, new Variant(0, gpudbVersion().getFullVersion()));

            if (fake_transactions)
                setProperty(136, new Variant(2, (char) 2));

            // An empty Schema setting leaves m_schema empty, so the first getProperty request for
            // the schema key triggers getDefaultSchema.
            setSchema(schema);

            LogUtilities.logInfo("GPUdb Connected", getConnectionLog());
            LogUtilities.logInfo("JDBC Driver Version      : " + Version.versionString, getConnectionLog());
            LogUtilities.logInfo("Talrotix Server Version  : " + gpudbVersion().getFullVersion(), getConnectionLog());
            LogUtilities.logInfo("Talrotix Java API Version: " + GPUdb.getApiVersion(), getConnectionLog());

        } catch (GPUdbException ex) {
            // Both catch paths log and rethrow as a driver ErrorException; the GPUdb path labels
            // the failing call as showSystemProperties whichever step actually failed.
            LogUtilities.logError("[GPUdb]showSystemProperties: " + KiDriver.extractMessage(ex), getConnectionLog());
            LogUtilities.logError(ex, getConnectionLog());
            throw KiDriver.s_ULMessages.createGeneralException(KiMessageKey.GPUDB_ERR.name(),new String[]{"showSystemProperties", KiDriver.extractMessage(ex, false)}, ex);
        } catch (Exception ex) {
            LogUtilities.logError(ex, getConnectionLog());
            throw KiDriver.s_ULMessages.createGeneralException(KiMessageKey.GENERAL_ERR.name(), KiDriver.extractMessage(ex, false), ex);
        }
    }

    @Override
    public IStatement createStatement() throws ErrorException  {
        LogUtilities.logFunctionEntrance(getConnectionLog());
        return new KiStatement(this);
    }

    @Override
    public void disconnect() {
        // Does nothing; neither the caches nor the GPUdb client are released here.
        LogUtilities.logFunctionEntrance(getConnectionLog());
    }

    @Override
    public ILogger getConnectionLog(){
        // Locking on this keeps concurrent callers from creating two loggers.
        synchronized(this)
        {
            if(null == m_log)
            {
                m_log = new DSILogger("TalrotixJDBC.log");
                m_log.setLocale(getLocale());
            }
        }

        return m_log;
    }

    /**
     * Resolution order: an explicit m_schema, then '' on servers without default-schema support,
     * then the default_schema entry from the server's security record for the current user, and ''
     * when none is found.
     */
    public String getDefaultSchema() throws GPUdbException {
        // User specified a default schema
        if (m_schema != null && !m_schema.isEmpty())
            return m_schema;

        if (!supportsDefaultSchema())
            return "";

        // The effective user is the top of the impersonation stack, else the login name, else the
        // impersonation header, else 'anonymous'.
        String user = (m_userStack.size() > 0? m_userStack.get(m_userStack.size() - 1) : m_user);
        if (user == null || user.isEmpty())
            user = m_gpudb.getHttpHeaders().get(IMPERSONATION_HEADER);
        if (user == null || user.isEmpty())
            user = "anonymous";
        boolean use_security_for_self = supportsSecurityForSelf();
        List<String> users = new ArrayList<>();
        Map<String, String> options = new HashMap<>();
        // Newer servers are asked for the caller's own record with an empty user list; older ones
        // are asked by name.
        if (use_security_for_self) {
            options.put("show_current_user", "true");
        } else {
            users.add(user);
        }
        LogUtilities.logInfo("#### showSecurity(['" + user + "'], " + MapToString(options) + ")", m_log);
        ShowSecurityResponse showSecurityResponse = gpudb().showSecurity(users, options);
        Map<String, List<Map<String, String>>> permissions = showSecurityResponse.getPermissions();
        List<Map<String, String>> permission = null;
        if (use_security_for_self) {
            // With show_current_user the response is keyed by a name not known here, so every
            // entry is scanned and the first default_schema found is returned.
            for (List<Map<String, String>> entry : permissions.values()) {
                for (Map<String, String> permission_item : entry) {
                    if (permission_item.containsKey("default_schema")) {
                        return permission_item.get("default_schema");
                    }
                }
            }
        } else {
            permission = permissions.get(user);
        }
        if (!use_security_for_self) {
            // If nothing was returned, try with the @ prefix for role
            if (permission == null && !user.startsWith("@")) {
                user = "@" + user;
                users.clear();
                users.add(user);
                LogUtilities.logInfo("#### showSecurity(['" + user + "'], " + MapToString(options) + ")", m_log);
                showSecurityResponse = gpudb().showSecurity(users, options);
                permission = showSecurityResponse.getPermissions().get(user);
            }
        }
        String defaultSchema = "";
        if (permission != null) {
            // Only the first entry carrying default_schema counts; with no such entry the result
            // stays ''.
            for (Map<String, String> permission_item : permission) {
                if (permission_item.containsKey("default_schema")) {
                    defaultSchema = permission_item.get("default_schema");
                    break;
                }
            }
        }
        return defaultSchema;
    }

    @Override
    public ConnSettingResponseMap updateConnectionSettings(ConnSettingRequestMap requestMap) throws BadAuthException, ErrorException {
        // Each key is passed through verifyOptionalSetting, so none of them is required; connect
        // then reads them through getSetting* with its own defaults for absent keys.
        LogUtilities.logFunctionEntrance(getConnectionLog(), requestMap);
        ConnSettingResponseMap responseMap = new ConnSettingResponseMap();

        // Formal settings
        verifyOptionalSetting("URL", requestMap, responseMap);
        verifyOptionalSetting("UID", requestMap, responseMap);
        verifyOptionalSetting("PWD", requestMap, responseMap);
        verifyOptionalSetting("initialConnectionTimeoutSeconds", requestMap, responseMap);
        verifyOptionalSetting("OAuthToken", requestMap, responseMap);
        verifyOptionalSetting("PrimaryURL", requestMap, responseMap);
        verifyOptionalSetting("ServerConnectionTimeoutSeconds", requestMap, responseMap);
        verifyOptionalSetting("Timeout", requestMap, responseMap);
        verifyOptionalSetting("TokenNameClaim", requestMap, responseMap);
        verifyOptionalSetting("BypassSslCertCheck", requestMap, responseMap);
        verifyOptionalSetting("SslCACertPath", requestMap, responseMap);
        verifyOptionalSetting("SslCACertPassword", requestMap, responseMap);

        verifyOptionalSetting("CombinePrepareAndExecute", requestMap, responseMap);
        verifyOptionalSetting("CombineResults", requestMap, responseMap);
        verifyOptionalSetting("DisableAutoDiscovery", requestMap, responseMap);
        verifyOptionalSetting("DisableFailover", requestMap, responseMap);
        verifyOptionalSetting("DisableMultiheadInsert", requestMap, responseMap);
        verifyOptionalSetting("DisableSnappy", requestMap, responseMap);
        verifyOptionalSetting("ErrorMode", requestMap, responseMap);
        verifyOptionalSetting("FakeTransactions", requestMap, responseMap);
        verifyOptionalSetting("FileReadCommentChar", requestMap, responseMap);
        verifyOptionalSetting("FileReadDelimiter", requestMap, responseMap);
        verifyOptionalSetting("FileReadEscapeChar", requestMap, responseMap);
        verifyOptionalSetting("FileReadHasHeader", requestMap, responseMap);
        verifyOptionalSetting("FileReadInitialClear", requestMap, responseMap);
        verifyOptionalSetting("FileReadLimit", requestMap, responseMap);
        verifyOptionalSetting("FileReadNullString", requestMap, responseMap);
        verifyOptionalSetting("FileReadQuoteChar", requestMap, responseMap);
        verifyOptionalSetting("FileReadSkip", requestMap, responseMap);
        verifyOptionalSetting("LogLevel", requestMap, responseMap);
        verifyOptionalSetting("ReadOnly", requestMap, responseMap);
        verifyOptionalSetting("RowsPerFetch", requestMap, responseMap);
        verifyOptionalSetting("RowsPerInsertion", requestMap, responseMap);
        verifyOptionalSetting("SslAllowHostMismatch", requestMap, responseMap);
        verifyOptionalSetting("TimeZoneOverride", requestMap, responseMap);
        verifyOptionalSetting("TruncateStrings", requestMap, responseMap);
        verifyOptionalSetting("TrustedStorePath", requestMap, responseMap);
        verifyOptionalSetting("UseKeyLookup", requestMap, responseMap);

        // Other Talrotix specific settings
        verifyOptionalSetting("ImpersonateUser", requestMap, responseMap);
        verifyOptionalSetting("Limit", requestMap, responseMap);
        verifyOptionalSetting("NoSync", requestMap, responseMap);
        verifyOptionalSetting("PagingTableTtl", requestMap, responseMap);
        verifyOptionalSetting("Schema", requestMap, responseMap);
        verifyOptionalSetting("TTL", requestMap, responseMap);

        // Hints
        verifyOptionalSetting("CostBasedOptimization", requestMap, responseMap);
        verifyOptionalSetting("DistributedJoins", requestMap, responseMap);
        verifyOptionalSetting("IgnoreExistingPk", requestMap, responseMap);
        verifyOptionalSetting("LateMaterialization", requestMap, responseMap);
        verifyOptionalSetting("ParallelExecution", requestMap, responseMap);
        verifyOptionalSetting("PlanCache", requestMap, responseMap);
        verifyOptionalSetting("ResultsCaching", requestMap, responseMap);
        verifyOptionalSetting("RuleBasedOptimization", requestMap, responseMap);
        verifyOptionalSetting("SsqOptimization", requestMap, responseMap);
        verifyOptionalSetting("UpdateOnExistingPk", requestMap, responseMap);
        verifyOptionalSetting("UseApproxCountDistinct", requestMap, responseMap);
        verifyOptionalSetting("ValidateChange", requestMap, responseMap);

        return responseMap;
    }

    @Override
    protected void doReset() throws ErrorException {
        // A reset restores the same properties and UID/PWD setting descriptions as the
        // constructor; schema, user stack and caches are not touched.
        setDefaultProperties();
    }

    private void setDefaultProperties() throws ErrorException {
        LogUtilities.logFunctionEntrance(getConnectionLog());
        try{
            // Catalog support defines the schema support.
            PropertyUtilities.setCatalogSupport(this, true);
            PropertyUtilities.setSchemaSupport(this, true);
            PropertyUtilities.setStoredProcedureSupport(this, false);

            setProperty(101, new Variant(0, "Talrotix"));
            setProperty(169, new Variant(0, "Talrotix"));
            setProperty(170, new Variant(0, Version.versionString));
            setProperty(22, new Variant(0, "Talrotix"));
            setProperty(9, new Variant(0, "Talrotix"));
            setProperty(41, new Variant(0, "Talrotix"));
            setProperty(57, new Variant(2, (char) 4));
            setProperty(98, new Variant(2, (char) 4));

            // UID and PWD are registered as settings that are not required.
            ConnectionSettingInfo uidPropInfo = new ConnectionSettingInfo("UID", 0);
            uidPropInfo.setIsRequired(false);
            m_connectionSettingInfo.put(12L, uidPropInfo);

            ConnectionSettingInfo pwdPropInfo = new ConnectionSettingInfo("PWD", 0);
            pwdPropInfo.setIsRequired(false);
            m_connectionSettingInfo.put(9L, pwdPropInfo);

        }catch(Exception ex){
            LogUtilities.logError(ex, getConnectionLog());

            // Any failure while setting defaults is logged and turned into one ErrorException with
            // the default-properties message key.
            throw (KiDriver.s_ULMessages.createGeneralException(KiMessageKey.CONN_DEFAULT_PROP_ERR.name(), ex));
        }
    }

    public GPUdb gpudb() {
        return m_gpudb;
    }

    /**
     * Asks the client each time, so it needs connect to have created m_gpudb.
     */
    public GPUdbBase.GPUdbVersion gpudbVersion() {
        return m_gpudb.getServerVersion();
    }

    public void SetBackwardCompatibility(boolean backwardCompatibility) {
        m_backwardCompatibility = backwardCompatibility;
    }

    public String getSettingString(String key) {
        return getSettingString(key, "");
    }

    /**
     * Returns the setting's string form, or def only when the key is absent; a present empty value
     * returns ''.
     */
    public String getSettingString(String key, String def) {
        Variant v = m_requestMap.getProperty(key);
        return null != v ? v.getString() : def;
    }

    public int getSettingInt(String key) {
        return getSettingInt(key, 0);
    }

    /**
     * Absent or empty values give def; a value that does not convert to int is logged and also
     * gives def, e.g. Timeout='abc' yields -1 in connect.
     */
    public int getSettingInt(String key, int def) {
        Variant v = m_requestMap.getProperty(key);
        try{
            return null != v && !v.getString().isEmpty() ? v.getInt() : def;
        }
        catch(NumericOverflowException | IncorrectTypeException ex){
            LogUtilities.logError(ex, getConnectionLog());
        }
        return def;
    }

    public boolean getSettingBool(String key) {
        return getSettingBool(key, false);
    }

    /**
     * def applies only when the key is absent; any present value other than '1' or 'true' (case
     * ignored) is false, e.g. 'yes' gives false even when def is true.
     */
    public boolean getSettingBool(String key, boolean def) {
        Variant v = m_requestMap.getProperty(key);
        if (null == v)
            return def;
        String val = v.getString();

        return val.equalsIgnoreCase("1") || val.equalsIgnoreCase("true");
    }

    @Override
    public Variant getProperty(int propKey) throws BadPropertyKeyException, ErrorException {
        // Requests for the schema key that setSchema writes first fill in the server default when
        // no schema is set.
        if (propKey == 1008)
        {
            // Look up the user's default schema when none is set
            if (m_schema == null || m_schema.isEmpty())
            {
                try
                {
                    // setSchema stores the result, so a non-empty default is fetched only once; an
                    // empty one leaves m_schema empty and is fetched again on the next request,
                    // and a server error is only logged.
                    String schema = getDefaultSchema();
                    setSchema(schema);
                } catch (GPUdbException ex)
                {
                    LogUtilities.logError(ex, getConnectionLog());
                }
            }
        }
        return super.getProperty(propKey);
    }

    /**
     * Builds a quoted form for log lines, e.g. a map holding show_current_user=true becomes
     * {'show_current_user' : 'true'}; an empty map gives {}.
     */
    public static String MapToString(Map<String, String> map) {
        String result = "{";
        boolean first = true;

        for (String key : map.keySet()) {
            if (!first) {
                result += ", ";
            }
            result += ("'" + key + "' : '" + map.get(key) + "'");
            first = false;
        }
        result += "}";
        return result;
    }

    /**
     * Makes the current impersonation permanent for this connection by blocking later revertUser
     * calls.
     */
    public void noUserRevert() {
        m_allowUserRevert = false;
    }

    public String defaultSchema() {
        return m_schema;
    }

    /**
     * Updates the field and the connection property together; a property failure is only logged,
     * leaving the field already changed.
     */
    public void setSchema(String s) {
        m_schema = s;
        try {
            setProperty(1008, new Variant( 0, m_schema ));
        } catch (Exception ex) {
            LogUtilities.logError(ex, getConnectionLog());
        }
    }

    public boolean supportsDefaultSchema() {
        return DEFAULT_SCHEMA_VERSION.isOlderThan(gpudbVersion());
    }

    public boolean supportsReplicatedKeyLookup() {
        return REPLICATED_KEY_LOOKUP.isOlderThan(gpudbVersion());
    }

    public boolean supportsSecurityForSelf() {
        return SECURITY_CURRENT_USER_VERSION.isOlderThan(gpudbVersion());
    }
    
    public boolean supportsMultiHeadGetRecordsByColumns() {
        return MULTI_HEAD_GRBC.isOlderThan(gpudbVersion());
    }

    @Override
    public Blob createBlob() {
        return new KiBlob();
    }

    @Override
    public Clob createClob() {
        return new KiClob();
    }

    /**
     * Transactions are accepted as no-ops: begin, commit and rollback all return without
     * contacting the server.
     */
    @Override
    public void beginTransaction() {
        // transactions not supported, do nothing
    }

    @Override
    public void commit() {
    }

    @Override
    public void rollback() {
    }

    /**
     * Pushes even an empty name; an empty push removes the header and shows the login name, yet
     * still needs its own revertUser to pop.
     */
    public void setUser(String user) throws Exception {
        m_userStack.add(user);
        if (!user.isEmpty()) {
            m_gpudb.addHttpHeader(IMPERSONATION_HEADER, user);
            setProperty(139, new Variant( 0, user ));
        } else {
            m_gpudb.removeHttpHeader(IMPERSONATION_HEADER);
            setProperty(139, new Variant( 0, m_user ));
        }
    }

    public void revertUser() throws Exception {
        // After noUserRevert this reports a general exception through KiDriver before anything is
        // popped.
        if (!m_allowUserRevert)
            KiDriver.throwGeneralException(getConnectionLog(), "May not revert user after WITH NO REVERT");
        if (m_userStack.size() > 0)
            m_userStack.remove(m_userStack.size() - 1);
        // Popping restores the previous stack entry, or the ImpersonateUser setting when the stack
        // empties; e.g. with ImpersonateUser 'a', setUser('b') and setUser('c'), two reverts send
        // 'b' and then 'a', and reverting an already empty stack just reapplies 'a'.
        String original_user = getSettingString("ImpersonateUser");
        String new_user = (m_userStack.size() > 0? m_userStack.get(m_userStack.size() - 1) : original_user);
        if (!new_user.isEmpty()) {
            m_gpudb.addHttpHeader(IMPERSONATION_HEADER, new_user);
            setProperty(139, new Variant( 0, new_user ));
        } else {
            m_gpudb.removeHttpHeader(IMPERSONATION_HEADER);
            setProperty(139, new Variant( 0, m_user ));
        }
    }

    /**
     * Synchronized like GetBulkInserter and Flush, so no inserter is closed while one of those
     * methods is using it.
     */
    public synchronized void ClearCache() {
        for (BulkInserter<GenericRecord> inserter : m_inserters.values()) {
            try {
                if (inserter != null) {
                    LogUtilities.logInfo("#### close for " + inserter.getTableName(), getConnectionLog());
                    // A close failure is ignored so the remaining inserters are still closed and
                    // the maps are still cleared.
                    inserter.close();
                }
            } catch (BulkInserter.InsertException ex) {
            }
        }
        m_inserters.clear();
        m_inserter = null;
        m_retrievers.clear();
        m_table_types.clear();
        m_resolved_table_names.clear();
        m_indices_cache.clear();
        m_replicated_cache.clear();
    }

    public synchronized BulkInserter<GenericRecord> GetBulkInserter(String table_name, Type type, KiIngester.InsertOptions insert_options) throws GPUdbException {
        // Two calls share an inserter only when table name, update/ignore flags, batch size, error
        // mode, multihead flag and truncation all match; other_options are not part of the key.
        String key = table_name + "," + insert_options.update_existing + "," + insert_options.ignore_existing + "," + insert_options.batch_size + "," + insert_options.error_mode + "," + insert_options.disable_multihead + "," + insert_options.truncate_strings;
        if (m_inserters.containsKey(key)) {
            BulkInserter<GenericRecord> new_inserter = m_inserters.get(key);
            if (new_inserter != null) {
                // Reusing a cached inserter flushes the previously active one first, so its
                // buffered rows are not left behind when Flush later handles only the new one.
                if (m_inserter != null && new_inserter != m_inserter) {
                    // Different inserter. Flush existing one before using this
                    m_inserter.flush();
                }
                m_inserter = new_inserter;

                // The current totals become the baseline, e.g. 500 inserted plus 20 updated gives
                // 520, so the next Flush counts only newer rows.
                m_previous_inserted_count = m_inserter.getCountInserted() + m_inserter.getCountUpdated();
                return m_inserter;
            }
        }
        String TRUE = "true";
        Map<String, String> options = new HashMap<>(insert_options.other_options);
        // ABORT asks the server for per-row errors, while any other error mode allows partial
        // batches; other_options are copied first, so these flags override the same keys there.
        options.put((insert_options.error_mode != KiIngester.ERROR_MODE.ABORT? "allow_partial_batch" : "return_individual_errors"), TRUE);
        if (insert_options.update_existing)
            options.put("update_on_existing_pk", TRUE);
        if (insert_options.ignore_existing)
            options.put("ignore_existing_pk", TRUE);
        if (insert_options.truncate_strings)
            options.put("truncate_strings", TRUE);

        // As on reuse, the rows still buffered in the replaced inserter are sent first.
        if (m_inserter != null)
            m_inserter.flush();
        // A WorkerList is passed unless multihead insertion is disabled, in which case null is
        // passed instead.
        m_inserter = new BulkInserter<>(m_gpudb, table_name, type, insert_options.batch_size, options, (insert_options.disable_multihead? null : new WorkerList(m_gpudb)));
        m_inserters.put(key, m_inserter);
        // A fresh inserter starts with a zero baseline.
        m_previous_inserted_count = 0;
        return m_inserter;
    }

    /**
     * Flushes only the active inserter and returns rows inserted or updated since the last
     * baseline, e.g. totals moving from 520 to 620 return 100; with no active inserter it returns
     * 0.
     */
    public synchronized long Flush(List<String> return_warnings) throws BulkInserter.InsertException {
        long record_count = 0;
        LogUtilities.logInfo("Client processing flushing", getConnectionLog());
        if (m_inserter != null) {
            // The option chosen for ABORT mode in GetBulkInserter decides whether errors are
            // thrown or reported as warnings.
            boolean individual_errors = m_inserter.getOptions().containsKey("return_individual_errors");
            LogUtilities.logInfo("#### flush for " + m_inserter.getTableName(), getConnectionLog());
            m_inserter.flush();
            long new_count = m_inserter.getCountInserted() + m_inserter.getCountUpdated();
            record_count += new_count - m_previous_inserted_count;
            m_previous_inserted_count = new_count;
            List<BulkInserter.InsertException> errors = m_inserter.getErrors();
            List<BulkInserter.InsertException> warnings = m_inserter.getWarnings();
            // In ABORT mode the first error is thrown after the inserter is removed from every
            // cache key that maps to it and closed, so the next GetBulkInserter call builds a
            // fresh one.
            if (individual_errors && errors.size() >= 1) {
                // Need to reset it in case the inserter object is reused
                ArrayList<String> keys = new ArrayList<>();
                for (Map.Entry<String, BulkInserter<GenericRecord>> entry : m_inserters.entrySet()) {
                    if (entry.getValue() == m_inserter)
                    {
                        keys.add(entry.getKey());
                    }
                }
                for (String key : keys)
                    m_inserters.remove(key, m_inserter);
                m_inserter.close();
                m_inserter = null;
                throw errors.get(0);
            }
            // In other modes errors and warnings both become warning messages for the caller, and
            // the counted rows are still returned.
            for (BulkInserter.InsertException warn : errors) {
                return_warnings.add(KiDriver.extractMessage(warn, false));
            }
            for (BulkInserter.InsertException warn : warnings) {
                return_warnings.add(KiDriver.extractMessage(warn, false));
            }
        }

        return record_count;
    }

    /**
     * Retrievers are cached by table name only; the type argument is used only when the first
     * retriever for that table is built.
     */
    public RecordRetriever<GenericRecord> GetRecordRetriever(String table_name, Type type) throws GPUdbException {
        RecordRetriever<GenericRecord> retriever = null;
        if (m_retrievers.containsKey(table_name)) {
            retriever = m_retrievers.get(table_name);
        } else {
            retriever = new RecordRetriever<GenericRecord>(m_gpudb, table_name, type, new WorkerList(m_gpudb));
            m_retrievers.put(table_name, retriever);
        }
        return retriever;
    }

    /**
     * Keyed by resolved name, so callers first map an unqualified name through
     * getResolvedTableName.
     */
    public Type getTypeForTable(String tableName) {
        return m_table_types.get(tableName);
    }

    public String getResolvedTableName(String tableName) {
        return m_resolved_table_names.get(tableName);
    }

    /**
     * True only after updateTableCache has recorded this unqualified name, and false again after
     * ClearCache.
     */
    public boolean containsTable(String tableName) {
        return m_resolved_table_names.containsKey(tableName);
    }

    public String getTableAttributeIndices(String tableName) {
        return m_indices_cache.get(tableName);
    }

    public boolean isTableReplicated(String tableName) {
        return m_replicated_cache.get(tableName);
    }

    /**
     * Records one table's metadata in all four maps at once, so the lookups above stay consistent
     * until ClearCache empties them.
     */
    public void updateTableCache(String unqualifiedTableName, String resolvedTableName, String attributeIndices, boolean isTableReplicated, Type tableType) {
        m_resolved_table_names.put(unqualifiedTableName, resolvedTableName);
        m_table_types.put(resolvedTableName, tableType);
        m_indices_cache.put(resolvedTableName, attributeIndices);
        m_replicated_cache.put(resolvedTableName, isTableReplicated);
    }
}
