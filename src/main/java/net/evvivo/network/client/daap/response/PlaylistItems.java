/*
 * Node for a top-level apso or adbs response. RootHandler builds both kinds through
 * PlaylistItemsHandler, so both report the apso code.
 */
package net.evvivo.network.client.daap.response;

import net.evvivo.network.protocol.daap.DaapCode;

public final class PlaylistItems extends Container {
	public PlaylistItems(final int length) { super(length); }
	@Override
	public final int getCode() { return DaapCode.apso.code; }
}
