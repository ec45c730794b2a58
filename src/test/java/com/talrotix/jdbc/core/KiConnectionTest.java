/*
 * Runs KiConnection against the com.gpudb classes under stubs, which answer from a server object
 * in this process picked by host and port. The assertions therefore depend on the versions,
 * schemas and stored rows that each local port yields. The helpers turn alternating name/value
 * strings into settings and connect with them, so every test works on fresh connections. The tests
 * check connection properties after connect and reset, impersonation and its revert order,
 * bulk-insert counting, caches, LOBs, setting parsing, OAuth users, logging and the trust store.
 */
package com.talrotix.jdbc.core;

import com.gpudb.BulkInserter;
import com.gpudb.GenericRecord;
import com.gpudb.Type;
import com.simba.dsi.core.utilities.ConnSettingRequestMap;
import com.simba.dsi.core.utilities.ConnSettingResponseMap;
import com.simba.dsi.core.utilities.Variant;
import com.simba.dsi.exceptions.BadPropertyKeyException;
import com.simba.support.exceptions.ErrorException;
import com.talrotix.jdbc.dataengine.KiIngester;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Clob;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import static org.junit.jupiter.api.Assertions.*;

// Each test reaches KiConnection as the JDBC host does: driver, environment, connection, connect.
class KiConnectionTest {
    /**
     * Most tests use port 9191; the tests expect other ports to report other versions or schemas,
     * or to have no server.
     */
    private static final String URL = "http://localhost:9191";

    /**
     * Expects an even count of strings, alternating name and value, and wraps each value the same
     * way Connect does.
     */
    private static ConnSettingRequestMap settings(String... pairs) {
        ConnSettingRequestMap map = new ConnSettingRequestMap();
        for (int i = 0; i < pairs.length; i += 2)
            map.put(pairs[i], new Variant(0, pairs[i + 1]));
        return map;
    }

    /**
     * The cast is needed because createConnection is declared to return DSIConnection. Tests that
     * must set options before connecting call this on its own.
     */
    private static KiConnection create() throws ErrorException {
        return (KiConnection) new KiDriver().createEnvironment().createConnection();
    }

    private static KiConnection connect(String... pairs) throws ErrorException {
        KiConnection connection = create();
        connection.connect(settings(pairs));
        return connection;
    }

    /**
     * Keys 139, 42 and 1008 are the ones Connect prints as user, server version and schema.
     */
    private static String property(KiConnection connection, int key) throws ErrorException {
        return connection.getProperty(key).getString();
    }

    @Test
    void connectsFromSettings() throws Exception {
        // At connect, property 139 is the UID even though ImpersonateUser sets the impersonation
        // header. Compare actsAsAnotherUser, where reverting to bob makes 139 read bob.
        KiConnection c = connect("URL", URL, "UID", "alice", "PWD", "secret", "ImpersonateUser", "bob", "Schema", "mine");
        assertEquals("alice", property(c, 139));
        assertEquals("7.2.3.1", property(c, 42));
        assertEquals("mine", property(c, 1008));
        assertEquals("bob", c.gpudb().getHttpHeaders().get("TALROTIX_IMPERSONATE"));
        // The session header is set at connect; only its presence is checked.
        assertNotNull(c.gpudb().getHttpHeaders().get("ksessionid"));

        // There is no server at port 9999, and the message names showSystemProperties as the
        // failing call.
        ErrorException ex = assertThrows(ErrorException.class, () -> connect("URL", "http://localhost:9999"));
        assertEquals("Talrotix server error in showSystemProperties: No server at localhost:9999", ex.getMessage());
    }

    @Test
    void reportsMissingSettingsAsOptional() throws Exception {
        // Lists settings the host could still supply: URL, already given, is left out, and UID
        // comes back as not required.
        ConnSettingResponseMap response = connect("URL", URL).updateConnectionSettings(settings("URL", URL));
        assertFalse(response.containsKey("URL"));
        assertFalse(response.get("UID").isRequired());
    }

