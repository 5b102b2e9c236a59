package com.drarara.fabric.sdp.dm_fabric_cli.client.dto.fabric.mirroring;

/**
 * Body to send to Fabric to create a new Fabric Mirroring
 */
public record ConfigureMirrorBody(String displayName, String description, ConfigureMirrorDefinition definition) {
}
