package com.drarara.fabric.sdp.dm_fabric_cli.client.dto.fabric.semantic;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Relationship between two table columns.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public record Relationship(
        String name,
        String crossFilteringBehavior,
        String fromColumn,
        String fromTable,
        boolean isActive,
        String toColumn,
        String toTable) {
}
