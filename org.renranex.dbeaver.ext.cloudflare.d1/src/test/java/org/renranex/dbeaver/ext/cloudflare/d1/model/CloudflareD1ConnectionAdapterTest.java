/*
 * Tests the D1 adapter and client two ways: against a local HTTP server that serves three SQLite
 * files as databases, and against ScriptedClient, which answers each request from a queue of JSON
 * bodies without the network. The server tests cover discovery, listing of the initial database
 * plus its scope, and mapping of failed calls to messages; the scripted tests cover paging end
 * conditions and parsing of single-database replies. The remaining tests call errorMessage with
 * SQLStates directly and check how the client constructor parses the API URL, connectTimeout and
 * account id.
 */
package org.renranex.dbeaver.ext.cloudflare.d1.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renritor.stubs.d1.CloudflareD1Service;
import com.sun.net.httpserver.HttpServer;

import java.net.URI;
import java.net.http.HttpClient;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.renranex.dbeaver.DBException;
import org.renranex.dbeaver.ext.cloudflare.d1.internal.CloudflareD1ModelMessages;
import org.renranex.dbeaver.model.connection.DBPConnectionConfiguration;
import org.renranex.dbeaver.model.runtime.ProgressMonitor;

class CloudflareD1ConnectionAdapterTest {

    @TempDir
    static Path folder;
    static HttpServer server;

    @BeforeAll
    static void startService() throws Exception {
        server = startService(folder);
    }

    @AfterAll
    static void stopService() {
        server.stop(0);
    }

