/*
 * One table's name, label, description, its tableType matched against view types, and its columns.
 */
package com.drarara.fabric.sdp.dm_fabric_cli.client.dto;

import java.util.List;

public record PhysicalTable(
    String name,
    String label,
    String description,
    String tableType,
    List<Column> columns
) {
}
