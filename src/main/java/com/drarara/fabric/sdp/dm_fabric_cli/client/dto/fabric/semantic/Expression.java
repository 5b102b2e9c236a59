package com.drarara.fabric.sdp.dm_fabric_cli.client.dto.fabric.semantic;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

/**
 * M Expression.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public record Expression(
        String name,
        List<Annotation> annotations,
        List<String> expression,
        String kind,
        String lineageTag) {
}
