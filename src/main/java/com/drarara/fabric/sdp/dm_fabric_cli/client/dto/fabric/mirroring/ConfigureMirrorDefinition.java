package com.drarara.fabric.sdp.dm_fabric_cli.client.dto.fabric.mirroring;

import com.drarara.fabric.sdp.dm_fabric_cli.client.dto.fabric.Part;

import java.util.List;

/**
 * Definition of the body to create a Mirroring in Fabric
 */
public record ConfigureMirrorDefinition(List<Part> parts) {
}
