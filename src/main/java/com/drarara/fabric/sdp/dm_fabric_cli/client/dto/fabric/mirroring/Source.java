/*
 * Typed source whose settings live in SourceTypeProperties.
 */
package com.drarara.fabric.sdp.dm_fabric_cli.client.dto.fabric.mirroring;

public record Source(String type, SourceTypeProperties typeProperties) {
}
