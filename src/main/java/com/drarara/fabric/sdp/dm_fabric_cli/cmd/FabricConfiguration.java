/*
 * Groups Fabric connection, workspace id, mirror and semantic model names for deployment.
 */
package com.drarara.fabric.sdp.dm_fabric_cli.cmd;

public record FabricConfiguration(String connectionName, String workspaceId, String databaseMirrorName,
        String semanticModelName) {
 }
