package com.drarara.fabric.sdp.dm_fabric_cli.client.dto.fabric.semantic;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.List;

/**
 * Column Definition.
 *
 * @param description read with {@link MultiLineStringDeserializer}
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public record Column(
        String name,
        List<Annotation> annotations,
        String dataType,
        String formatString,
        @JsonDeserialize(using = MultiLineStringDeserializer.class) String description,
        String lineageTag,
        String sourceColumn,
        String sourceLineageTag,
        String sourceProviderType,
        String summarizeBy) {
}
