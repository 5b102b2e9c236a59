package com.drarara.fabric.sdp.dm_fabric_cli.client.dto.fabric;

/**
 * Part of the body to create a Mirroring in Fabric
 */
public record Part(String path, String payload, String payloadType) {
}
