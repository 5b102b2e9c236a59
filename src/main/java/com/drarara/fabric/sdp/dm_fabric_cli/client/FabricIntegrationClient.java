/*
 * Deploys a data location from a DM server to Fabric as a mirrored database plus a semantic model,
 * and lists data locations, entities, connections, mirrors and workspaces for the CLI. DM calls go
 * through webClientBuilder, which probes the server and then attaches an API key or a bearer
 * token. Under XDM authentication, a 404 on the data-location and entity reads is retried on an
 * app-builder path. Fabric calls get an Azure token from the shared DefaultAzureCredential and
 * build a fresh WebClient per call. fabricMirrorDeploy reads the DM metadata, creates or updates
 * the Fabric connection, and builds mounted tables, semantic tables and relationships in one pass;
 * it then creates or updates the mirror before the semantic model, because a new model needs the
 * mirror's SQL endpoint. Long-running Fabric operations answered with 202 are polled through
 * followOperationStatus, handleResponse and handleResponseStatus until a final message string
 * comes back.
 */
package com.drarara.fabric.sdp.dm_fabric_cli.client;

import com.azure.core.credential.AccessToken;
import com.azure.core.credential.TokenRequestContext;
import com.azure.identity.DefaultAzureCredential;
import com.azure.identity.DefaultAzureCredentialBuilder;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.drarara.fabric.sdp.dm_fabric_cli.client.dto.Column;
import com.drarara.fabric.sdp.dm_fabric_cli.client.dto.DataLocation;
import com.drarara.fabric.sdp.dm_fabric_cli.client.dto.DataLocation.DatabaseType;
import com.drarara.fabric.sdp.dm_fabric_cli.client.dto.Datasource;
import com.drarara.fabric.sdp.dm_fabric_cli.client.dto.DisplayFabricConnection;
import com.drarara.fabric.sdp.dm_fabric_cli.client.dto.DisplayFabricMirroring;
import com.drarara.fabric.sdp.dm_fabric_cli.client.dto.DisplayFabricWorkspace;
import com.drarara.fabric.sdp.dm_fabric_cli.client.dto.Entity;
import com.drarara.fabric.sdp.dm_fabric_cli.client.dto.FabricConnection;
import com.drarara.fabric.sdp.dm_fabric_cli.client.dto.SdpAuthentication;
import com.drarara.fabric.sdp.dm_fabric_cli.client.dto.fabric.LroStatus;
import com.drarara.fabric.sdp.dm_fabric_cli.client.dto.fabric.Part;
import com.drarara.fabric.sdp.dm_fabric_cli.client.dto.fabric.connection.ConnectionDetails;
import com.drarara.fabric.sdp.dm_fabric_cli.client.dto.fabric.connection.CredentialDetails;
import com.drarara.fabric.sdp.dm_fabric_cli.client.dto.fabric.connection.Credentials;
import com.drarara.fabric.sdp.dm_fabric_cli.client.dto.fabric.connection.Parameter;
import com.drarara.fabric.sdp.dm_fabric_cli.client.dto.fabric.mirroring.ConfigureMirrorBody;
import com.drarara.fabric.sdp.dm_fabric_cli.client.dto.fabric.mirroring.ConfigureMirrorDefinition;
import com.drarara.fabric.sdp.dm_fabric_cli.client.dto.fabric.mirroring.Endpoint;
import com.drarara.fabric.sdp.dm_fabric_cli.client.dto.fabric.mirroring.LandingZone;
import com.drarara.fabric.sdp.dm_fabric_cli.client.dto.fabric.mirroring.LandingZoneTypeProperties;
import com.drarara.fabric.sdp.dm_fabric_cli.client.dto.fabric.mirroring.MirroredDatabaseBody;
import com.drarara.fabric.sdp.dm_fabric_cli.client.dto.fabric.mirroring.MirroringStatus;
import com.drarara.fabric.sdp.dm_fabric_cli.client.dto.fabric.mirroring.MountedTable;
import com.drarara.fabric.sdp.dm_fabric_cli.client.dto.fabric.mirroring.MountedTableSource;
import com.drarara.fabric.sdp.dm_fabric_cli.client.dto.fabric.mirroring.MountedTableTypeProperties;
import com.drarara.fabric.sdp.dm_fabric_cli.client.dto.fabric.mirroring.Properties;
import com.drarara.fabric.sdp.dm_fabric_cli.client.dto.fabric.mirroring.SourceTypeProperties;
import com.drarara.fabric.sdp.dm_fabric_cli.client.dto.fabric.mirroring.Target;
import com.drarara.fabric.sdp.dm_fabric_cli.client.dto.fabric.mirroring.TargetTypeProperties;
import com.drarara.fabric.sdp.dm_fabric_cli.client.dto.fabric.semantic.Annotation;
import com.drarara.fabric.sdp.dm_fabric_cli.client.dto.fabric.semantic.Config;
import com.drarara.fabric.sdp.dm_fabric_cli.client.dto.fabric.semantic.DataAccessOptions;
import com.drarara.fabric.sdp.dm_fabric_cli.client.dto.fabric.semantic.Definition;
import com.drarara.fabric.sdp.dm_fabric_cli.client.dto.fabric.semantic.Expression;
import com.drarara.fabric.sdp.dm_fabric_cli.client.dto.fabric.semantic.GitIntegrationConfig;
import com.drarara.fabric.sdp.dm_fabric_cli.client.dto.fabric.semantic.Metadata;
import com.drarara.fabric.sdp.dm_fabric_cli.client.dto.fabric.semantic.Model;
import com.drarara.fabric.sdp.dm_fabric_cli.client.dto.fabric.semantic.Partition;
import com.drarara.fabric.sdp.dm_fabric_cli.client.dto.fabric.semantic.PowerBiDocument;
import com.drarara.fabric.sdp.dm_fabric_cli.client.dto.fabric.semantic.Relationship;
import com.drarara.fabric.sdp.dm_fabric_cli.client.dto.fabric.semantic.SemanticModelBody;
import com.drarara.fabric.sdp.dm_fabric_cli.client.dto.fabric.semantic.SemanticModelDefinition;
import com.drarara.fabric.sdp.dm_fabric_cli.client.dto.fabric.semantic.Settings;
import com.drarara.fabric.sdp.dm_fabric_cli.client.dto.fabric.semantic.Source;
import com.drarara.fabric.sdp.dm_fabric_cli.client.dto.fabric.semantic.Table;
import com.drarara.fabric.sdp.dm_fabric_cli.cmd.DatabaseConfiguration;
import com.drarara.fabric.sdp.dm_fabric_cli.cmd.DmOption;
import com.drarara.fabric.sdp.dm_fabric_cli.cmd.FabricConfiguration;

import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jline.terminal.Terminal;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.web.reactive.function.client.ClientResponse;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.reactive.function.client.WebClientResponseException;

import reactor.core.publisher.Mono;
import reactor.util.retry.Retry;

/**
 * Holds no per-deployment state: the message bundle, the mapper and the Azure credential are
 * shared by all calls, while each method builds its own WebClient, so DM authentication and Fabric
 * token requests happen again on every request.
 */
public class FabricIntegrationClient {

    /**
     * Header name under which webClientBuilder sends the API key when the authentication carries
     * one.
     */
    public static final String HTTP_HEADER_XDM_KEY = "API-Key";
    /**
     * Azure resource scope passed with every TokenRequestContext here; by Azure convention the
     * .default suffix asks for the permissions already granted to the identity on that API.
     */
    public static final String AZURE_SCOPE = "https://api.fabric.microsoft.com/.default";
    /**
     * Read from the environment variable FABRIC_API_URL when set, otherwise the public Fabric API.
     */
    public static final String API_AZURE_FABRIC_URL = System.getenv().getOrDefault("FABRIC_API_URL", "https://api.fabric.microsoft.com/v1");
    /**
     * The trailing space belongs to the prefix, so appending a raw token gives the complete
     * Authorization header value.
     */
    public static final String HTTP_HEADER_BEARER = "Bearer ";