    @Test
    void resetRestoresDefaultProperties() throws Exception {
        KiConnection c = connect("URL", URL, "UID", "alice");
        assertEquals("Talrotix", property(c, 101));
        assertEquals(Version.versionString, property(c, 170));
        // reset drops what connect set, so 139 becomes an unknown key, while 101 and 170 return to
        // their defaults.
        c.reset();
        assertThrows(BadPropertyKeyException.class, () -> c.getProperty(139));
        assertEquals("Talrotix", property(c, 101));
        assertEquals(Version.versionString, property(c, 170));
    }

    @Test
    void looksUpDefaultSchema() throws Exception {
        // The schema is the server's default for the effective user, so impersonating bob gives
        // bob's default. On port 9193 no default is found, and the property is the empty string
        // rather than an error.
        assertEquals("alice_schema", property(connect("URL", URL, "UID", "alice"), 1008));
        assertEquals("sales", property(connect("URL", URL, "UID", "alice", "ImpersonateUser", "bob"), 1008));
        assertEquals("dave_schema", property(connect("URL", "http://localhost:9192", "UID", "dave"), 1008));
        assertEquals("analytics", property(connect("URL", "http://localhost:9192", "UID", "analysts"), 1008));
        assertEquals("", property(connect("URL", "http://localhost:9193", "UID", "alice"), 1008));
    }

    @Test
    void actsAsAnotherUser() throws Exception {
        KiConnection c = connect("URL", URL, "UID", "alice", "ImpersonateUser", "bob");
        // This is the client's live map, so it shows later changes without being read again.
        Map<String, String> headers = c.gpudb().getHttpHeaders();
        c.setUser("carol");
        assertEquals("carol", headers.get("TALROTIX_IMPERSONATE"));
        assertEquals("carol", property(c, 139));
        // An empty user ends impersonation: the header is removed and 139 falls back to the UID.
        c.setUser("");
        assertNull(headers.get("TALROTIX_IMPERSONATE"));
        assertEquals("alice", property(c, 139));
        // Reverting goes back through earlier users in reverse: first carol, set before the empty
        // user, then bob from the settings.
        c.revertUser();
        assertEquals("carol", headers.get("TALROTIX_IMPERSONATE"));
        c.revertUser();
        assertEquals("bob", headers.get("TALROTIX_IMPERSONATE"));
        assertEquals("bob", property(c, 139));
        // Once noUserRevert is called, revertUser fails with the driver's general-error text
        // followed by the reason.
        c.noUserRevert();
        ErrorException ex = assertThrows(ErrorException.class, c::revertUser);
        assertEquals("General error: May not revert user after WITH NO REVERT", ex.getMessage());
    }

    @Test
    void createsStatementOfThisConnection() throws Exception {
        KiConnection c = connect("URL", URL, "UID", "alice");
        assertSame(c, ((KiStatement) c.createStatement()).getConnection());
    }

    private static GenericRecord row(Type type, int id) {
        GenericRecord record = new GenericRecord(type);
        record.put("id", id);
        return record;
    }

    /**
     * Only batch_size and error_mode are set. The server never receives a batch of 100 in these
     * tests, so rows stay buffered until Flush.
     */
    private static KiIngester.InsertOptions insertOptions(KiIngester.ERROR_MODE mode) {
        KiIngester.InsertOptions options = new KiIngester.InsertOptions();
        options.batch_size = 100;
        options.error_mode = mode;
        return options;
    }

