/*
 * Named link to another entity's attribute, flagged as mandatory or not.
 */
package com.drarara.fabric.sdp.dm_fabric_cli.client.dto;

public record Reference(String name, boolean mandatory, String referencedEntity, String referencedAttribute) {
}
