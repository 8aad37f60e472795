package net.evvivo.network.protocol.mp3.id3.v24;

import net.evvivo.network.protocol.ByteUtils;
import net.evvivo.network.protocol.mp3.id3.frames.ID3Frame;

/**
 * ID3v2.4 frame: a four letter id, a sync-safe four byte size and two flag bytes.
 */
public class ID3v24Frame extends ID3Frame {

	public ID3v24Frame(final byte[] data, final int offset) {
		super(data, offset);
	}

	@Override
	public final int getHeaderLength() {
		return 10;
	}

	@Override
	public final int getBodyLength() {
		// Sync-safe: seven bits per byte, at most 268435455. E.g. bytes 00 00 02 01 give 2 * 128 +
		// 1 = 257.
		return ByteUtils.readSyncSafeInt(data, offset + 4);
	}

	@Override
	protected final int getIdLength() {
		return 4;
	}
}
