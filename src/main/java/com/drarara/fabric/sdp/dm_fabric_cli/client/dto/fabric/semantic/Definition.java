/*
 * Holds a definition as a list of parts; unknown JSON properties are ignored when read.
 */
package com.drarara.fabric.sdp.dm_fabric_cli.client.dto.fabric.semantic;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.drarara.fabric.sdp.dm_fabric_cli.client.dto.fabric.Part;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true) 
public record Definition(List<Part> parts) {
}
