/*
 * Points to data by name, datasource, schema and database, tagged with one of two database types.
 */
package com.drarara.fabric.sdp.dm_fabric_cli.client.dto;

public record DataLocation(
        String name,
        String datasourceName,
        String databaseSchema,
        DatabaseType dbType,
        String databaseName
) {

    public enum DatabaseType {
        SQLSERVER,
        POSTGRESQL,
    }
}
