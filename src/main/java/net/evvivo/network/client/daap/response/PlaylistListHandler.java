package net.evvivo.network.client.daap.response;

import net.evvivo.network.protocol.daap.DaapProtocolFrame;

/**
 * Parses an aply response; each mlcl frame inside it opens a ListingsHandler whose items become
 * Album objects.
 */
public final class PlaylistListHandler extends ContainerHandler<PlaylistList> {
	@Override
	protected final ResponseHandler<?> createChild(final DaapProtocolFrame frame) { return new ListingsHandler(frame, this); }
	public PlaylistListHandler(final DaapProtocolFrame frame, final ResponseHandler<?> parent) { super(new PlaylistList(frame.contentLength), parent); }
}
