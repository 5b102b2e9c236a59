/*
 * Top-level mirrored database body wrapping a single Properties value.
 */
package com.drarara.fabric.sdp.dm_fabric_cli.client.dto.fabric.mirroring;

public record MirroredDatabaseBody(Properties properties) {
}
