/*
 * Source settings: a connection reference string plus its landing zone.
 */
package com.drarara.fabric.sdp.dm_fabric_cli.client.dto.fabric.mirroring;

public record SourceTypeProperties(String connection, LandingZone landingZone) {
}
