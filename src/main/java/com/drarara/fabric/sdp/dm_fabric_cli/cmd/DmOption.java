/*
 * Groups entity and view-type filters with flags for builtin and binary attributes.
 */
package com.drarara.fabric.sdp.dm_fabric_cli.cmd;

import java.util.List;

public record DmOption(
	List<String > entitiesToFilter,
	List<String> entityViewTypes, 
	boolean includeBuiltinAttributes, boolean includeBinaryAttributes) {
    
}
