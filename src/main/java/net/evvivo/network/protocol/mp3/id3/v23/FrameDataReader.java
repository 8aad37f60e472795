package net.evvivo.network.protocol.mp3.id3.v23;

import java.util.Arrays;

import net.evvivo.network.protocol.mp3.id3.frames.ID3Frame;

/**
 * Reads the picture of an ID3v2.3 APIC frame: text encoding, a MIME type, the picture type and a
 * description come before the image bytes. Compressed or encrypted frames give null.
 */
public class FrameDataReader {

	private final ID3v23Frame frame;
	private final byte[] data;

	public FrameDataReader(final byte[] data, final int offset) {
		this.data = data;
		this.frame = new ID3v23Frame(data, offset);
	}

	public final byte[] getData() {
		// The second flag byte is the last header byte, just before the body.
		final int flags = data[frame.getBodyOffset() - 1];
		// 0x80 is compression and 0x40 is encryption. Either leaves the picture unreadable as
		// stored.
		if ((flags & 0xC0) != 0) {
			return null;
		}

		int position = frame.getBodyOffset();
		final int end = Math.min(position + frame.getBodyLength(), data.length);
		// the group id comes first
		if ((flags & 0x20) != 0) {
			position++;
		}
		final byte encoding = data[position++];

		// The MIME type is always ISO-8859-1, so it ends with one zero byte whatever the encoding.
		position = ID3Frame.skipText(data, position, end, (byte) 0);
		// Skips the picture type byte.
		position++;
		position = ID3Frame.skipText(data, position, end, encoding);
		return Arrays.copyOfRange(data, position, end);
	}
}
