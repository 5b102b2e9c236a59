/*
 * Groups a connection's display name and connectivity type with its connection details and
 * credential details records into one request value.
 */
package com.drarara.fabric.sdp.dm_fabric_cli.client.dto;

import com.drarara.fabric.sdp.dm_fabric_cli.client.dto.fabric.connection.ConnectionDetails;
import com.drarara.fabric.sdp.dm_fabric_cli.client.dto.fabric.connection.CredentialDetails;

public record FabricConnection(
    String displayName,
    String connectivityType,
    ConnectionDetails connectionDetails,
    CredentialDetails credentialDetails
) {
}
