/*
 * Parses an avdb response. ContainerHandler reads its counts, and each mlcl frame opens a
 * ListingContainerHandler whose mlit items become Listing objects through DatabaseItemHandler.
 */
package net.evvivo.network.client.daap.response;

import net.evvivo.network.protocol.daap.DaapProtocolFrame;

public final class DatabaseListHandler extends ContainerHandler<DatabaseList> {
	@Override
	protected final ResponseHandler<?> createChild(final DaapProtocolFrame frame) {
		return new ListingContainerHandler(frame, this);
	}
	public DatabaseListHandler(final DaapProtocolFrame frame, final ResponseHandler<?> parent) { super(new DatabaseList(frame.contentLength), parent); }
}
