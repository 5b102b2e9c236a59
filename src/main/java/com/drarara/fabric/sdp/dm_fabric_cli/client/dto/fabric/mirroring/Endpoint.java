package com.drarara.fabric.sdp.dm_fabric_cli.client.dto.fabric.mirroring;

/**
 * Object returned by Fabric API once mirroring is enabled, contains the needed information to display to the users for populating the Mirroring layer
 */
public record Endpoint(String connectionString, String id) {
}
