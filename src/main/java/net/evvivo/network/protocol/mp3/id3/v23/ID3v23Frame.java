package net.evvivo.network.protocol.mp3.id3.v23;

import net.evvivo.network.protocol.ByteUtils;
import net.evvivo.network.protocol.mp3.id3.frames.ID3Frame;

/**
 * ID3v2.3 frame: a four letter id, a four byte size and two flag bytes.
 */
public class ID3v23Frame extends ID3Frame {

	public ID3v23Frame(final byte[] data, final int offset) {
		super(data, offset);
	}

	@Override
	public final int getHeaderLength() {
		return 10;
	}

	@Override
	public final int getBodyLength() {
		// A plain 32-bit size at offset + 4, not sync-safe as in v2.4.
		return ByteUtils.readInt32(data, offset + 4);
	}

	@Override
	protected final int getIdLength() {
		return 4;
	}
}
