/*
 * Declares no components, so all instances are equal to each other.
 */
package com.drarara.fabric.sdp.dm_fabric_cli.client.dto.fabric.mirroring;

public record LandingZoneTypeProperties() {
}
