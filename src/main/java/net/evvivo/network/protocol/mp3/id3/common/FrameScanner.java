package net.evvivo.network.protocol.mp3.id3.common;

import net.evvivo.network.protocol.mp3.id3.frames.ID3Frame;
import net.evvivo.network.protocol.mp3.id3.v22.ID3v22Frame;
import net.evvivo.network.protocol.mp3.id3.v23.ID3v23Frame;
import net.evvivo.network.protocol.mp3.id3.v24.ID3v24Frame;

/**
 * Walks the frames of an ID3v2 tag of the given major version, starting at offset.
 */
public class FrameScanner {

	private final int majorVersion;
	private final byte[] data;
	private final int offset;

	public FrameScanner(final int majorVersion, final byte[] data, final int offset) {
		this.majorVersion = majorVersion;
		this.data = data;
		this.offset = offset;
	}

	/**
	 * Returns the offset of the first frame with the id, or -1 when there is none before the
	 * padding or the end of the tag.
	 */
	public final int findFrame(final String id) {
		int position = offset;

		// A zero byte where an id would start is padding and ends the walk. position >= 0 also
		// ends it when a huge size wraps the sum below zero.
		while (position >= 0 && position < data.length && data[position] != 0) {
			final ID3Frame frame = frameAt(position);
			// the body's length is read only once the header is known to fit
			if (position + frame.getHeaderLength() > data.length || frame.getBodyLength() < 0) {
				// A negative body length would move the walk backwards, so it stops here.
				break;
			}
			// The id compares exactly and case-sensitively: three letters for version 2, four
			// otherwise.
			if (frame.getId().equals(id)) {
				return position;
			}
			// E.g. a v2.3 frame at 10 with a 100 byte body puts the next frame at 120.
			position += frame.getHeaderLength() + frame.getBodyLength();
		}
		return -1;
	}

	private ID3Frame frameAt(final int position) {
		// Any major version other than 2 and 3 is read as v2.4.
		switch (majorVersion) {
		case 2:
			return new ID3v22Frame(data, position);
		case 3:
			return new ID3v23Frame(data, position);
		default:
			return new ID3v24Frame(data, position);
		}
	}
}
