/*
 * Wraps a single datasource URL as an immutable value.
 */
package com.drarara.fabric.sdp.dm_fabric_cli.client.dto;

public record Datasource(String url) {

}
