package com.drarara.fabric.sdp.dm_fabric_cli.client.dto.fabric.connection;

import java.util.List;

/**
 * Create connection - Request Body - connectionDetails
 */
public record ConnectionDetails(String type, String creationMethod, List<Parameter> parameters) {
}
