/*
 * Fills a Track from the frames nested in one mlit of an apso or adbs response. Strings are read
 * using the frame's content length, and numbers are read at fixed widths.
 */
package net.evvivo.network.client.daap.response;

import net.evvivo.network.protocol.daap.DaapCode;
import net.evvivo.network.protocol.daap.DaapProtocolFrame;

public final class TrackHandler extends ListingItemHandler<Track> {
	public TrackHandler(final DaapProtocolFrame frame, final ResponseHandler<?> parent) { super(new Track(frame.contentLength), parent); }

	@Override
	protected final void parseFrame(final DaapProtocolFrame frame) {
		switch (DaapCode.fromCode(frame.frameType)) {
		case mikd:
			node.itemKind = frame.readByte();
			break;

		case mcti:
			node.containerItemId = frame.readInt32();
			break;

		case minm:
			node.setTitle(frame.readString(frame.contentLength));
			break;

		case asar:
			node.artistName = frame.readString(frame.contentLength);
			break;

		// compilation is true only when the byte is exactly 1; 0 or any other value gives false.
		case asco:
			node.compilation = frame.readByte() == 1;
			break;

		case asaa:
			node.albumArtistName = frame.readString(frame.contentLength);
			break;

		case astm:
			node.duration = frame.readInt32();
			break;

		// Year, track number, disc number and bitrate are read as 16-bit values.
		case asyr:
			node.year = frame.readInt16();
			break;

		case asal:
			node.albumName = frame.readString(frame.contentLength);
			break;

		case asfm:
			node.format = frame.readString(frame.contentLength);
			break;

		case astn:
			node.trackNumber = frame.readInt16();
			break;

		case asdn:
			node.discNumber = frame.readInt16();
			break;

		case asgn:
			node.genre = frame.readString(frame.contentLength);
			break;

		case asur:
			node.rating = frame.readByte();
			break;

		case assz:
			node.size = frame.readInt32();
			break;

		case asbr:
			node.bitrate = frame.readInt16();
			break;

		// These codes are accepted and dropped without reading, so they never reach
		// ResponseHandler.parseFrame.
		case asdk:
		case assn:
		case assa:
		case assu:
		case assl:
		case assc:
		case aeMk:
			break;

		// Remaining codes go to ListingItemHandler for miid, then to ResponseHandler.
		default:
			super.parseFrame(frame);
		}
	}
}
