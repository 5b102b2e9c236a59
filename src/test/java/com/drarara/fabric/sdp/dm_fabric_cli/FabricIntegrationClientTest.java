/*
 * Rules and error paths of the DM and Fabric calls, through FabricIntegrationCommands and
 * FabricIntegrationClient, against scripted replies on the Fabric port of the surefire settings;
 * the DM answers on the same server under /dm.
 */
package com.drarara.fabric.sdp.dm_fabric_cli;

import static org.assertj.core.api.Assertions.assertThat;

import com.drarara.fabric.sdp.dm_fabric_cli.cmd.FabricIntegrationCommands;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.jline.terminal.impl.DumbTerminal;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Starts one MockWebServer per test on port 18082. The server answers each request from a map of
 * replies keyed by method and encoded path, and records the last body per key. It serves the token
 * path itself and answers 404 to any key with no reply. FabricIntegrationCommands is built
 * directly on a dumb terminal whose output is discarded, so each test checks only the string a
 * command returns and the recorded request bodies. Tests register replies, call a command, then
 * may re-register a key to change a reply before the next call.
 */
class FabricIntegrationClientTest {

    /**
     * Must match the port passed to server.start, because DM and Fabric calls go to the same
     * server.
     */
    static final String DM_URL = "http://localhost:18082/dm";
    /**
     * Holds the method and a space, so appending a path gives a full routing key.
     */
    static final String DM = "GET /dm/api/rest/";
    /**
     * The leading space makes "GET" + WORKSPACE_ITEMS a valid key such as "GET
     * /v1/workspaces/ws/…", and ws is the workspace that deploy passes.
     */
    static final String WORKSPACE_ITEMS = " /v1/workspaces/ws/";

    final MockWebServer server = new MockWebServer();
    /**
     * The dispatcher reads this map on the server's threads while the test thread writes to it, so
     * it is concurrent. Putting a key again replaces its reply.
     */
    final Map<String, Supplier<MockResponse>> routes = new ConcurrentHashMap<>();
    /**
     * Only the last body per key is kept; a GET records an empty string.
     */
    final Map<String, String> received = new ConcurrentHashMap<>();
    FabricIntegrationCommands commands;

