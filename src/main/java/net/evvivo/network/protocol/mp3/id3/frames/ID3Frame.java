package net.evvivo.network.protocol.mp3.id3.frames;

import java.nio.charset.StandardCharsets;

/**
 * A frame of an ID3v2 tag, read at offset in the tag's bytes: an id, the body size and flags,
 * then the body.
 */
public abstract class ID3Frame {

	protected final byte[] data;
	protected final int offset;

	protected ID3Frame(final byte[] data, final int offset) {
		this.data = data;
		this.offset = offset;
	}

	public abstract int getHeaderLength();

	public abstract int getBodyLength();

	protected abstract int getIdLength();

	public final String getId() {
		// ISO-8859-1 maps each byte to one char, so the id has exactly getIdLength chars.
		return new String(data, offset, getIdLength(), StandardCharsets.ISO_8859_1);
	}

	public final int getBodyOffset() {
		return offset + getHeaderLength();
	}

	/**
	 * Skips a text field and its terminator: one zero byte, or two for the UTF-16 encodings 1 and
	 * 2. Returns the offset after the terminator.
	 */
	public static int skipText(final byte[] data, int position, final int end, final byte encoding) {
		// Encodings 0 (ISO-8859-1) and 3 (UTF-8) end with a single zero byte.
		final boolean wide = encoding == 1 || encoding == 2;

		while (position < end) {
			if (!wide) {
				if (data[position++] == 0) {
					return position;
				}
			} else {
				// Wide text is read in aligned pairs from the start, so zeros split across two
				// characters do not end it.
				if (position + 1 < end && data[position] == 0 && data[position + 1] == 0) {
					return position + 2;
				}
				position += 2;
			}
		}
		// No terminator before end: the rest of the body counts as text.
		return end;
	}
}
