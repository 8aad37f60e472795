/*
 * Node for a top-level aply response, carrying the Container counts and flags; its playlists are
 * parsed as Album items.
 */
package net.evvivo.network.client.daap.response;

import net.evvivo.network.protocol.daap.DaapCode;

public final class PlaylistList extends Container {
	public PlaylistList(final int length) { super(length); }
	@Override
	public final int getCode() { return DaapCode.aply.code; }
}
