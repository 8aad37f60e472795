/*
 * Holds a server's versions, limits and capabilities from an msrv response. ServerInfoHandler sets
 * each boolean to true when its frame is present, and otherwise it stays false.
 */
package net.evvivo.network.client.daap.response;

import net.evvivo.network.protocol.daap.DaapCode;

public final class ServerInfo extends Record {
	/**
	 * Null until an apro frame fills daapVersion or an mpro frame fills dmapVersion.
	 */
	Version daapVersion;
	Version dmapVersion;
	int timeoutInterval;
	int databaseCount;
	int protocolVersion;
	public String serverName;
	short authMethod;
	short extendedVersion;
	short groupFlags;
	boolean supportsExtensions;
	boolean supportsIndex;
	public boolean supportsBrowse;
	boolean supportsQuery;
	public boolean supportsPersistentIds;
	boolean loginRequired;
	boolean supportsAutologout;
	public boolean supportsUpdate;
	public boolean supportsResolve;

	public ServerInfo(final int length) { super(length); }
	@Override
	public final int getCode() { return DaapCode.msrv.code; }
}