    // Payload types
    public static final String PAYLOAD_TYPE_INLINE_BASE64 = "InlineBase64";

    // Paths
    public static final String PATH_MODEL_BIM = "model.bim";
    /**
     * Path of the definition part whose Base64 payload holds the mirroring JSON;
     * configureMirroring writes it and updateMirrorDefinition looks it up together with
     * PAYLOAD_TYPE_INLINE_BASE64.
     */
    public static final String PATH_MIRRORING_JSON = "mirroring.json";

    /**
     * All-null placeholder used with orElse when no column of a table is tied to the entity's id
     * attribute; the null check on its label then skips relationship building for that table.
     */
    private static final Column COLUMN_NULL = new Column(null, null, null, null, null, null, null, null);

    /**
     * All-null placeholder used when no existing mirror matches the display name; its null id
     * tells fabricMirrorDeploy to create the mirror instead of updating it.
     */
    private static final DisplayFabricMirroring MIRROR_NULL = new DisplayFabricMirroring(null,null,null);



    /**
     * Loaded from the classpath bundle named messages when the client is constructed, so a missing
     * bundle fails construction with MissingResourceException; deploy.* keys feed exceptions and
     * result strings, terminal.* keys feed progress lines.
     */
    private final ResourceBundle messages = ResourceBundle.getBundle("messages");

    private final DmMapperService dmMapperService = new DmMapperService();
    /**
     * Built once per client; getToken is called again before every Fabric request, and the
     * builder's default credential chain decides which identity source supplies the token.
     */
    private final DefaultAzureCredential azureCredential = new DefaultAzureCredentialBuilder().build();

    /**
     * Reads one data location by name. A 404 under XDM authentication triggers a second attempt on
     * the app-builder path; any other HTTP error, or a 404 with other authentication, is rethrown
     * unchanged.
     */
    private DataLocation getDataLocation(String dmBaseUrl, SdpAuthentication auth,
                                         String dataLocationName) throws JsonProcessingException {
        try {
            return doGetDataLocation(dmBaseUrl, "/api/rest/data-locations/{dataLocationName}", auth, dataLocationName);
        } catch (WebClientResponseException ex) {
            // The second attempt goes through doGetDataLocation again, so the DM probe and
            // authentication run once more, and an error from that attempt propagates without
            // further fallback.
            if (ex.getStatusCode().value() == 404 && auth.isXdmAuth()) {
                // XDM: retry with app-builder API
                return doGetDataLocation(dmBaseUrl, "/api/rest/app-builder/data-locations/{dataLocationName}",
                        auth, dataLocationName);
            }
            throw ex;
        }
    }

    /**
     * Shared by both paths of getDataLocation: uri is a template whose single placeholder is
     * filled with dataLocationName, and block() waits for the body before the mapper parses it.
     * retrieve() turns HTTP errors into WebClientResponseException, which the caller's 404 check
     * relies on.
     */
    private DataLocation doGetDataLocation(String dmBaseUrl, String uri, SdpAuthentication auth,
                                           String dataLocationName) throws JsonProcessingException {
        WebClient client = webClientBuilder(dmBaseUrl, auth).build();

        String response = client.get()
                .uri(uri, dataLocationName)
                .retrieve()
                .bodyToMono(String.class)
                .block();

        return dmMapperService.fromDataLocationJson(response);
    }

    /**
     * Lists all data locations with the same 404-then-app-builder fallback as getDataLocation; the
     * fallback applies only when auth.isXdmAuth() is true.
     */
    public List<DataLocation> getDataLocations(String dmBaseUrl, SdpAuthentication auth) throws JsonProcessingException {
        try {
            return doGetDataLocations(dmBaseUrl, "/api/rest/data-locations", auth);
        } catch (WebClientResponseException ex) {
            if (ex.getStatusCode().value() == 404 && auth.isXdmAuth()) {
                // XDM: retry with app-builder API
                return doGetDataLocations(dmBaseUrl, "/api/rest/app-builder/data-locations", auth);
            }
            throw ex;
        }
    }

    /**
     * Probes the DM server without credentials before each authenticated call. exchangeToMono
     * hands back the status code instead of raising on 4xx or 5xx, so the checks below can tell
     * the cases apart: 404 means the base URL does not point at a DM server, any other status
     * except 204 means the server has not started, and 204 lets the caller proceed.
     */
    private void checkDmUrl(String dmBaseUrl) {
        WebClient client = WebClient.builder()
                .baseUrl(dmBaseUrl)
                .build();
        Integer statusCode = client.get()
                .uri("/api/rest/probes/started")
                .exchangeToMono(response -> Mono.just(response.statusCode().value()))
                .block();
        if(statusCode == 404) {
            throw new IllegalStateException("Invalid DM base URL provided " + dmBaseUrl);
        } else if (statusCode != 204) {
            throw new IllegalStateException("DM is not ready, probe returned unexpected status " + statusCode + " (expected 204) for: " + dmBaseUrl);
        }
    }

    /**
     * Every authenticated DM request is built here, so each one first probes the server and
     * validates the authentication. An API key, when present, takes precedence and is sent in the
     * API-Key header. Otherwise a Keycloak access token is fetched for this one call and sent as a
     * bearer token, so a new token is requested for every DM call.
     */
    private WebClient.Builder webClientBuilder(String dmBaseUrl, SdpAuthentication auth) {
        checkDmUrl(dmBaseUrl);
        auth.validate();
        if (auth.apiKey() != null) {
            return WebClient.builder()
                    .baseUrl(dmBaseUrl)
                    .defaultHeader(HTTP_HEADER_XDM_KEY, auth.apiKey());
        } else {
            // Keycloak authentication (default)
            String token = KeycloakConfigClient.getKeycloakAccessToken(dmBaseUrl, auth);
            return WebClient.builder()
                    .baseUrl(dmBaseUrl)
                    .defaultHeader(HttpHeaders.AUTHORIZATION, HTTP_HEADER_BEARER + token);
        }
    }

    /**
     * Single-path body of getDataLocations; the mapper turns the JSON array into DataLocation
     * records.
     */
    private List<DataLocation> doGetDataLocations(String dmBaseUrl, String uri, SdpAuthentication auth) throws JsonProcessingException {
        WebClient client = webClientBuilder(dmBaseUrl, auth).build();

        String response = client.get()
                .uri(uri)
                .retrieve()
                .bodyToMono(String.class)
                .block();

        return dmMapperService.fromDataLocationJsonArray(response);
    }

    /**
     * Lists the mirrored databases of a workspace; fabricMirrorDeploy matches the result by
     * display name to choose between creating and updating a mirror. Fabric API errors surface
     * from block() as WebClientResponseException.
     */
    public List<DisplayFabricMirroring> getFabricMirrors(String fabricWorkspaceId) throws JsonProcessingException {
        // block() waits for the credential chain; this method requests a token on each call
        // instead of keeping one on the client.
        AccessToken accessToken = azureCredential.getToken(
                new TokenRequestContext().addScopes(AZURE_SCOPE)).block();
        assert accessToken != null;
        WebClient client = WebClient.builder()
                .baseUrl(API_AZURE_FABRIC_URL)
                .defaultHeader(HttpHeaders.AUTHORIZATION,
                        HTTP_HEADER_BEARER + accessToken.getToken())
                .build();

        String response = client.get()
                .uri("/workspaces/{fabricWorkspaceId}/mirroredDatabases", fabricWorkspaceId)
                .retrieve()
                .bodyToMono(String.class)
                .block();

        return dmMapperService.fromFabricMirrorJson(response);
    }

