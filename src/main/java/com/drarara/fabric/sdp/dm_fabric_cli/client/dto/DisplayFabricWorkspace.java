package com.drarara.fabric.sdp.dm_fabric_cli.client.dto;

/**
 * This object is used to display the minimum relevant information to the user about an existing workspace.
 */
public record DisplayFabricWorkspace(
        String displayName,
        String id
) {
}
