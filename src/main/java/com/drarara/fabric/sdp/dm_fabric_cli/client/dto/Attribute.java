/*
 * Immutable name, label, documentation and description of one entity attribute.
 */
package com.drarara.fabric.sdp.dm_fabric_cli.client.dto;

public record Attribute(
        String name,
        String label,
        String documentation,
        String description
) {
}
