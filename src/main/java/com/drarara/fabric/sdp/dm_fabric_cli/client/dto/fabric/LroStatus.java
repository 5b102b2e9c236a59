/*
 * Status string returned together with an error code and message.
 */
package com.drarara.fabric.sdp.dm_fabric_cli.client.dto.fabric;

public record LroStatus(String status, String errorCode, String errorMessage) {
}
