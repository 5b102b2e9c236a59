/*
 * Typed target whose settings live in TargetTypeProperties.
 */
package com.drarara.fabric.sdp.dm_fabric_cli.client.dto.fabric.mirroring;

public record Target(String type, TargetTypeProperties typeProperties) {
}