    /** Three databases, served two per page by the D1 API stand-in. */
    static HttpServer startService(Path folder) throws Exception {
        // Each entry is "database:statement"; statements for the same prefix run against the same
        // file, which the JDBC connection creates on first use.
        for (String sql : List.of(
            "blog:CREATE TABLE post(id INTEGER PRIMARY KEY)",
            "shop:CREATE TABLE customer(id INTEGER PRIMARY KEY)",
            "shop:CREATE TABLE orders(id INTEGER PRIMARY KEY, customer_id INTEGER REFERENCES customer(id))",
            "shop:CREATE TABLE kv(k TEXT PRIMARY KEY, v TEXT) WITHOUT ROWID",
            "shop:CREATE VIEW big AS SELECT * FROM orders",
            "logs:CREATE TABLE entry(id INTEGER PRIMARY KEY)")) {
            // The limit of 2 splits only at the first colon, so a colon inside the SQL would stay
            // in the statement.
            String[] parts = sql.split(":", 2);
            try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + folder.resolve(parts[0] + ".sqlite"))) {
                connection.createStatement().execute(parts[1]);
            }
        }
        // Three databases make discovery cross a page boundary.
        return CloudflareD1Service.start(0, folder, "account", "token", 2);
    }

    static DBPConnectionConfiguration configuration(HttpServer server) {
        DBPConnectionConfiguration configuration = new DBPConnectionConfiguration();
        configuration.setUserName("account");
        configuration.setUserPassword("token");
        // The trailing slash is kept on purpose: the endpoint test shows it does not produce a
        // double slash.
        configuration.setProperty("apiUrl", "http://localhost:" + server.getAddress().getPort() + "/");
        return configuration;
    }

    @Test
    void discoversAndListsDatabasesAndMapsErrors() throws Exception {
        ProgressMonitor monitor = new ProgressMonitor();
        DBPConnectionConfiguration configuration = configuration(server);
        // All three databases are found across both pages and come back as blog, logs, shop.
        assertEquals(List.of("blog", "logs", "shop"), CloudflareD1ConnectionAdapter.discoverDatabases(monitor, configuration)
            .stream().map(CloudflareD1ConnectionAdapter.DatabaseChoice::name).toList());

        CloudflareD1Client client = CloudflareD1Client.from(configuration);
        configuration.setDatabaseName(CloudflareD1Service.databaseId("shop"));
        configuration.setProperty("databaseIds", CloudflareD1Service.databaseId("blog"));
        // listDatabases puts the initial database first and then the scope entries, giving shop
        // before blog.
        assertEquals(List.of("shop", "blog"), CloudflareD1ConnectionAdapter.listDatabases(client, configuration)
            .stream().map(CloudflareD1Database::name).toList());

        configuration.setProperty("databaseIds", "missing");
        // An unknown id in the scope fails inside run, which turns the failure into a DBException
        // carrying the not-found message.
        assertEquals(CloudflareD1ModelMessages.error_not_found, assertThrows(DBException.class,
            () -> CloudflareD1ConnectionAdapter.run(monitor, () -> CloudflareD1ConnectionAdapter.listDatabases(client, configuration))).getMessage());
        configuration.setUserPassword("wrong");
        assertEquals(CloudflareD1ModelMessages.error_authentication, assertThrows(DBException.class,
            () -> CloudflareD1ConnectionAdapter.discoverDatabases(monitor, configuration)).getMessage());
        configuration.setUserPassword("token");
        configuration.setUserName("other");
        // The right token with a different account name maps to the permission message rather than
        // the authentication one.
        assertEquals(CloudflareD1ModelMessages.error_permission, assertThrows(DBException.class,
            () -> CloudflareD1ConnectionAdapter.discoverDatabases(monitor, configuration)).getMessage());
    }

    /** A client that answers from a list of response bodies and counts the requests. */
    private static final class ScriptedClient extends CloudflareD1Client {
        /**
         * Bodies are consumed in order; a request after the queue is empty throws
         * NoSuchElementException from removeFirst.
         */
        final Deque<String> responses = new ArrayDeque<>();
        int requests;

        ScriptedClient(String... responses) {
            super("account", "token", URI.create("http://localhost"), Duration.ofSeconds(1), HttpClient.newHttpClient());
            this.responses.addAll(List.of(responses));
        }

        @Override
        protected JsonObject request(String method, String endpoint, JsonObject requestBody) {
            requests++;
            return JsonParser.parseString(responses.removeFirst()).getAsJsonObject();
        }
    }

    /**
     * Builds a list reply; for example page("{\"total_pages\":1}", "a") gives
     * {"result":[{"uuid":"a","name":"a"}],"result_info":{"total_pages":1}}, and a null info leaves
     * out result_info.
     */
    private static String page(String info, String... names) {
        StringBuilder result = new StringBuilder();
        for (String name : names) {
            result.append(result.isEmpty() ? "" : ",").append("{\"uuid\":\"").append(name).append("\",\"name\":\"").append(name).append("\"}");
        }
        return "{\"result\":[" + result + "]" + (info == null ? "" : ",\"result_info\":" + info) + "}";
    }

    @Test
    void pagingStopsOnTheFirstEndSignal() throws SQLException {
        // total_pages of 1 ends paging after the first reply, so "b" is never read.
        ScriptedClient byPages = new ScriptedClient(page("{\"total_pages\":1}", "a"), page(null, "b"));
        assertEquals(1, byPages.listDatabases().size());
        // Paging stops once total_count items are collected, so the third reply is unused.
        ScriptedClient byCount = new ScriptedClient(page("{\"total_count\":2}", "a"), page("{\"total_count\":2}", "b"), page(null, "c"));
        assertEquals(2, byCount.listDatabases().size());
        // A non-numeric total_count is not an end signal, so paging goes on until the empty third
        // page: two results from three requests.
        ScriptedClient byEmptyPage = new ScriptedClient(page("{\"total_count\":\"many\"}", "a"), page(null, "b"), page(null));
        assertEquals(2, byEmptyPage.listDatabases().size());
        assertEquals(3, byEmptyPage.requests);
        // A result that is an object instead of an array, or an entry with no name, is rejected
        // with SQLException.
        assertThrows(SQLException.class, () -> new ScriptedClient("{\"result\":{}}").listDatabases());
        assertThrows(SQLException.class, () -> new ScriptedClient("{\"result\":[{\"uuid\":\"a\"}]}").listDatabases());
    }

    @Test
    void readsTheReplicationMode() throws SQLException {
        // The mode "auto" maps to AUTO; a missing read_replication gives null, while an unknown
        // mode or a non-numeric file_size throws.
        assertEquals(CloudflareD1ConnectionAdapter.ReplicationMode.AUTO, new ScriptedClient(
            "{\"result\":{\"uuid\":\"a\",\"name\":\"a\",\"read_replication\":{\"mode\":\"auto\"}}}").getDatabase("a").readReplicationMode());
        assertNull(new ScriptedClient("{\"result\":{\"uuid\":\"a\",\"name\":\"a\"}}").getDatabase("a").readReplicationMode());
        assertThrows(SQLException.class, () -> new ScriptedClient(
            "{\"result\":{\"uuid\":\"a\",\"name\":\"a\",\"read_replication\":{\"mode\":\"sometimes\"}}}").getDatabase("a"));
        assertThrows(SQLException.class, () -> new ScriptedClient(
            "{\"result\":{\"uuid\":\"a\",\"name\":\"a\",\"file_size\":\"big\"}}").getDatabase("a"));
    }

    @Test
    void mapsErrorStatesToMessages() {
        assertEquals(CloudflareD1ModelMessages.error_cancelled, message("x", "HY008"));
        assertEquals(CloudflareD1ModelMessages.error_timeout, message("x", "HYT00"));
        // SQLState 28000 is split by the HTTP status in the message text: 401 maps to
        // authentication, 403 to permission.
        assertEquals(CloudflareD1ModelMessages.error_authentication, message("failed (HTTP 401)", "28000"));
        assertEquals(CloudflareD1ModelMessages.error_permission, message("failed (HTTP 403)", "28000"));
        assertEquals(CloudflareD1ModelMessages.error_not_found, message("x", "3D000"));
        // HTTP 429 in the message wins over the 08006 state, and a null message with a null state
        // falls back to the generic request message.
        assertEquals(CloudflareD1ModelMessages.error_rate_limit, message("failed (HTTP 429)", "08006"));
        assertEquals(CloudflareD1ModelMessages.error_request, message(null, null));
    }

    private static String message(String message, String state) {
        // The SQLException carries the given text as its message and the state as its SQLState.
        return CloudflareD1ConnectionAdapter.errorMessage(new SQLException(message, state));
    }

    @Test
    void parsesTimeoutsAndTheApiUrl() throws SQLException {
        DBPConnectionConfiguration configuration = configuration(server);
        // The endpoint is the API base followed by accounts/{account}/d1/database, with the base's
        // trailing slash not doubled.
        assertEquals("http://localhost:" + server.getAddress().getPort() + "/accounts/account/d1/database",
            new CloudflareD1Client(configuration).databasesEndpoint());
        // A blank apiUrl falls back to the public API base.
        configuration.setProperty("apiUrl", " ");
        assertEquals("https://api.cloudflare.com/client/v4/accounts/account/d1/database",
            new CloudflareD1Client(configuration).databasesEndpoint());
        // A non-HTTP scheme, a query, user info or an unparsable string each fail with the same
        // message.
        for (String url : List.of("ftp://host", "http://host/v4?x=1", "http://user@host", "not a url")) {
            configuration.setProperty("apiUrl", url);
            assertEquals("Invalid Cloudflare D1 API URL", assertThrows(SQLException.class, () -> new CloudflareD1Client(configuration)).getMessage());
        }
        // An empty apiUrl passes the URL check, so each loop pass reaches the timeout check.
        configuration.setProperty("apiUrl", "");
        // Zero, negative, fractional and out-of-int values are rejected; 3000000000 is above the
        // int maximum of 2147483647.
        for (String timeout : List.of("0", "-1", "1.5", "3000000000")) {
            configuration.setProperty("connectTimeout", timeout);
            assertEquals("Invalid Cloudflare D1 connectTimeout", assertThrows(SQLException.class, () -> new CloudflareD1Client(configuration)).getMessage());
        }
        configuration.setProperty("connectTimeout", "5");
        // A slash in the account id is rejected when the client is built.
        configuration.setUserName("bad/account");
        assertEquals("Invalid Cloudflare D1 account ID", assertThrows(SQLException.class, () -> new CloudflareD1Client(configuration)).getMessage());
        // An id with ".." and a slash is rejected before any request is made, so the empty script
        // is never touched.
        assertThrows(SQLException.class, () -> new ScriptedClient().databaseEndpoint("../other"));
    }
}
