/*
 * Combines the source, the target and the list of tables to mount.
 */
package com.drarara.fabric.sdp.dm_fabric_cli.client.dto.fabric.mirroring;

import java.util.List;

public record Properties(Source source, Target target, List<MountedTable> mountedTables) {

}