    /**
     * Looks up a semantic model id by display name through the mapper; fabricMirrorDeploy treats a
     * null result as no such model and creates one.
     */
    private String getSemanticModelId(String fabricWorkspaceId, String displayName) throws JsonProcessingException {
        AccessToken accessToken = azureCredential.getToken(
                new TokenRequestContext().addScopes(AZURE_SCOPE)).block();
        assert accessToken != null;
        WebClient client = WebClient.builder()
                .baseUrl(API_AZURE_FABRIC_URL)
                .defaultHeader(HttpHeaders.AUTHORIZATION,
                        HTTP_HEADER_BEARER + accessToken.getToken())
                .build();

        String response = client.get()
                .uri("/workspaces/{fabricWorkspaceId}/semanticModels", fabricWorkspaceId)
                .retrieve()
                .bodyToMono(String.class)
                .block();

        return dmMapperService.fromSemanticModelsJson(response, displayName);
    }

    /**
     * Rewrites the mounted-table list of an existing mirror. It fetches the current definition,
     * decodes the mirroring.json part and keeps its source and target. It then replaces the table
     * list with tablesToAdd as a whole, re-encodes the result and posts it back. Nothing is
     * merged, so tables missing from tablesToAdd drop out of the definition.
     */
    private void updateMirrorDefinition(String fabricWorkspaceId, String mirrorId, List<MountedTable> tablesToAdd) throws JsonProcessingException {
        AccessToken accessToken = azureCredential.getToken(
                new TokenRequestContext().addScopes(AZURE_SCOPE)).block();
        assert accessToken != null;
        WebClient client = WebClient.builder()
                .baseUrl(API_AZURE_FABRIC_URL)
                .defaultHeader(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON_VALUE)
                .defaultHeader(HttpHeaders.AUTHORIZATION,
                        HTTP_HEADER_BEARER + accessToken.getToken())
                .build();

        String response = client.post()
                .uri("/workspaces/{fabricWorkspaceId}/mirroredDatabases/{mirrorDatabaseId}/getDefinition", 
                    Map.of("fabricWorkspaceId", fabricWorkspaceId, "mirrorDatabaseId", mirrorId))
                .retrieve()
                .bodyToMono(String.class)
                .block();

        ConfigureMirrorBody configureMirrorBody = dmMapperService.fromFabricMirrorDefinitionJson(response);
        // Only an inline Base64 part at mirroring.json is accepted; if the fetched definition has
        // none, orElseThrow raises NoSuchElementException before anything is updated.
        Part part = configureMirrorBody.definition().parts().stream().filter(p -> PATH_MIRRORING_JSON.equals(p.path()) && PAYLOAD_TYPE_INLINE_BASE64.equals(p.payloadType())).findFirst().orElseThrow();
        String mirroringJson = new String(Base64.getDecoder().decode(part.payload()));

        // Parsed so that source and target can be carried into the updated definition unchanged.
        MirroredDatabaseBody mirroringDefinition = dmMapperService.fromMirroringJson(mirroringJson);
        MirroredDatabaseBody updatedMirroringDefinition = new MirroredDatabaseBody(
                new Properties(
                        mirroringDefinition.properties().source(),
                        mirroringDefinition.properties().target(),
                        tablesToAdd
                )
        );

        Part updatedPart = new Part(PATH_MIRRORING_JSON, dmMapperService.toBase64Json(updatedMirroringDefinition), PAYLOAD_TYPE_INLINE_BASE64);
        // Name and description are null, and the definition carries only the rewritten
        // mirroring.json part, so other parts of the fetched definition are not sent back.
        ConfigureMirrorBody updatedConfigureMirrorBody = new ConfigureMirrorBody(null, null,
                new ConfigureMirrorDefinition(List.of(updatedPart)));

        client.post()
                .uri("/workspaces/{workspaceId}/mirroredDatabases/{mirrorId}/updateDefinition",
                        Map.of("workspaceId", fabricWorkspaceId, "mirrorId", mirrorId))
                .bodyValue(dmMapperService.toJson(updatedConfigureMirrorBody))
                .retrieve()
                .bodyToMono(String.class)
                .block();
    }

    /**
     * Reads the DM datasource named by the data location, without the app-builder fallback;
     * fabricMirrorDeploy uses its JDBC URL only when no server is configured explicitly.
     */
    private Datasource getDataLocationConnectivityParameters(String dmBaseUrl, SdpAuthentication auth,
                                                             String dataSourceName) throws JsonProcessingException {
        WebClient client = webClientBuilder(dmBaseUrl, auth).build();

        String response = client.get()
                .uri("/api/rest/admin/datasources/{dataSourceName}", dataSourceName)
                .retrieve()
                .bodyToMono(String.class)
                .block();

        return dmMapperService.fromDatasourceJson(response);
    }

    /**
     * Reads the data model of a data location, falling back to the app-builder path on a 404 under
     * XDM authentication, as getDataLocation does.
     */
    public List<Entity> getEntities(String dmBaseUrl, SdpAuthentication auth, String dataLocationName) throws JsonProcessingException {
        try {
            return doGetEntities(dmBaseUrl, "/api/rest/data-locations/{dataLocationName}/get-data-model", auth, dataLocationName);
        } catch (WebClientResponseException ex) {
            if (ex.getStatusCode().value() == 404 && auth.isXdmAuth()) {
                // XDM: retry with app-builder API
                return doGetEntities(dmBaseUrl, "/api/rest/app-builder/data-locations/{dataLocationName}/get-data-model",
                        auth, dataLocationName);
            }
            throw ex;
        }
    }

    private List<Entity> doGetEntities(String dmBaseUrl, String uri, SdpAuthentication auth,
                                       String dataLocationName) throws JsonProcessingException {
        // Raises the codec buffer to 5 * 1024 * 1024 = 5,242,880 bytes for the data-model body; a
        // response beyond that limit fails with DataBufferLimitException when it is decoded.
        WebClient client = webClientBuilder(dmBaseUrl, auth)
                .codecs(configurer -> configurer.defaultCodecs().maxInMemorySize(5*1024*1024))
                .build();

        String response = client.get()
                .uri(uri, dataLocationName)
                .retrieve()
                .bodyToMono(String.class)
                .block();

        return dmMapperService.fromEntityJsonArray(response);
    }

    /**
     * Lists the connections visible to the Azure identity; fabricMirrorDeploy picks one by exact
     * display name.
     */
    public List<DisplayFabricConnection> getFabricConnections() throws JsonProcessingException {
        AccessToken accessToken = azureCredential.getToken(
                new TokenRequestContext().addScopes(AZURE_SCOPE)).block();
        assert accessToken != null;
        WebClient client = WebClient.builder()
                .baseUrl(API_AZURE_FABRIC_URL)
                .defaultHeader(HttpHeaders.AUTHORIZATION,
                        HTTP_HEADER_BEARER + accessToken.getToken())
                .build();
        String response = client.get()
                .uri("/connections")
                .retrieve()
                .bodyToMono(String.class)
                .block();
        return dmMapperService.fromFabricConnectionJson(response);
    }

    private String extractServerFromJdbcUrl(String jdbcUrl) {
        Pattern pattern = Pattern.compile("jdbc:[^:]+://([^:/]+)");
        Matcher matcher = pattern.matcher(jdbcUrl);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return null;
    }

