/*
 * Pairs a database server with a database name.
 */
package com.drarara.fabric.sdp.dm_fabric_cli.client.dto;

public record DatabaseConnectionDetails(
    String server,
    String database
) {
}
