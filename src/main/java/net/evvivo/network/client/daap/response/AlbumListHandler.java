/*
 * Walks the mlcl listing inside an aply response and opens an AlbumHandler for each mlit item; the
 * mlit dispatch itself lives in ListingHandler.
 */
package net.evvivo.network.client.daap.response;

import net.evvivo.network.protocol.daap.DaapProtocolFrame;

public final class AlbumListHandler extends ListingHandler {
	@Override
	protected final ResponseHandler<?> createChild(final DaapProtocolFrame frame) { return new AlbumHandler(frame, this); }

	public AlbumListHandler(final DaapProtocolFrame frame, final ResponseHandler<?> parent) { super(frame, parent); }
}