    /**
     * Creates a new mirrored database whose definition holds one inline Base64 mirroring.json part
     * built from properties, and returns the new item's id parsed from the response. The terminal
     * only shows retry progress.
     */
    private String configureMirroring(String mirrorName, String workspaceId, Properties properties,
                                     String dataLocationName, Terminal terminal) throws JsonProcessingException {
        ConfigureMirrorDefinition configureMirrorDefinition = new ConfigureMirrorDefinition(List.of(
                new Part(PATH_MIRRORING_JSON, dmMapperService.toBase64Json(new MirroredDatabaseBody(properties)), PAYLOAD_TYPE_INLINE_BASE64)));

        ConfigureMirrorBody jsonBody = new ConfigureMirrorBody(mirrorName, "Native Mirroring configured for Examplecorp data location " + dataLocationName, configureMirrorDefinition);

        AccessToken accessToken = azureCredential.getToken(
                new TokenRequestContext().addScopes(AZURE_SCOPE)).block();
        assert accessToken != null;
        WebClient client = WebClient.builder()
                .baseUrl(API_AZURE_FABRIC_URL)
                .defaultHeader(HttpHeaders.AUTHORIZATION,
                        HTTP_HEADER_BEARER + accessToken.getToken())
                .defaultHeader(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON_VALUE)
                .build();

        //POST TO CONFIGURE MIRRORING
        String response = client.post()
                .uri("/workspaces/{workspaceId}/mirroredDatabases", workspaceId)
                .bodyValue(dmMapperService.toJson(jsonBody))
                .retrieve()
                .bodyToMono(String.class)
                .retryWhen(Retry.backoff(5, Duration.ofSeconds(1))
                        .doBeforeRetry(signal -> {
                            // Runs before each retry. Retry.backoff(5, 1 s) resubscribes after any
                            // error, including 4xx and 5xx statuses raised by retrieve(), up to
                            // five times. The delays grow exponentially with jitter from about one
                            // second, are capped at 30 seconds, and each retry prints one dot.
                            // Once the retries are used up, block() throws.
                            terminal.writer().print(".");
                            terminal.flush();
                        })
                        .maxBackoff(Duration.ofSeconds(30))) // Limite le délai max entre deux tentatives
                .block();

        return dmMapperService.extractId(response);
    }

    /**
     * Asks Fabric to start replication for a mirror, with the same five-retry backoff and dot
     * progress as configureMirroring; the response body is ignored.
     */
    private void startMirroring(String workspaceId, String mirroringId, Terminal terminal) {
        AccessToken accessToken = azureCredential.getToken(
                new TokenRequestContext().addScopes(AZURE_SCOPE)).block();
        assert accessToken != null;
        WebClient client = WebClient.builder()
                .baseUrl(API_AZURE_FABRIC_URL)
                .defaultHeader(HttpHeaders.AUTHORIZATION,
                        HTTP_HEADER_BEARER + accessToken.getToken())
                .defaultHeader(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON_VALUE)
                .build();
        client.post()
                .uri("/workspaces/{workspaceId}/mirroredDatabases/{mirroringId}/startMirroring", Map.of("workspaceId", workspaceId, "mirroringId", mirroringId))
                .retrieve()
                .bodyToMono(String.class)
                .retryWhen(
                        Retry.backoff(5, Duration.ofSeconds(1))
                                .doBeforeRetry(signal -> {
                                    terminal.writer().print(".");
                                    terminal.flush();
                                })
                                .maxBackoff(Duration.ofSeconds(30))
                )
                .block();
    }

    /**
     * Polls the mirroring status by calling itself until the mirror is Running. Initialized
     * triggers startMirroring and an immediate re-check. Starting and Initializing print a dot and
     * re-check after three seconds. Running ends with ' Running' on the terminal. Any other status
     * throws IllegalStateException from deploy.mirroring_status, with the status and
     * 'errorCode->errorMessage' as arguments. Each round fetches a fresh token and builds a new
     * client.
     */
    private void waitForMirroringStatus(String workspaceId, String mirroringId, Terminal terminal) throws JsonProcessingException {
        AccessToken accessToken = azureCredential.getToken(
                new TokenRequestContext().addScopes(AZURE_SCOPE)).block();
        assert accessToken != null;
        WebClient client = WebClient.builder()
                .baseUrl(API_AZURE_FABRIC_URL)
                .defaultHeader(HttpHeaders.AUTHORIZATION,
                        HTTP_HEADER_BEARER + accessToken.getToken())
                .defaultHeader(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON_VALUE)
                .build();
        String response = client.post()
                .uri("/workspaces/{workspaceId}/mirroredDatabases/{mirroringId}/getMirroringStatus", Map.of("workspaceId", workspaceId, "mirroringId", mirroringId))
                .retrieve()
                .bodyToMono(String.class)
                .block();
        MirroringStatus status = dmMapperService.fromMirroringStatusJson(response);
        switch (status.status()) {
            case "Initialized" -> {
                startMirroring(workspaceId, mirroringId, terminal);
                waitForMirroringStatus(workspaceId, mirroringId, terminal);
            }
            case "Starting", "Initializing" -> {
                terminal.writer().print(".");
                terminal.flush();
                try {
                    TimeUnit.SECONDS.sleep(3);
                    waitForMirroringStatus(workspaceId, mirroringId, terminal);
                } catch (InterruptedException e) {
                    // On interruption the flag is restored and the method returns without having
                    // seen Running, so the deployment carries on to the semantic-model step.
                    Thread.currentThread().interrupt();
                }
            }
            case "Running" -> {
                terminal.writer().println(" Running");
                terminal.flush();
            }
            default -> throw new IllegalStateException(MessageFormat.format(messages.getString("deploy.mirroring_status"), status.status(), status.errorCode() + "->" + status.errorMessage()));
        }
    }

    /**
     * Format string for a semantic column: 'General Date' for TIMESTAMP and DATE source types,
     * null for every other type.
     */
    private String toFormatString(Column sourceCol) {
        if(Set.of("TIMESTAMP", "DATE").contains(sourceCol.dataType())) {
            return "General Date";
        }
        return null;
    }

    /**
     * Maps a DM table or column name to its database-side name. PostgreSQL lowercases it (CUSTOMER
     * becomes customer), SQL Server keeps it unchanged, and any other database type raises
     * IllegalArgumentException from deploy.invalid_database.
     */
    private String toPhysicalObjectName(String name, DatabaseType dbType) {

        return switch (dbType) {
            case POSTGRESQL -> name.toLowerCase();
            case SQLSERVER -> name;
            default -> throw new IllegalArgumentException(MessageFormat.format(messages.getString("deploy.invalid_database"), dbType));
        };
    }


    /**
     * A column passes unless it is builtin while builtin attributes are excluded, or binary while
     * binary attributes are excluded. For example, a builtin, non-binary column with
     * includeBuiltinAttributes false is dropped whatever the binary option says.
     */
    boolean includeColumn(Column c, DmOption option) {
        return (!c.isBuiltinAttribute() || option.includeBuiltinAttributes()) &&
               (!c.isBinaryAttribute() || option.includeBinaryAttributes());
    }

    /**
     * Builds the target of a new or updated Fabric connection. The server comes from the database
     * configuration when set, otherwise from the datasource JDBC URL; with neither,
     * IllegalArgumentException from deploy.missing_server is thrown. The database name comes from
     * the data location.
     */
    private ConnectionDetails toConnectionDetails(Datasource datasource, DatabaseConfiguration databaseConfiguration, DataLocation dataLocation) {
        String server = databaseConfiguration.server();
        if (server == null) {
            String jdbcUrl = datasource.url();
            if (jdbcUrl == null) {
                throw new IllegalArgumentException(messages.getString("deploy.missing_server"));
            }
            server = extractServerFromJdbcUrl(jdbcUrl);
        }

        DatabaseType dbtype = dataLocation.dbType();
        String databaseName = dataLocation.databaseName();
        
        // Both connection types share these two Text parameters. Only the type strings chosen
        // below differ: AzurePostgreSQL for PostgreSQL, SQL for SQL Server. Any other type throws.
        List<Parameter> parameters = Arrays.asList(
            new Parameter("Text", "server", server),
            new Parameter("Text", "database", databaseName)
        );
    
        return switch (dbtype) {
            case POSTGRESQL -> new ConnectionDetails("AzurePostgreSQL", "AzurePostgreSQL.Database", parameters);
            case SQLSERVER -> new ConnectionDetails("SQL", "SQL", parameters);
            default -> throw new IllegalArgumentException(MessageFormat.format(messages.getString("deploy.invalid_database"), dbtype));
        };
    }

