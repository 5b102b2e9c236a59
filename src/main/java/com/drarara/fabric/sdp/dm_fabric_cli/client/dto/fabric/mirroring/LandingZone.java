/*
 * Typed landing zone whose settings live in typeProperties.
 */
package com.drarara.fabric.sdp.dm_fabric_cli.client.dto.fabric.mirroring;

public record LandingZone(String type, LandingZoneTypeProperties typeProperties) {
}
