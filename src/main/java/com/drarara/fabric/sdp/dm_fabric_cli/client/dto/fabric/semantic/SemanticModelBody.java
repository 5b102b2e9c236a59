package com.drarara.fabric.sdp.dm_fabric_cli.client.dto.fabric.semantic;

/**
 * DTO for representing the body of a Semantic Model item in Microsoft Fabric.
 *
 * @param displayName The human-readable name of the Semantic Model.
 * @param description A descriptive summary of the model.
 * @param definition  The definition of the semantic model, as a list of parts.
 */
public record SemanticModelBody(
    String displayName,
    String description,
    Definition definition
) {}
