/*
 * Walks the mlcl listing inside an apso or adbs response, opening a TrackHandler for each mlit so
 * every entry becomes a Track.
 */
package net.evvivo.network.client.daap.response;

import net.evvivo.network.protocol.daap.DaapProtocolFrame;

public final class TrackListHandler extends ListingHandler {
	@Override
	protected final ResponseHandler<?> createChild(final DaapProtocolFrame frame) { return new TrackHandler(frame, this); }

	public TrackListHandler(final DaapProtocolFrame frame, final ResponseHandler<?> parent) { super(frame, parent); }
}
