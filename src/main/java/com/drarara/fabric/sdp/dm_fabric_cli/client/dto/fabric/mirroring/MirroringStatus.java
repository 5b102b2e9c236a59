/*
 * Mirroring status string paired with an error code and message.
 */
package com.drarara.fabric.sdp.dm_fabric_cli.client.dto.fabric.mirroring;

public record MirroringStatus(String status, String errorCode, String errorMessage) {
}