    /**
     * Source type for the mirror definition, spelled differently from the connection types in
     * toConnectionDetails (AzurePostgreSql versus AzurePostgreSQL); unsupported database types
     * throw.
     */
    private String toSourceType(DatabaseType dbType) {
        return switch (dbType) {
            case POSTGRESQL -> "AzurePostgreSql";
            case SQLSERVER -> "AzureSqlDatabase";
            default -> throw new IllegalArgumentException(MessageFormat.format(messages.getString("deploy.invalid_database"), dbType));
        };
    }

    /**
     * Schema name for the semantic-model side: exactly 'public' becomes '_public', and any other
     * value, null included, passes through. Mounted tables and the mirror target keep the raw
     * schema name.
     */
    private String toDatabaseSchema(String schemaName) {
        if("public".equals(schemaName)) {
            return "_" + schemaName;
        }
        return schemaName;
    }

    /**
     * An explicit connection name is used as given. Otherwise the name is 'DM_', then the data
     * location name, then the base URL with its scheme prefix and every ':' and '/' turned into
     * '_'. The scheme is replaced first so its colon and slashes do not add extra underscores.
     * Data location Sales with scheme https, host dmhost, port 8088 and path /app gives
     * DM_Sales_dmhost_8088_app.
     */
    private String computeFabricConnectionName(String fabricConnectionName, DataLocation dloc, String dmBaseUrl) {
        return fabricConnectionName == null ? "DM_" + dloc.name() + dmBaseUrl.replace("http://", "_").replace("https://", "_").replace(":", "_").replace("/","_") : fabricConnectionName;
    }

    /**
     * A deployment needs either an existing connection with the computed name or credentials to
     * create one. With neither, deploy.check_database is raised before any Fabric item is changed.
     */
    private void checkArgumentValidity(String fabricConnectionId, DatabaseConfiguration databaseConfiguration) {
        if (fabricConnectionId == null && !databaseConfiguration.hasCredential()) {
            throw new IllegalStateException(messages.getString("deploy.check_database"));
        }
    }

    /**
     * Credentials always cause a create or an update: an existing connection with the same name is
     * patched with them on every run.
     */
    private boolean isConnectionToCreateOrUpdate(DatabaseConfiguration databaseConfiguration) {
        return databaseConfiguration.hasCredential();
    }

    /**
     * An empty filter accepts every entity; otherwise the entity name must match a listed name
     * exactly.
     */
    private boolean acceptEntity(Entity entity, DmOption option) {
        return option.entitiesToFilter().isEmpty() || option.entitiesToFilter().contains(entity.name());
    }

    /**
     * Each column gets its own list: SummarizationSetBy Automatic for all columns, plus a
     * PBI_FormatHint marking NUMBER columns as general numbers.
     */
    private List<Annotation> createAnnotations(Column c) {
        List<Annotation> annotations = new ArrayList<>();
        annotations.add(new Annotation("SummarizationSetBy", "Automatic"));
        if("NUMBER".equals(c.dataType())) {
            annotations.add(new Annotation("PBI_FormatHint", "{\"isGeneralNumber\":true}"));
        }

        return annotations;
    }

