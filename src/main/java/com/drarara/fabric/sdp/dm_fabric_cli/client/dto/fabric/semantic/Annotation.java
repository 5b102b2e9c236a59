package com.drarara.fabric.sdp.dm_fabric_cli.client.dto.fabric.semantic;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Annotation as a name/value pair.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public record Annotation(String name, String value) {
}