    @Test
    void bulkInsertsAndFlushes() throws Exception {
        KiConnection c = connect("URL", URL, "UID", "alice");
        Type type = new Type(List.of("id", "name"), List.of("id"));
        KiIngester.InsertOptions abort = insertOptions(KiIngester.ERROR_MODE.ABORT);
        KiIngester.InsertOptions warn = insertOptions(KiIngester.ERROR_MODE.WARN);
        List<String> warnings = new ArrayList<>();

        BulkInserter<GenericRecord> inserter = c.GetBulkInserter("bulk", type, abort);
        inserter.insert(row(type, 1));
        inserter.insert(row(type, 2));
        // Flush sends buffered rows and returns how many went in since the last Flush: 2 here,
        // then 0 with nothing new.
        assertEquals(2, c.Flush(warnings));
        assertEquals(0, c.Flush(warnings));

        // Another inserter in between; going back counts from the first one's own baseline.
        c.GetBulkInserter("bulk", type, warn).insert(row(type, 3));
        // The WARN options differ from the ABORT ones, so this is a separate inserter, and its one
        // row is counted.
        assertEquals(1, c.Flush(warnings));
        // The same table, type and options return the very same inserter object.
        assertSame(inserter, c.GetBulkInserter("bulk", type, abort));
        inserter.insert(row(type, 4));
        // Only row 4 counts, because the first inserter kept its own baseline while the other one
        // ran.
        assertEquals(1, c.Flush(warnings));

        inserter.insert(row(type, 1));
        // Id 1 is already in table bulk, and ABORT makes Flush throw InsertException.
        assertThrows(BulkInserter.InsertException.class, () -> c.Flush(warnings));
        // An inserter whose flush failed is not handed out again; a new one is made.
        assertNotSame(inserter, c.GetBulkInserter("bulk", type, abort));

        BulkInserter<GenericRecord> warning = c.GetBulkInserter("bulk", type, warn);
        warning.insert(row(type, 2));
        warning.insert(row(type, 5));
        // Under WARN the duplicate id 2 becomes a warning string, and only id 5 counts.
        assertEquals(1, c.Flush(warnings));
        assertEquals(List.of("Duplicate primary key [2] in table bulk"), warnings);

        // Rows buffered in an inserter that a new one replaces reach the server first.
        c.GetBulkInserter("other", type, abort).insert(row(type, 7));
        c.GetBulkInserter("other", type, warn).insert(row(type, 7));
        // Flush returns 0 because the row sent when the inserter was replaced is not counted. The
        // new inserter's duplicate 7 becomes the second warning.
        assertEquals(0, c.Flush(warnings));
        assertEquals("Duplicate primary key [7] in table other", warnings.get(1));
    }

    @Test
    void reusesRecordRetriever() throws Exception {
        KiConnection c = connect("URL", URL, "UID", "alice");
        Type type = new Type(List.of("id"), List.of("id"));
        // The same table and type return the same retriever object.
        assertSame(c.GetRecordRetriever("t", type), c.GetRecordRetriever("t", type));
    }

    @Test
    void cachesTablesUntilClose() throws Exception {
        KiConnection c = connect("URL", URL, "UID", "alice");
        Type type = new Type(List.of("id"), List.of("id"));
        // The name as used maps to its resolved name. Type, attribute indices and the replicated
        // flag are then looked up by the resolved name.
        c.updateTableCache("t", "s.t", "id", true, type);
        assertTrue(c.containsTable("t"));
        String resolved = c.getResolvedTableName("t");
        assertEquals("s.t", resolved);
        assertSame(type, c.getTypeForTable(resolved));
        assertEquals("id", c.getTableAttributeIndices(resolved));
        assertTrue(c.isTableReplicated(resolved));
        // close empties the cache, so the name and the type are both gone.
        c.close();
        assertFalse(c.containsTable("t"));
        assertNull(c.getTypeForTable(resolved));
    }

    @Test
    void writesAndReadsBlobAndClob() throws Exception {
        KiConnection c = connect("URL", URL);
        Blob blob = c.createBlob();
        blob.setBytes(1, new byte[] {1, 2, 3, 4});
        blob.setBytes(3, new byte[] {9, 8, 7});
        assertArrayEquals(new byte[] {1, 2, 9, 8, 7}, blob.getBytes(1, 10));
        assertEquals(4, blob.position(new byte[] {8, 7}, 2));
        blob.truncate(2);
        assertArrayEquals(new byte[] {1, 2}, blob.getBinaryStream().readAllBytes());

        Clob clob = c.createClob();
        clob.setString(1, "hello world");
        // A Writer at position 7 overwrites "world" with "there" rather than inserting.
        clob.setCharacterStream(7).write("there");
        assertEquals("hello there", clob.getSubString(1, 20));
        assertEquals(7, clob.position("the", 1));
        // A search from position 2 skips the match at 1.
        assertEquals(-1, clob.position("hello", 2));
        clob.truncate(5);
        assertEquals("hello", clob.getSubString(1, 5));
        clob.free();
        assertThrows(java.sql.SQLException.class, clob::length);
    }

