/*
 * One test per command, through the Spring context and the stand-ins of stubs/, started here on
 * the ports that the surefire settings of pom.xml point at.
 */
package com.drarara.fabric.sdp.dm_fabric_cli;

import static org.assertj.core.api.Assertions.assertThat;

import com.drarara.fabric.sdp.dm_fabric_cli.cmd.FabricIntegrationCommands;

import java.io.IOException;
import java.net.Socket;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CommandJobsTest {

    /**
     * Its host, port and path reappear, joined by underscores, in the name of the connection that
     * deploy creates.
     */
    static final String DM_URL = "http://dm.localhost:18081/dm";
    static final String API_KEY = "dm-stub-api-key";
    /**
     * This id is listed for the Analytics workspace, and deploy and listFabricMirrors target it.
     */
    static final String WORKSPACE = "0d1f3a5e-6b7c-4d8e-9f00-112233445566";
    static final List<Process> STUBS = new ArrayList<>();

    @Autowired
    FabricIntegrationCommands commands;

    @BeforeAll
    static void startStubs() throws Exception {
        STUBS.add(startStub("dm_server.py", 18081, "dm-data.json"));
        STUBS.add(startStub("fabric_server.py", 18082, "fabric-data.json"));
    }

    /**
     * Script and data paths are relative to the working directory. Output is merged into one
     * stream and discarded so the child never blocks on a full pipe. The server counts as ready
     * once a TCP connect succeeds. With 100 tries 100 ms apart, it has about ten seconds to start.
     */
    static Process startStub(String script, int port, String data) throws Exception {
        Process process = new ProcessBuilder("python3", "stubs/" + script, "--port", String.valueOf(port),
                "--data", "stubs/" + data).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        for (int attempt = 0; attempt < 100; attempt++) {
            // The socket only proves the port accepts connections and is closed right away by
            // try-with-resources.
            try (Socket socket = new Socket("localhost", port)) {
                return process;
            } catch (IOException notYet) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException(script + " did not start");
    }

    @AfterAll
    static void stopStubs() throws InterruptedException {
        for (Process stub : STUBS) {
            // waitFor after destroy makes sure the process has exited, so its port is free when
            // the method returns.
            stub.destroy();
            stub.waitFor();
        }
    }

    /**
     * Uses the current JVM's java binary and classpath. Output is read to the end before waitFor,
     * so the child cannot stall on a full pipe. It must exit with 0 and list the three command
     * groups.
     */
    @Test
    void startWithoutArgumentsPrintsTheCommandList() throws Exception {
        // The shell writes to its own terminal, so the program runs in a JVM of its own.
        Process start = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), DmFabricCliApplication.class.getName())
                .redirectErrorStream(true).start();
        String output = new String(start.getInputStream().readAllBytes());
        assertThat(start.waitFor()).isZero();
        assertThat(output).contains("AVAILABLE COMMANDS", "data-locations", "mirrored-databases", "deploy");
    }

    @Test
    void dataLocationsWithApiKey() {
        // Each data location name is followed by "\n", including the last one.
        assertThat(commands.listDmDatalocations(DM_URL, API_KEY, null, null)).isEqualTo("Sales\nPeople\n");
    }

    @Test
    void dataLocationsWithClientCredentialsThroughKeycloak() {
        // Client ID and secret instead of an API key must reach the same data and give the same
        // two lines.
        assertThat(commands.listDmDatalocations(DM_URL, null, "dm-fabric-cli", "dm-stub-secret")).isEqualTo("Sales\nPeople\n");
    }

    @Test
    void entitiesOfADataLocation() {
        assertThat(commands.listEntities(DM_URL, API_KEY, null, null, "Sales")).isEqualTo("CUSTOMER\nORDERS\n");
    }

    @Test
    void workspaces() {
        assertThat(commands.listFabricWorkspaces()).isEqualTo(
                "Analytics (" + WORKSPACE + ")\nSandbox (7a8b9c0d-1e2f-4a3b-8c5d-665544332211)\n");
    }

    @Test
    @Order(1)
    void deployCreatesThenUpdates() {
        // The second run finds the connection, mirror and model of the first one and updates them,
        // reading back a model.bim whose multi-line descriptions the stand-in writes as arrays.
        for (int run = 0; run < 2; run++) {
            // Both iterations must return the same success text: the first creates everything, and
            // the second takes the update path.
            assertThat(commands.fabricMirrorDeploy(DM_URL, API_KEY, null, null, "Sales", WORKSPACE, null, null, null,
                    null, "admin", "secret", "", "GD", false, false)).isEqualTo("Deployment succeeded");
        }
    }

    @Test
    @Order(2)
    void connectionsListsTheDeployedConnection() {
        assertThat(commands.listFabricConnections())
                .isEqualTo("DM_Sales_dm.localhost_18081_dm (sales-db.postgres.database.azure.com;sales)\n");
    }

    @Test
    @Order(2)
    void mirroredDatabasesOfAWorkspace() {
        // A failed call does not throw. The reply holds a fixed prefix, then the HTTP reason
        // phrase, then the JSON error body, which names WorkspaceNotFound.
        assertThat(commands.listFabricMirrors(WORKSPACE))
                .isEqualTo("Sales: Native Mirroring configured for Examplecorp data location Sales\n");
        assertThat(commands.listFabricMirrors("unknown"))
                .startsWith("Cannot list the Fabric mirrored databases: Not Found {").contains("WorkspaceNotFound");
    }
}
