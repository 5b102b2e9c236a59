package com.drarara.fabric.sdp.dm_fabric_cli.client.dto.fabric.semantic;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Model Definition.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public record Model(
        List<Annotation> annotations,
        String collation,
        String culture,
        DataAccessOptions dataAccessOptions,
        @JsonProperty("defaultPowerBIDataSourceVersion") String defaultPowerBIDataSourceVersion,
        List<Expression> expressions,
        List<Relationship> relationships,
        String sourceQueryCulture,
        List<Table> tables) {
}
