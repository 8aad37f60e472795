/*
 * Fills an Album from the frames nested in one mlit of a playlist listing. Each recognized code
 * writes one field, and other codes pass to ListingItemHandler for miid and then to
 * ResponseHandler.
 */
package net.evvivo.network.client.daap.response;

import net.evvivo.network.protocol.daap.DaapCode;
import net.evvivo.network.protocol.daap.DaapProtocolFrame;

/**
 * Parses playlist items inside an aply listing; mimc is read as itemCount and mper as persistentId.
 */
public final class AlbumHandler extends ListingItemHandler<Album> {
	public AlbumHandler(final DaapProtocolFrame frame, final ResponseHandler<?> parent) { super(new Album(frame.contentLength), parent); }

	@Override
	protected final void parseFrame(final DaapProtocolFrame frame) {
		switch (DaapCode.fromCode(frame.frameType)) {
		case mper:
			node.persistentId = frame.readInt32();
			break;

		case minm:
			node.setTitle(frame.readString(frame.contentLength));
			break;

		case mimc:
			node.itemCount = frame.readInt32();
			break;

		case aePS:
			node.sortOrder = frame.readByte();
			break;

		// aeSP and abpl count by presence only: their content is not read, and an album without
		// them keeps false.
		case aeSP:
			node.smartPlaylist = true;
			break;

		case abpl:
			node.basePlaylist = true;
			break;

		case mpco:
			node.parentContainerId = frame.readInt32();
			break;

		default:
			super.parseFrame(frame);
		}
	}
}
