package net.evvivo.network.protocol.mp3.id3.v22;

import net.evvivo.network.protocol.ByteUtils;
import net.evvivo.network.protocol.mp3.id3.frames.ID3Frame;

/**
 * ID3v2.2 frame: a three letter id and a three byte size.
 */
public class ID3v22Frame extends ID3Frame {

	public ID3v22Frame(final byte[] data, final int offset) {
		super(data, offset);
	}

	@Override
	public final int getHeaderLength() {
		// Three id bytes and three size bytes, with no flag bytes.
		return 6;
	}

	@Override
	public final int getBodyLength() {
		// The size follows the id at offset + 3: three big-endian bytes, at most 16777215.
		return ByteUtils.readBigEndianInt(data, offset + 3, 3);
	}

	@Override
	protected final int getIdLength() {
		return 3;
	}
}
