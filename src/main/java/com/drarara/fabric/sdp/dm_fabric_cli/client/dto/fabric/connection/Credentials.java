package com.drarara.fabric.sdp.dm_fabric_cli.client.dto.fabric.connection;

/**
 * Create connection - Request Body - credentialDetails - credentials
 */
public record Credentials(String credentialType, String username, String password) {
}
