package com.drarara.fabric.sdp.dm_fabric_cli.client.dto.fabric.semantic;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.List;

/**
 * Table Definition.
 *
 * @param description read with {@link MultiLineStringDeserializer}
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public record Table(
        String name,
        @JsonDeserialize(using = MultiLineStringDeserializer.class) String description,
        List<Annotation> annotations,
        List<Column> columns,
        String lineageTag,
        List<Partition> partitions,
        String sourceLineageTag) {
}
