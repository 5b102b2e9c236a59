package com.drarara.fabric.sdp.dm_fabric_cli.client.dto;

/**
 * This object is used to display the minimum relevant information to the user about an existing mirroring.
 */
public record DisplayFabricMirroring(String displayName, String description, String id) {
}
