/*
 * Source of a mounted table, holding only its type properties.
 */
package com.drarara.fabric.sdp.dm_fabric_cli.client.dto.fabric.mirroring;

public record MountedTableSource(MountedTableTypeProperties typeProperties) {
}
