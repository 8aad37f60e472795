package net.evvivo.network.client.daap.response;

import net.evvivo.network.protocol.daap.DaapProtocolFrame;

/**
 * Creates a ListingHandler2 for each mlit in a database list.
 */
public final class ListingContainerHandler extends ListingHandler {
	@Override
	protected final ResponseHandler<?> createChild(final DaapProtocolFrame frame) { return new ListingHandler2(frame, this); }
	public ListingContainerHandler(final DaapProtocolFrame frame, final ResponseHandler<?> parent) { super(frame, parent); }
}