    /**
     * Runs the whole deployment for one data location and returns the text produced by the
     * semantic-model step. The order matters: the connection must exist before a new mirror
     * references its id, and the mirror must exist before a new semantic model reads its SQL
     * endpoint. DM and Fabric errors propagate as exceptions, and steps already done stay in
     * place.
     */
    public String fabricMirrorDeploy(String dmBaseUrl, SdpAuthentication auth, String dataLocationName, FabricConfiguration fabricConfiguration, DatabaseConfiguration databaseOption, DmOption dmOption, Terminal terminal) throws JsonProcessingException {
        terminal.writer().println(messages.getString("terminal.start"));
        terminal.flush();
        // Each DM read below probes the server and authenticates again through webClientBuilder.
        DataLocation dloc = getDataLocation(dmBaseUrl, auth, dataLocationName);

        Datasource dataSource = getDataLocationConnectivityParameters(dmBaseUrl, auth, dloc.datasourceName());
        String fabricConnectionNameToUse = computeFabricConnectionName(fabricConfiguration.connectionName(), dloc, dmBaseUrl);
        // Takes the first Fabric connection whose display name equals the computed name; without a
        // match, the id comes from DisplayFabricConnection.NULL and is checked next.
        String fabricConnectionId = getFabricConnections().stream().filter(c -> c.displayName().equals(fabricConnectionNameToUse)).findFirst().orElse(DisplayFabricConnection.NULL).id();
        checkArgumentValidity(fabricConnectionId, databaseOption);

        if (isConnectionToCreateOrUpdate(databaseOption)) {
            terminal.writer().println(messages.getString("terminal.connection_create"));
            terminal.flush();
            ConnectionDetails connectionDetails = toConnectionDetails(dataSource, databaseOption, dloc);
            // User and password from the database options are sent as Basic credentials inside a
            // ShareableCloud connection carrying the computed name.
            CredentialDetails credentialDetails = new CredentialDetails("Basic", "None", "Encrypted", false,
                    new Credentials ("Basic", databaseOption.user(), databaseOption.password()));
            FabricConnection connection = new FabricConnection(fabricConnectionNameToUse, "ShareableCloud", connectionDetails, credentialDetails);
            // With no existing id the connection is created and its new id kept; otherwise the
            // existing connection is patched and its id reused.
            fabricConnectionId = createFabricConnection(connection, fabricConnectionId);
        }

        List<MountedTable> mountedTables = new ArrayList<>();
        List<Table> semanticTables = new ArrayList<>();
        List<Relationship> relationships = new ArrayList<>();
        
        // The data model is read once and indexed by name so that reference targets can be
        // resolved while tables are walked; an entity with a duplicate name overwrites the earlier
        // one in the map.
        List<Entity> entities = getEntities(dmBaseUrl, auth, dataLocationName);
        Map<String, Entity> entityByName = new HashMap<>();
        entities.forEach(e -> entityByName.put(e.name(), e));

        // One pass over the accepted entities fills three lists. Each physical table whose type is
        // in entityViewTypes yields one mounted table for the mirror and one semantic table with
        // its columns. The same table also yields the relationships for the entity's references
        // under that view type.
        entities.stream()
            .filter(entity -> acceptEntity(entity, dmOption))
            .forEach(entity -> {
                entity.physicalTables().stream()
                    .filter(table -> dmOption.entityViewTypes().contains(table.tableType()))
                    .forEach(table -> {
                        // Mounted tables use the raw database schema and the physical table name;
                        // for example, schema public with table CUSTOMER on PostgreSQL is mounted
                        // as public with customer.
                        mountedTables.add(new MountedTable(new MountedTableSource(new MountedTableTypeProperties(dloc.databaseSchema(), toPhysicalObjectName(table.name(), dloc.dbType())))));
                        // Labels are taken per view type, so one entity can appear as several
                        // semantic tables, one for each selected view type.
                        String tableLabel = entity.getSemanticLabelByViewType(table.tableType());
                        List<com.drarara.fabric.sdp.dm_fabric_cli.client.dto.fabric.semantic.Column> semanticColumns = new ArrayList<>();
                        table.columns().stream()
                                .filter(c -> includeColumn(c, dmOption))
                                .forEach(c -> {
                                    List<Annotation> annotations = createAnnotations(c);                      
                                    String physicalColName = toPhysicalObjectName(c.name(), dloc.dbType());
                                    // The first argument is the semantic label, and both
                                    // physical-name arguments get the database-side column name.
                                    // The last argument is 'count' for the column tied to the
                                    // entity's id attribute and 'none' for the others. A new
                                    // random UUID is generated for each column on each run.
                                    semanticColumns.add(new com.drarara.fabric.sdp.dm_fabric_cli.client.dto.fabric.semantic.Column(
                                        entity.getColumnSemanticLabelByViewType(table.tableType(), c),
                                        annotations,
                                        c.semanticDataType(),
                                        toFormatString(c),
                                        entity.getColumnSemanticDescriptionByViewType(table.tableType(), c),
                                        UUID.randomUUID().toString(),
                                        physicalColName, physicalColName,
                                        c.dataLakeDataType(),
                                        entity.idAttribute().equals(c.relatedAttribute()) ? "count" : "none"));
                                });
                        String physicalTableName = toPhysicalObjectName(table.name(), dloc.dbType());
                        // The partition source and the trailing '[schema].[table]' string use the
                        // adjusted schema, so public schema with table CUSTOMER on PostgreSQL
                        // gives '[_public].[customer]'. The partition points at the DatabaseQuery
                        // expression by name, and the new-model branch defines that expression.
                        String schemaName = toDatabaseSchema(dloc.databaseSchema());
                        semanticTables.add(
                            new Table(
                            tableLabel,
                            entity.getSemanticDescriptionByViewType(table.tableType()), 
                            List.of(new Annotation("PBI_ResultType", "Table")),
                            semanticColumns, UUID.randomUUID().toString(), 
                            List.of(new Partition(tableLabel, "directLake", new Source(physicalTableName, "DatabaseQuery", schemaName, "entity"))),
                            "[" + schemaName +  "].[" + physicalTableName + "]"));

                        // Relationships are built only for entities with outgoing references, and
                        // only when this table has a column tied to the id attribute; that
                        // column's label becomes the relationship's source column.
                        if(!entity.toReferences().isEmpty()) {
                            String pkColumnLabel = table.columns().stream().filter(c -> entity.idAttribute().equals(c.relatedAttribute())).findFirst().orElse(COLUMN_NULL).label();
                            if(pkColumnLabel != null) {
                                entity.toReferences().forEach(r -> {
                                    Entity toEntity = entityByName.get(r.referencedEntity());
                                    // References to entities outside the filter are skipped, and
                                    // so are targets without a key-column label for this view
                                    // type. The relationship name is the reference name plus '_'
                                    // plus the table type. Its boolean flag is false when the
                                    // reference is listed among the entity's ambiguous references.
                                    if(acceptEntity(toEntity, dmOption)) {
                                        String refCol = toEntity.getPkColumnLabelByViewType(table.tableType(), r.referencedAttribute());
                                        if(refCol != null) {
                                            relationships.add(new Relationship(r.name() + "_" + table.tableType(), "bothDirections", pkColumnLabel, tableLabel, !entity.ambiguousReferences().contains(r), refCol, toEntity.getSemanticLabelByViewType(table.tableType())));
                                        }
                                    }
                                });
                            }
                        }
                    });
            });

        // When no explicit name is configured, the mirror is named after the data location, and
        // the semantic model below is too.
        String mirrorName = fabricConfiguration.databaseMirrorName() != null ? fabricConfiguration.databaseMirrorName() : dataLocationName;
        // Existing mirrors are matched by exact display name; MIRROR_NULL turns no match into a
        // null id.
        String mirrorId = getFabricMirrors(fabricConfiguration.workspaceId()).stream().filter(m -> mirrorName.equals(m.displayName())).findFirst().orElse(MIRROR_NULL).id();
        // A new mirror is created with the collected mounted tables, then started and waited on
        // until Running. An existing mirror only has its table list replaced, without a status
        // check.
        if(mirrorId == null) {
            terminal.writer().println(messages.getString("terminal.create_mirror"));
            terminal.flush();
            LandingZone landingZone = new LandingZone("MountedRelationalDatabase", new LandingZoneTypeProperties());
            SourceTypeProperties sourceTypeProperties = new SourceTypeProperties(fabricConnectionId, landingZone);
            com.drarara.fabric.sdp.dm_fabric_cli.client.dto.fabric.mirroring.Source source = new com.drarara.fabric.sdp.dm_fabric_cli.client.dto.fabric.mirroring.Source(toSourceType(dloc.dbType()), sourceTypeProperties);
            
            Target target = new Target("MountedRelationalDatabase",
                    new TargetTypeProperties(dloc.databaseSchema(), "Delta", 1));
            Properties properties = new Properties(source, target, mountedTables);

            // The returned id replaces the null, so waitForMirroringStatus and the semantic-model
            // step address the new mirror.
            mirrorId = configureMirroring(mirrorName, fabricConfiguration.workspaceId(), properties, dataLocationName, terminal);
            terminal.writer().print(messages.getString("terminal.start_mirror"));
            terminal.flush();
            waitForMirroringStatus(fabricConfiguration.workspaceId(), mirrorId, terminal);
        } else {
            terminal.writer().println(messages.getString("terminal.update_mirror"));
            terminal.flush();
            updateMirrorDefinition(fabricConfiguration.workspaceId(), mirrorId, mountedTables);
        }

        String semanticModelDisplayName = fabricConfiguration.semanticModelName() != null ? fabricConfiguration.semanticModelName() : dataLocationName;
        String semanticModelId = getSemanticModelId(fabricConfiguration.workspaceId(), semanticModelDisplayName);

        // A missing model is built from scratch with an expression based on the endpoint. An
        // existing one keeps its settings and expressions and has only its tables and
        // relationships replaced.
        if(semanticModelId == null) {
            terminal.writer().print(messages.getString("terminal.create_semantic_model"));
            terminal.flush();
            // The mirror's SQL endpoint supplies the connection string and id that go into the
            // DatabaseQuery M expression below.
            Endpoint endpoint = getMirrorEndpoint(mirrorId, fabricConfiguration.workspaceId());
            Model model = new Model(
                List.of(
                    new Annotation("__PBI_TimeIntelligenceEnabled", "0"),
                    new Annotation("PBI_QueryOrder", "[\"DatabaseQuery\"]")
                ),
                 "Latin1_General_100_BIN2_UTF8", 
                 "en-US",
                 new DataAccessOptions(true, true),
                 "powerBI_V3",
                 List.of(
                    new Expression("DatabaseQuery",
                    List.of(
                        new Annotation("PBI_IncludeFutureArtifacts", "False")
                    ),
                    List.of(
                        "let",
                        "    database = Sql.Database(\"" + endpoint.connectionString() + "\", \"" + endpoint.id() + "\")",
                        "in",
                        "    database"
                    ),
                    "m",
                    UUID.randomUUID().toString()
                    )
                 ),
                 relationships,
                 "en-US", 
                 semanticTables);
            // Compatibility level 1604 is written for new models only; updates keep the level
            // found in the existing document.
            PowerBiDocument powerBiDocument = new PowerBiDocument(1604, model);

            // Returns deploy.success or the text produced by polling, depending on how Fabric
            // answered the create call.
            return createSemanticModel(fabricConfiguration.workspaceId(), semanticModelDisplayName, powerBiDocument, terminal);
        } else {
            terminal.writer().print(messages.getString("terminal.update_semantic_model"));
            terminal.flush();
            return updateSemanticModel(fabricConfiguration.workspaceId(), semanticModelId, relationships, semanticTables, terminal);
        }
    }

