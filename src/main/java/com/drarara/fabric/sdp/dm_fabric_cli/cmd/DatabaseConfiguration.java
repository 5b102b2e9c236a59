/*
 * Groups database user, password and server; credentials count only when user and password are
 * both non-null.
 */
package com.drarara.fabric.sdp.dm_fabric_cli.cmd;

public record DatabaseConfiguration (
	String user,
	String password,
	String server) {	
	
	public boolean hasCredential() {
		return null != user && null != password ;
	}
	
	public boolean hasConnectivity() {
		return null != server;
	}
    
}
