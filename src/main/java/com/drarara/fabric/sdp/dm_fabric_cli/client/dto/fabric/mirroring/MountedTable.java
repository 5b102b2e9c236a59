package com.drarara.fabric.sdp.dm_fabric_cli.client.dto.fabric.mirroring;

/**
 * Object to send to Fabric API to create the Mirroring
 */
public record MountedTable(MountedTableSource source) {
}
