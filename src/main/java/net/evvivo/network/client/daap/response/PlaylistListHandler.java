package net.evvivo.network.client.daap.response;

import net.evvivo.network.protocol.daap.DaapProtocolFrame;

/**
 * Parses an aply response; each mlcl frame inside it opens an AlbumListHandler whose items become
 * Album objects.
 */
public final class PlaylistListHandler extends ContainerHandler<PlaylistList> {
	@Override
	protected final ResponseHandler<?> createChild(final DaapProtocolFrame frame) { return new AlbumListHandler(frame, this); }
	public PlaylistListHandler(final DaapProtocolFrame frame, final ResponseHandler<?> parent) { super(new PlaylistList(frame.contentLength), parent); }
}