    @BeforeEach
    void start() throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // encodedPath leaves out the query string, so query parameters never change which
                // reply is chosen.
                String key = request.getMethod() + " " + request.getRequestUrl().encodedPath();
                received.put(key, request.getBody().readUtf8());
                if (key.equals("GET /msi/token")) {
                    // expires_on is in epoch seconds, set one hour ahead, so a fetched token stays
                    // valid for the whole test.
                    return json(200, "{\"access_token\":\"t\",\"expires_on\":\"" + (System.currentTimeMillis() / 1000 + 3600)
                            + "\",\"resource\":\"r\",\"token_type\":\"Bearer\"}");
                }
                // Each reply is a Supplier, so every request gets a fresh MockResponse. The 404
                // body names the missing key, which shows up in a failing reply.
                return routes.getOrDefault(key, () -> json(404, "{\"error\":\"no route " + key + "\"}")).get();
            }
        });
        server.start(18082);
        commands = new FabricIntegrationCommands(new DumbTerminal(InputStream.nullInputStream(), new ByteArrayOutputStream()));
        // A 204 from the DM readiness probe lets DM calls go ahead. The test at 340 shows what
        // other statuses do.
        route(DM + "probes/started", 204, null);
    }

    @AfterEach
    void stop() throws IOException {
        server.shutdown();
    }

    static MockResponse json(int status, String body) {
        MockResponse response = new MockResponse().setResponseCode(status);
        // A null body sends the status alone, with no content type.
        return body == null ? response : response.setHeader("Content-Type", "application/json").setBody(body);
    }

    void route(String request, int status, String body) {
        routes.put(request, () -> json(status, body));
    }

    /** DM data location Sales on datasource ds with one entity, and an empty Fabric workspace. */
    void routeDeployUpToMirroring(String dbType, String datasource) {
        // Connections and mirrors start empty, so deploy creates connection c1 and mirror m1.
        // Mirroring status is left to each test.
        route(DM + "data-locations/Sales", 200, "{\"name\":\"Sales\",\"dataSource\":\"ds\",\"dbSchema\":\"public\","
                + "\"dbType\":\"" + dbType + "\",\"dbName\":\"sales\"}");
        route(DM + "admin/datasources/ds", 200, datasource);
        route(DM + "data-locations/Sales/get-data-model", 200, "{\"references\":[],\"entities\":[{\"name\":\"A\","
                + "\"label\":\"A\",\"idAttribute\":\"Id\",\"physicalTables\":[{\"name\":\"A\",\"label\":\"A\","
                + "\"tableType\":\"GD\",\"columns\":[{\"name\":\"ID\",\"label\":\"Id\",\"type\":\"NUMBER\","
                + "\"relatedAttribute\":\"Id\"}]}]}]}");
        route("GET /v1/connections", 200, "{\"value\":[]}");
        route("POST /v1/connections", 201, "{\"id\":\"c1\"}");
        route("GET" + WORKSPACE_ITEMS + "mirroredDatabases", 200, "{\"value\":[]}");
        route("POST" + WORKSPACE_ITEMS + "mirroredDatabases", 201, "{\"id\":\"m1\"}");
    }

    /**
     * Targets workspace ws with view type GD.
     */
    String deploy(String user, String password) {
        return commands.fabricMirrorDeploy(DM_URL, "key", null, null, "Sales", "ws", null, null, null, null, user,
                password, "", "GD", false, false);
    }

    @Test
    void dmReadsFallBackToAppBuilderPathsOnlyForApiKeyNotFound() {
        // A 404 on data-locations makes the API-key read retry the app-builder path.
        route(DM + "data-locations", 404, "{}");
        route(DM + "app-builder/data-locations", 200,
                "[{\"name\":\"Legacy\",\"dataSource\":\"ds\",\"dbSchema\":\"dbo\",\"dbType\":\"SQLSERVER\",\"dbName\":\"db\"}]");
        assertThat(commands.listDmDatalocations(DM_URL, "key", null, null)).isEqualTo("Legacy\n");

        // A 500 is not retried. It becomes the reply as prefix, reason phrase and body.
        route(DM + "data-locations/Sales/get-data-model", 500, "{\"error\":\"broken\"}");
        assertThat(commands.listEntities(DM_URL, "key", null, null, "Sales"))
                .isEqualTo("Cannot list the entities: Internal Server Error {\"error\":\"broken\"}");
    }

    @Test
    void dmProbeAndCredentialsAreCheckedBeforeEachCall() {
        // A client ID without a secret is rejected before any request, with the double space after
        // the colon as shown.
        assertThat(commands.listDmDatalocations(DM_URL, null, "client", null))
                .isEqualTo("Cannot list the data locations:  Either API Key or both Client ID and Client Secret must be provided for authentication.");
        route(DM + "probes/started", 503, null);
        assertThat(commands.listDmDatalocations(DM_URL, "key", null, null)).isEqualTo("Cannot list the data locations:  "
                + "DM is not ready, probe returned unexpected status 503 (expected 204) for: " + DM_URL);
        route(DM + "probes/started", 404, null);
        assertThat(commands.listEntities(DM_URL, "key", null, null, "Sales"))
                .isEqualTo("Cannot list the entities: Invalid DM base URL provided " + DM_URL);
    }

    @Test
    void deployTakesServerFromJdbcUrlAndFailsOnUnknownMirroringStatus() {
        // No server is passed, so it is taken from the JDBC URL: host db.example.com. The
        // connection name DM_Sales_localhost_18082_dm is built from the DM URL's host, port and
        // path.
        routeDeployUpToMirroring("POSTGRESQL", "{\"url\":\"jdbc:postgresql://db.example.com:5432/sales\"}");
        // A Failed status turns into an IllegalStateException whose message shows
        // errorCode->message.
        route("POST" + WORKSPACE_ITEMS + "mirroredDatabases/m1/getMirroringStatus", 200,
                "{\"status\":\"Failed\",\"error\":{\"errorCode\":\"SourceDown\",\"message\":\"Cannot reach\"}}");

        assertThat(deploy("admin", "secret")).isEqualTo(
                "Cannot deploy to Fabric: java.lang.IllegalStateException: Mirroring ended in status Failed (SourceDown->Cannot reach)");
        assertThat(received.get("POST /v1/connections")).contains("\"displayName\":\"DM_Sales_localhost_18082_dm\"",
                "\"type\":\"AzurePostgreSQL\"", "{\"dataType\":\"Text\",\"name\":\"server\",\"value\":\"db.example.com\"}");
        // The mirror definition is sent Base64-encoded in a payload field. The regex pulls it out,
        // and the decoded text maps entity A to schema public and table a.
        assertThat(new String(java.util.Base64.getDecoder().decode(received.get("POST" + WORKSPACE_ITEMS + "mirroredDatabases")
                .replaceAll(".*\"payload\":\"([^\"]+)\".*", "$1")))).contains("\"schemaName\":\"public\",\"tableName\":\"a\"");
    }

    @Test
    void deployNeedsCredentialsServerAndKnownDatabaseType() {
        // The datasource has no URL. With no user or password, deploy fails on creating the
        // connection; with them, it fails on the missing server.
        routeDeployUpToMirroring("POSTGRESQL", "{}");
        assertThat(deploy(null, null)).isEqualTo("Cannot deploy to Fabric: java.lang.IllegalStateException: No Fabric connection "
                + "with this name exists: set --database-user and --database-password to create it");
        assertThat(deploy("admin", "secret")).isEqualTo("Cannot deploy to Fabric: java.lang.IllegalArgumentException: "
                + "No database server: set --database-server, or give the datasource a JDBC URL");
        // ORACLE has no matching database type, so the enum lookup throws.
        routeDeployUpToMirroring("ORACLE", "{}");
        assertThat(deploy("admin", "secret")).startsWith(
                "Cannot deploy to Fabric: java.lang.IllegalArgumentException: No enum constant");
    }

    @Test
    void semanticModelOperationFailuresBecomeTheReply() {
        routeDeployUpToMirroring("SQLSERVER", "{\"url\":\"jdbc:sqlserver://sql.example.com:1433;databaseName=sales\"}");
        // Running lets deploy continue to the SQL endpoint and the semantic model.
        route("POST" + WORKSPACE_ITEMS + "mirroredDatabases/m1/getMirroringStatus", 200, "{\"status\":\"Running\"}");
        route("GET" + WORKSPACE_ITEMS + "mirroredDatabases/m1", 200,
                "{\"properties\":{\"sqlEndpointProperties\":{\"connectionString\":\"cs\",\"id\":\"e1\"}}}");
        route("GET" + WORKSPACE_ITEMS + "semanticModels", 200, "{\"value\":[]}");
        // A 202 with Location and Retry-After 0 sends deploy to poll op1 straight away.
        routes.put("POST" + WORKSPACE_ITEMS + "semanticModels", () -> json(202, null)
                .setHeader("Location", server.url("/v1/operations/op1")).setHeader("Retry-After", "0"));

        // A failed operation gives its own reply, without the "Cannot deploy" prefix.
        route("GET /v1/operations/op1", 200, "{\"status\":\"Failed\",\"error\":{\"errorCode\":\"InvalidModel\",\"message\":\"Bad table\"}}");
        assertThat(deploy("admin", "secret")).isEqualTo("Semantic model operation failed: InvalidModel Bad table");

        // A failed poll reports the status and raw body.
        route("GET /v1/operations/op1", 500, "boom");
        assertThat(deploy("admin", "secret")).isEqualTo("Semantic model operation failed with status 500 INTERNAL_SERVER_ERROR: boom");

        // A rejected create is wrapped as a RuntimeException under the usual "Cannot deploy"
        // prefix.
        route("POST" + WORKSPACE_ITEMS + "semanticModels", 400, "{\"errorCode\":\"InvalidDefinition\"}");
        assertThat(deploy("admin", "secret")).isEqualTo("Cannot deploy to Fabric: java.lang.RuntimeException: "
                + "Fabric call failed with status 400 BAD_REQUEST: {\"errorCode\":\"InvalidDefinition\"}");
    }
}
