/*
 * Target settings: default schema, format, and retention period in days.
 */
package com.drarara.fabric.sdp.dm_fabric_cli.client.dto.fabric.mirroring;

public record TargetTypeProperties(String defaultSchema, String format, int retentionInDays) {
}
