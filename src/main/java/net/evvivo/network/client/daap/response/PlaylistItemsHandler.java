/*
 * Parses an apso or adbs response. ContainerHandler reads the counts, and each mlcl frame opens a
 * TrackListHandler whose items become Track objects.
 */
package net.evvivo.network.client.daap.response;

import net.evvivo.network.protocol.daap.DaapProtocolFrame;

public final class PlaylistItemsHandler extends ContainerHandler<PlaylistItems> {
	@Override
	protected final ResponseHandler<?> createChild(final DaapProtocolFrame frame) { return new TrackListHandler(frame, this); }
	public PlaylistItemsHandler(final DaapProtocolFrame frame, final ResponseHandler<?> parent) { super(new PlaylistItems(frame.contentLength), parent); }
}
