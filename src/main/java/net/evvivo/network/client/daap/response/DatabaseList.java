/*
 * Node for a top-level avdb response; it carries the Container counts and flags and reports the
 * avdb code.
 */
package net.evvivo.network.client.daap.response;

import net.evvivo.network.protocol.daap.DaapCode;

public final class DatabaseList extends Container {
	public DatabaseList(final int length) { super(length); }
	@Override
	public final int getCode() { return DaapCode.avdb.code; }
}
