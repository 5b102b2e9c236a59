package com.drarara.fabric.sdp.dm_fabric_cli.client.dto.fabric.connection;

/**
 * Create connection - Request Body - connectionDetails - parameters
 */
public record Parameter(String dataType, String name, String value) {
}
