package com.drarara.fabric.sdp.dm_fabric_cli.client.dto.fabric.connection;

/**
 * Create connection - Request Body - credentialDetails
 */
public record CredentialDetails(
        String credentialType,
        String singleSignOnType,
        String connectionEncryption,
        boolean skipTestConnection,
        Credentials credentials) {
}
