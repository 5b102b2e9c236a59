/*
 * Minimal connection fields shown to the user.
 */
package com.drarara.fabric.sdp.dm_fabric_cli.client.dto;

/**
 * This object is used to display the minimum relevant information to the user about an existing connection.
 */
public record DisplayFabricConnection(String displayName, String path, String id) {
    /**
     * Shared instance whose three fields are all null; records compare by value, so it equals any
     * other all-null instance.
     */
    public static final DisplayFabricConnection NULL = new DisplayFabricConnection(null, null, null);
}