    /**
     * Fetches the model's TMSL definition, swaps in the new tables and relationships, and posts it
     * back. The getDefinition call passes checkoutResponse true, so when its long-running
     * operation succeeds, the document behind the success answer's Location is fetched and used as
     * the body. Both model.bim and definition.pbism parts must be present, or orElseThrow raises
     * NoSuchElementException.
     */
    private String updateSemanticModel(String fabricWorkspaceId, String semanticModelId, List<Relationship> relationships,
                                       List<Table> semanticTables, Terminal terminal) throws JsonProcessingException {
        AccessToken accessToken = azureCredential.getToken(
                new TokenRequestContext().addScopes(AZURE_SCOPE)).block();
        assert accessToken != null;
        WebClient client = WebClient.builder()
                .baseUrl(API_AZURE_FABRIC_URL)
                .defaultHeader(HttpHeaders.AUTHORIZATION, 
                    HTTP_HEADER_BEARER + accessToken.getToken())
                .defaultHeader(HttpHeaders.CONTENT_TYPE, "application/json")
                .build();

        // An empty body goes with the POST; statuses other than 201 and 202 become an error
        // holding the status and body.
        String response = client.post()
                .uri("/workspaces/{workspaceId}/semanticModels/{semanticModelId}/getDefinition?format={format}", 
                    Map.of("workspaceId", fabricWorkspaceId, "semanticModelId", semanticModelId, "format", "TMSL"))
                .bodyValue("")
                .exchangeToMono(getClientResponseMonoFunction(accessToken, true, terminal))
                .block();

        SemanticModelBody semanticModelBody = dmMapperService.fromSemanticModelBodyJson(response);
        Part part = semanticModelBody.definition().parts().stream()
                .filter(p -> PATH_MODEL_BIM.equals(p.path()) && PAYLOAD_TYPE_INLINE_BASE64.equals(p.payloadType()))
                .findFirst()
                .orElseThrow();
        
        // The decoded model.bim JSON is parsed back into a PowerBiDocument so that every
        // model-level setting can be copied forward.
        String semanticModelJson = new String(Base64.getDecoder().decode(part.payload()));
        
        // Récupérer la définition existante depuis le payload
        Part definitionPart = semanticModelBody.definition().parts().stream()
                .filter(p -> "definition.pbism".equals(p.path()))
                .findFirst()
                .orElseThrow();
                
        // Mettre à jour uniquement les éléments nécessaires
        PowerBiDocument existingPowerBiDocument = dmMapperService.fromSemanticModelJson(semanticModelJson);
        // Everything except relationships and tables is copied from the existing model, so a table
        // or relationship absent from the new lists disappears from the model.
        PowerBiDocument updatedPowerBiDocument = new PowerBiDocument(
            existingPowerBiDocument.compatibilityLevel(),
            new Model(
                existingPowerBiDocument.model().annotations(),
                existingPowerBiDocument.model().collation(),
                existingPowerBiDocument.model().culture(),
                existingPowerBiDocument.model().dataAccessOptions(),
                existingPowerBiDocument.model().defaultPowerBIDataSourceVersion(),
                existingPowerBiDocument.model().expressions(),
                relationships, // Mettre à jour les relations
                existingPowerBiDocument.model().sourceQueryCulture(),
                semanticTables  // Mettre à jour les tables
            )
        );

        // Construction du body avec updateDefinition
        Definition definition = new Definition(List.of(
            new Part(PATH_MODEL_BIM, 
                Base64.getEncoder().encodeToString(
                    dmMapperService.toJson(updatedPowerBiDocument).getBytes(StandardCharsets.UTF_8)), 
                PAYLOAD_TYPE_INLINE_BASE64),
            definitionPart
        ));

        // Name and description are null. The definition holds the rewritten model.bim plus the
        // definition.pbism part exactly as fetched, and no .platform part. checkoutResponse false
        // makes a successful operation end with deploy.success.
        SemanticModelBody updatedBody = new SemanticModelBody(null, null, definition);

        //POST TO UPDATE DEFINITION
        return client.post()
                .uri("/workspaces/{workspaceId}/semanticModels/{semanticModelId}/updateDefinition",
                        Map.of("workspaceId", fabricWorkspaceId, "semanticModelId", semanticModelId))
                .bodyValue(dmMapperService.toJson(updatedBody))
                .exchangeToMono(getClientResponseMonoFunction(accessToken, false, terminal))
                .block();
    }

    /**
     * Creates a semantic model from three inline Base64 parts (model.bim, definition.pbism and
     * .platform) and returns the outcome text. A 201 answer yields deploy.success at once; a 202
     * answer is polled until the operation ends.
     */
    private String createSemanticModel(String workspaceId, String displayName, PowerBiDocument powerBiDocument, Terminal terminal) throws JsonProcessingException {
        AccessToken accessToken = azureCredential.getToken(new TokenRequestContext().addScopes(AZURE_SCOPE)).block();

        GitIntegrationConfig gitIntegrationConfig = new GitIntegrationConfig(
                "https://developer.microsoft.com/json-schemas/fabric/gitIntegration/platformProperties/2.0.0/schema.json",
                new Metadata("semanticModel", displayName),
                new Config("2.0", "00000000-0000-0000-0000-000000000000")
        );

        SemanticModelDefinition semanticModelDefinition = new SemanticModelDefinition(
                "https://developer.microsoft.com/json-schemas/fabric/item/semanticModel/definitionProperties/1.0.0/schema.json",
                "4.2",
                new Settings(true)
        );

        Definition definition = new Definition(List.of(
                new Part(PATH_MODEL_BIM, Base64.getEncoder().encodeToString(dmMapperService.toJson(powerBiDocument).getBytes(StandardCharsets.UTF_8)), PAYLOAD_TYPE_INLINE_BASE64),
                new Part("definition.pbism", Base64.getEncoder().encodeToString(dmMapperService.toJson(semanticModelDefinition).getBytes(StandardCharsets.UTF_8)), PAYLOAD_TYPE_INLINE_BASE64),
                new Part(".platform", Base64.getEncoder().encodeToString(dmMapperService.toJson(gitIntegrationConfig).getBytes(StandardCharsets.UTF_8)), PAYLOAD_TYPE_INLINE_BASE64)
        ));

        SemanticModelBody semanticModelBody = new SemanticModelBody(displayName, "Created by Examplecorp Fabric CLI", definition);

        assert accessToken != null;
        WebClient client = WebClient.builder()
             .baseUrl(API_AZURE_FABRIC_URL)
             .defaultHeader(HttpHeaders.AUTHORIZATION, HTTP_HEADER_BEARER + accessToken.getToken())
             .defaultHeader(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON_VALUE)
             .build();

        return client.post()
                .uri("/workspaces/{workspaceId}/semanticModels", workspaceId)
                .bodyValue(dmMapperService.toJson(semanticModelBody))
                .exchangeToMono(getClientResponseMonoFunction(accessToken, false, terminal))
                .block();
        
    }

    /**
     * Builds the response handler shared by the semantic-model calls. 202 starts polling: the
     * Location header is required (NoSuchElementException otherwise), and Retry-After, defaulting
     * to '2', sets the interval in whole seconds. A value of '5' polls every five seconds, and a
     * non-numeric value raises NumberFormatException. 201 returns deploy.success without polling.
     * Any other status is read as text and turned into a RuntimeException from
     * deploy.api_call_exception.
     */
    private Function<ClientResponse, Mono<String>> getClientResponseMonoFunction(AccessToken accessToken, boolean checkoutResponse, Terminal terminal) {
        return clientResponse -> {
            if (clientResponse.statusCode().value() == 202) {
                String locationHeader = clientResponse.headers().header("Location").stream().findFirst().orElseThrow();
                String retryAfter = clientResponse.headers().header("Retry-After").stream().findFirst().orElse("2");
                long delaySeconds = Long.parseLong(retryAfter);
                return followOperationStatus(locationHeader, accessToken, delaySeconds, checkoutResponse, terminal);
            } else if (clientResponse.statusCode().value() == 201) {
                return Mono.just(messages.getString("deploy.success"));
            }

            return clientResponse.bodyToMono(String.class)
                    .defaultIfEmpty("")
                    .flatMap(errorBody -> Mono.error(
                            new RuntimeException(MessageFormat.format(messages.getString("deploy.api_call_exception"), clientResponse.statusCode(), errorBody))
                    ));
        };
    }

