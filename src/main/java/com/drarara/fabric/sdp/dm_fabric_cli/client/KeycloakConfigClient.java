/*
 * Obtains an OAuth2 access token with the client-credentials grant. It derives an OpenID Connect
 * discovery address from a base URL and fetches that document to learn the token endpoint. It then
 * posts the client id and secret as a form and returns the access_token field. Each request uses a
 * new WebClient and blocks until the response arrives.
 */
package com.drarara.fabric.sdp.dm_fabric_cli.client;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.drarara.fabric.sdp.dm_fabric_cli.client.dto.SdpAuthentication;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.reactive.function.client.WebClient;

public class KeycloakConfigClient {

    /**
     * Unknown discovery fields are ignored, so only the five mapped endpoints are kept.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record KeycloakConfig(@JsonProperty("issuer") String issuer,
                                 @JsonProperty("authorization_endpoint") String authorizationEndpoint,
                                 @JsonProperty("token_endpoint") String tokenEndpoint,
                                 @JsonProperty("device_authorization_endpoint") String deviceAuthEndpoint,
                                 @JsonProperty("userinfo_endpoint") String userInfoEndpoint) {

        @JsonProperty("issuer")
        public String issuer() {
            return issuer;
        }

        @JsonProperty("authorization_endpoint")
        public String authorizationEndpoint() {
            return authorizationEndpoint;
        }

        @JsonProperty("token_endpoint")
        public String tokenEndpoint() {
            return tokenEndpoint;
        }

        @JsonProperty("device_authorization_endpoint")
        public String deviceAuthEndpoint() {
            return deviceAuthEndpoint;
        }

        @JsonProperty("userinfo_endpoint")
        public String userInfoEndpoint() {
            return userInfoEndpoint;
        }
    }

    /**
     * Groups: scheme, the first host label up to the first dot, and the rest of the host. An
     * optional trailing slash is allowed, and no path.
     */
    private static final Pattern URL_PATTERN =
            Pattern.compile("^(https?)://([^./]*)\\.([^/]*)/?$");
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Infers the Keycloak configuration URL from a given base URL.
     * @param url Base URL
     * @return KeycloakConfig
     * @throws JsonProcessingException if parsing fails
     */
    private static KeycloakConfig inferKeycloakConfig(String url) throws JsonProcessingException {
        // The last path segment is cut off before matching, so the URL must be a host followed by
        // "/" or by one segment. For host abc.def.ghi with path /x, the realm is abc and the host
        // is def.ghi. The discovery document is then fetched from def.ghi under /auth/realms/abc/.
        // A URL without any slash throws StringIndexOutOfBoundsException.
        Matcher matcher = URL_PATTERN.matcher(url.substring(0, url.lastIndexOf('/')));
        if (!matcher.matches())
            throw new IllegalArgumentException("Invalid URL: " + url);

        String scheme = matcher.group(1);
        String realm = matcher.group(2);
        String host = matcher.group(3);

        String wellKnownUrl = String.format(
                "%s://%s/auth/realms/%s/.well-known/openid-configuration",
                scheme, host, realm
        );
        WebClient webClient = WebClient.builder().build();
        String response = webClient.get()
                .uri(wellKnownUrl)
                .retrieve()
                .bodyToMono(String.class)
                .block();

        return MAPPER.readValue(response, KeycloakConfig.class);
    }

    /**
     * Authenticates to Keycloak using client credentials flow and returns an access token.
     */
    public static String getKeycloakAccessToken(String baseUrl, SdpAuthentication auth) {
        KeycloakConfig keycloakConfig;
        try {
            // Every failure here is rewrapped as IllegalStateException, including a URL shape
            // rejected by the pattern.
            keycloakConfig = inferKeycloakConfig(baseUrl);
        } catch (Exception e) {
            throw new IllegalStateException("Failed to retrieve Keycloak configuration: " + e.getMessage(), e);
        }

        // This is the form body of the client-credentials grant. The form content type makes
        // WebClient send it URL-encoded.
        MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("grant_type", "client_credentials");
        form.add("client_id", auth.clientId());
        form.add("client_secret", auth.clientSecret());

        String tokenResponse = WebClient.builder().build()
                .post()
                .uri(keycloakConfig.tokenEndpoint())
                .contentType(MediaType.APPLICATION_FORM_URLENCODED)
                .bodyValue(form)
                .retrieve()
                .bodyToMono(String.class)
                .block();

        // block() gives null when the response has no body.
        if (tokenResponse == null || tokenResponse.isBlank()) {
            throw new IllegalStateException("Empty token response from Keycloak token endpoint");
        }

        // The missing-token IllegalStateException is also caught below, so it is rethrown wrapped
        // under the parse-failure message.
        try {
            JsonNode json = MAPPER.readTree(tokenResponse);
            JsonNode accessToken = json.get("access_token");
            if (accessToken == null || accessToken.asText().isBlank()) {
                throw new IllegalStateException("Keycloak token response missing access_token");
            }
            return accessToken.asText();
        } catch (Exception e) {
            throw new IllegalStateException("Failed to parse Keycloak token response: " + e.getMessage(), e);
        }
    }
}
