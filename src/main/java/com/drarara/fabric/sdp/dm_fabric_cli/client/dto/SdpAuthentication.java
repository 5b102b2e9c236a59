/*
 * Holds credentials for one of two schemes: an API key, or a client ID and secret pair.
 */
package com.drarara.fabric.sdp.dm_fabric_cli.client.dto;

public record SdpAuthentication(
        String clientId,
        String clientSecret,
        String apiKey

) {

    /**
     * An API key alone passes; without one, both client fields are required.
     */
    public void validate() {
        if (apiKey == null && (clientId == null || clientSecret == null)) {
            throw new IllegalArgumentException("Either API Key or both Client ID and Client Secret must be provided for authentication.");
        }
    }

    public boolean isXdmAuth() {
        return apiKey != null;
    }

}