    /**
     * One polling step: prints a dot, then GETs the absolute operation URL from the Location
     * header, which is why the client has no base URL. The same token is reused for every round,
     * and handleResponse decides whether to stop or schedule another step.
     */
    private Mono<String> followOperationStatus(String locationUrl, AccessToken accessToken, long delaySeconds, boolean checkoutResponse, Terminal terminal) {
        terminal.writer().print(".");
        terminal.writer().flush();
        WebClient client = WebClient.builder()
                .defaultHeader(HttpHeaders.AUTHORIZATION, HTTP_HEADER_BEARER + accessToken.getToken())
                .build();
                
        return client.get()
                .uri(locationUrl)
                .exchangeToMono(response -> handleResponse(response, locationUrl, accessToken, delaySeconds, checkoutResponse, terminal));
    }

    /**
     * Fetches the result document once the operation has succeeded. retrieve() turns a 4xx or 5xx
     * answer into WebClientResponseException, and the body text is returned unchanged.
     */
    private Mono<String> followOperation(String locationUrl, AccessToken accessToken,  Terminal terminal) {
        terminal.writer().print(".");
        terminal.writer().flush();
        WebClient client = WebClient.builder()
                .defaultHeader(HttpHeaders.AUTHORIZATION, HTTP_HEADER_BEARER + accessToken.getToken())
                .build();
        return client.get()
                .uri(locationUrl)
                .retrieve()
                .bodyToMono(String.class);
    }

    /**
     * Handles one poll answer. 200 carries an operation status to interpret, and 202 schedules
     * another step after delaySeconds. Any other status is formatted with
     * deploy.semantic_lro_failed and emitted as the resulting text instead of an error, so callers
     * receive it like any other message.
     */
    private Mono<String> handleResponse(ClientResponse response, String locationUrl, AccessToken accessToken, long delaySeconds, boolean checkoutResponse, Terminal terminal) {
        if (response.statusCode().value() == 200) {
            return response.bodyToMono(String.class)
                    .flatMap(responseBody -> handleResponseStatus(response, responseBody, locationUrl, accessToken, delaySeconds, checkoutResponse, terminal));
        } else if (response.statusCode().value() == 202) {
            // Re-attendre et vérifier encore
            return Mono.delay(Duration.ofSeconds(delaySeconds))
                    .then(followOperationStatus(locationUrl, accessToken, delaySeconds, checkoutResponse, terminal));
        } else {
            return response.bodyToMono(String.class)
                    .defaultIfEmpty("")
                    .map(body -> MessageFormat.format(messages.getString("deploy.semantic_lro_failed"), response.statusCode(), body));
        }
    }

    /**
     * Interprets the operation status. Failed yields deploy.semantic_model_creation_failed with
     * the error code and message as the result text. Succeeded either follows the Location header
     * of this 200 answer to the result (checkoutResponse true) or yields deploy.success. Any other
     * status waits delaySeconds and polls again. Parse failures and a missing Location header come
     * back as a RuntimeException error.
     */
    private Mono<String> handleResponseStatus(ClientResponse response, String responseBody, String locationUrl, AccessToken accessToken, long delaySeconds, boolean checkoutResponse, Terminal terminal) {
        try {
            LroStatus status = dmMapperService.extractLroStatus(responseBody);
            if ("Failed".equals(status.status())) {
                return Mono.just(MessageFormat.format(messages.getString("deploy.semantic_model_creation_failed"), status.errorCode(), status.errorMessage()));
            } else if ("Succeeded".equals(status.status())) {
                if(checkoutResponse) {
                    String locationHeader = response.headers().header("Location").stream().findFirst().orElseThrow();
                    return followOperation(locationHeader, accessToken, terminal);
                } else {
                    return Mono.just(messages.getString("deploy.success"));
                }
            } else {
                return Mono.delay(Duration.ofSeconds(delaySeconds))
                        .then(followOperationStatus(locationUrl, accessToken, delaySeconds, checkoutResponse, terminal));
            }
        } catch (Exception e) {
            return Mono.error(new RuntimeException(e));
        }
    }

    /**
     * With no id, POSTs a new connection and returns the id parsed from the response. Otherwise it
     * PATCHes the existing connection with the full definition and returns the given id unchanged.
     */
    private String createFabricConnection(FabricConnection connection, String fabricConnectionId) throws JsonProcessingException {
        AccessToken accessToken = azureCredential.getToken(
                new TokenRequestContext().addScopes(AZURE_SCOPE)).block();
        assert accessToken != null;
        WebClient client = WebClient.builder()
                .baseUrl(API_AZURE_FABRIC_URL)
                .defaultHeader(HttpHeaders.AUTHORIZATION,
                        HTTP_HEADER_BEARER + accessToken.getToken())
                .defaultHeader(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON_VALUE)
                .build();
        if(fabricConnectionId == null) {
            String response = client.post()
                    .uri("/connections")
                    .bodyValue(dmMapperService.toJson(connection))
                    .retrieve()
                    .bodyToMono(String.class)
                    .block();
            return dmMapperService.extractId(response);
        } else {
            client.patch()
                .uri("/connections/{fabricConnectionId}", fabricConnectionId)
                .bodyValue(dmMapperService.toJson(connection))
                .retrieve()
                .bodyToMono(String.class)
                .block();
            return fabricConnectionId;
        }
    }

    /**
     * Reads one mirrored database item; the mapper extracts the endpoint whose connection string
     * and id feed a new semantic model's expression.
     */
    private Endpoint getMirrorEndpoint(String mirrorId, String workspaceId) throws JsonProcessingException {
        AccessToken accessToken = azureCredential.getToken(
                new TokenRequestContext().addScopes(AZURE_SCOPE)).block();
        assert accessToken != null;
        WebClient client = WebClient.builder()
                .baseUrl(API_AZURE_FABRIC_URL)
                .defaultHeader(HttpHeaders.AUTHORIZATION,
                        HTTP_HEADER_BEARER + accessToken.getToken())
                .defaultHeader(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON_VALUE)
                .build();
        String response = client.get()
                .uri("/workspaces/{workspaceId}/mirroredDatabases/{mirrorId}", Map.of("workspaceId", workspaceId, "mirrorId", mirrorId))
                .retrieve()
                .bodyToMono(String.class)
                .block();
        return dmMapperService.fromMirrorJson(response);        
    }

    /**
     * Lists the workspaces visible to the Azure identity as DisplayFabricWorkspace records.
     */
    public List<DisplayFabricWorkspace> getFabricWorkspaces() throws JsonProcessingException {
        AccessToken accessToken = azureCredential.getToken(
                new TokenRequestContext().addScopes(AZURE_SCOPE)).block();
        assert accessToken != null;
        WebClient client = WebClient.builder()
                .baseUrl(API_AZURE_FABRIC_URL)
                .defaultHeader(HttpHeaders.AUTHORIZATION,
                        HTTP_HEADER_BEARER + accessToken.getToken())
                .build();
        String response = client.get()
                .uri("/workspaces")
                .retrieve()
                .bodyToMono(String.class)
                .block();
        return dmMapperService.fromFabricWorkspaceJson(response);
    }

    
}
