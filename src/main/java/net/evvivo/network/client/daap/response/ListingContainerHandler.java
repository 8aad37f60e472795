package net.evvivo.network.client.daap.response;

import net.evvivo.network.protocol.daap.DaapProtocolFrame;

/**
 * Creates a DatabaseItemHandler for each mlit in a database list.
 */
public final class ListingContainerHandler extends ListingHandler {
	@Override
	protected final ResponseHandler<?> createChild(final DaapProtocolFrame frame) { return new DatabaseItemHandler(frame, this); }
	public ListingContainerHandler(final DaapProtocolFrame frame, final ResponseHandler<?> parent) { super(frame, parent); }
}