    @Test
    void readsSettings() throws Exception {
        KiConnection c = connect("URL", URL, "Empty", "", "Word", "x", "Big", "99999999999", "Num", "42",
            "Upper", "TRUE", "One", "1", "Yes", "yes");
        // getSettingInt returns the default for an empty value, a non-number, and 99999999999,
        // which exceeds 2147483647.
        assertEquals(7, c.getSettingInt("Empty", 7));
        assertEquals(7, c.getSettingInt("Word", 7));
        assertEquals(7, c.getSettingInt("Big", 7));
        assertEquals(42, c.getSettingInt("Num", 7));
        // TRUE in any case and 1 read as true, but "yes" reads as false even when the default is
        // true; only an absent setting gives the default.
        assertTrue(c.getSettingBool("Upper"));
        assertTrue(c.getSettingBool("One"));
        assertFalse(c.getSettingBool("Yes", true));
        assertTrue(c.getSettingBool("Absent", true));
    }

    @Test
    void findsUrlInBaseEntry() throws Exception {
        assertEquals("7.1.5.0", property(connect("__KI_BASE_ENTRY", "localhost:9192"), 42));
        KiConnection c = create();
        // With backward compatibility set before connect, a full http URL in the base entry also
        // works, and the version shows port 9292 was reached.
        c.SetBackwardCompatibility(true);
        c.connect(settings("__KI_BASE_ENTRY", "http://localhost:9292"));
        assertEquals("7.2.3.1", property(c, 42));
    }

    private static String jwt(String payload) {
        // Builds three dot-separated parts whose middle is the payload, Base64url-encoded without
        // padding; the first and last parts are placeholder letters.
        return "h." + Base64.getUrlEncoder().withoutPadding().encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + ".s";
    }

    @Test
    void takesUserFromOAuthToken() throws Exception {
        String token = jwt("{\"sub\":\"carol\",\"name\":\"Carol C\"}");
        // With UID ki_oauth_token and the token as PWD, or with OAuthToken alone, the user comes
        // from the token: the sub claim by default, or the claim named by TokenNameClaim.
        assertEquals("carol", property(connect("URL", URL, "UID", "ki_oauth_token", "PWD", token), 139));
        assertEquals("Carol C", property(connect("URL", URL, "OAuthToken", token, "TokenNameClaim", "name"), 139));
        // A payload that is not JSON leaves the UID as the user.
        assertEquals("ki_oauth_token", property(connect("URL", URL, "UID", "ki_oauth_token", "PWD", jwt("not json")), 139));
    }

    @Test
    void passesLogLevelToClient() throws Exception {
        // LogLevel 0 to 6 map to these levels, with 1 and 2 both giving SEVERE; a level name such
        // as Warning also works.
        Level[] levels = {Level.OFF, Level.SEVERE, Level.SEVERE, Level.WARNING, Level.INFO, Level.FINE, Level.FINEST};
        for (int i = 0; i < levels.length; i++) {
            connect("URL", URL, "LogLevel", String.valueOf(i));
            assertEquals(levels[i], Logger.getLogger("com.gpudb").getLevel());
        }
        connect("URL", URL, "LogLevel", "Warning");
        assertEquals(Level.WARNING, Logger.getLogger("com.gpudb").getLevel());
    }

    @Test
    void trustStoreFallsBackToTrustedStorePath() throws Exception {
        // trustStore is a JVM-wide system property, so the old value is saved and put back to
        // leave other tests unaffected.
        String before = System.getProperty("javax.net.ssl.trustStore");
        try {
            connect("URL", URL, "TrustedStorePath", "/tmp/store.jks");
            assertEquals("/tmp/store.jks", System.getProperty("javax.net.ssl.trustStore"));
        } finally {
            if (null == before)
                System.clearProperty("javax.net.ssl.trustStore");
            else
                System.setProperty("javax.net.ssl.trustStore", before);
        }
    }

    @Test
    void formatsMapsForTheLog() {
        Map<String, String> map = new LinkedHashMap<>();
        // An empty map gives {}. Entries are quoted and joined by commas in iteration order, which
        // LinkedHashMap keeps as inserted.
        assertEquals("{}", KiConnection.MapToString(map));
        map.put("a", "1");
        map.put("b", "2");
        assertEquals("{'a' : '1', 'b' : '2'}", KiConnection.MapToString(map));
    }
}
