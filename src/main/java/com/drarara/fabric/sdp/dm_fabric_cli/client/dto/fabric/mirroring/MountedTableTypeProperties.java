/*
 * Identifies a mounted table by schema name and table name.
 */
package com.drarara.fabric.sdp.dm_fabric_cli.client.dto.fabric.mirroring;

public record MountedTableTypeProperties(String schemaName, String tableName) {
}
