package net.evvivo.network.client.daap.response;

import net.evvivo.network.protocol.daap.DaapCode;
import net.evvivo.network.protocol.daap.DaapProtocolFrame;

/**
 * Parses Listing fields; minm goes through setTitle so any subclass hook runs.
 */
public final class DatabaseItemHandler extends ListingItemHandler<Listing> {
	public DatabaseItemHandler(final DaapProtocolFrame frame, final ResponseHandler<?> parent) { super(new Listing(frame.contentLength), parent); }

	@Override
	protected final void parseFrame(final DaapProtocolFrame frame) {
		switch (DaapCode.fromCode(frame.frameType)) {
		case mper:
			node.position = frame.readInt32();
			break;

		case minm:
			node.setTitle(frame.readString(frame.contentLength));
			break;

		case mimc:
			node.itemCount = frame.readInt32();
			break;

		case mctc:
			node.containerId = frame.readInt32();
			break;

		case mdbk:
			node.databaseId = frame.readInt32();
			break;

		// The persistent id is read as a signed 32-bit int, so large ids come out negative.
		case aeMk:
			node.persistentId = frame.readInt32();
			break;

		default:
			super.parseFrame(frame);
			break;
		}
	}
}
