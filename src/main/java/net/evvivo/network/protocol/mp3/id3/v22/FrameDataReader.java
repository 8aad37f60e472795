package net.evvivo.network.protocol.mp3.id3.v22;

import java.util.Arrays;

import net.evvivo.network.protocol.mp3.id3.frames.ID3Frame;

/**
 * Reads the picture of an ID3v2.2 PIC frame: text encoding, a three letter image format, the
 * picture type and a description come before the image bytes.
 */
public class FrameDataReader {

	private final ID3v22Frame frame;
	private final byte[] data;

	public FrameDataReader(final byte[] data, final int offset) {
		this.data = data;
		this.frame = new ID3v22Frame(data, offset);
	}

	public final byte[] getData() {
		int position = frame.getBodyOffset();
		// Clamped so a size past the data reads only what is there.
		final int end = Math.min(position + frame.getBodyLength(), data.length);
		final byte encoding = data[position];

		// One encoding byte, three format letters and one picture type byte. E.g. a body at 16
		// puts the description at 21.
		position += 1 + 3 + 1;
		position = ID3Frame.skipText(data, position, end, encoding);
		return Arrays.copyOfRange(data, position, end);
	}
}
