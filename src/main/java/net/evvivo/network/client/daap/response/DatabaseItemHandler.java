/*
 * Fills a Listing from the frames nested in one mlit of a database list. Each recognized code is
 * stored in its field, and any other code passes to ListingItemHandler for miid and then to
 * ResponseHandler.
 */
package net.evvivo.network.client.daap.response;

import net.evvivo.network.protocol.daap.DaapCode;
import net.evvivo.network.protocol.daap.DaapProtocolFrame;

public final class DatabaseItemHandler extends ListingItemHandler<Listing> {
	public DatabaseItemHandler(final DaapProtocolFrame frame, final ResponseHandler<?> parent) { super(new Listing(frame.contentLength), parent); }

	@Override
	protected final void parseFrame(final DaapProtocolFrame frame) {
		switch (DaapCode.fromCode(frame.frameType)) {
		case mper:
			node.persistentId = frame.readInt32();
			break;

		case minm:
			node.setTitle(frame.readString(frame.contentLength));
			break;

		// mimc and mctc are separate counts, kept in itemCount and containerCount.
		case mimc:
			node.itemCount = frame.readInt32();
			break;

		case mctc:
			node.containerCount = frame.readInt32();
			break;

		case mdbk:
			node.databaseId = frame.readInt32();
			break;

		// The media kind is read as a signed 32-bit int, so large values come out negative.
		case aeMk:
			node.mediaKind = frame.readInt32();
			break;

		default:
			super.parseFrame(frame);
			break;
		}
	}
}
