package net.evvivo.network.protocol.mp3.id3.v24;

import java.util.Arrays;

import net.evvivo.network.protocol.mp3.id3.ID3ProtocolHandler;
import net.evvivo.network.protocol.mp3.id3.frames.ID3Frame;

/**
 * Reads the picture of an ID3v2.4 APIC frame, which has the v2.3 layout; a group id and a data
 * length come before it, and an unsynchronized body is restored first. Compressed or encrypted
 * frames give null.
 */
public class FrameDataReader {

	private final ID3v24Frame frame;
	private final byte[] data;

	public FrameDataReader(final byte[] data, final int offset) {
		this.data = data;
		this.frame = new ID3v24Frame(data, offset);
	}

	public final byte[] getData() {
		final int flags = data[frame.getBodyOffset() - 1];
		// 0x08 is compression and 0x04 is encryption.
		if ((flags & 0x0C) != 0) {
			return null;
		}

		int position = frame.getBodyOffset();
		int end = Math.min(position + frame.getBodyLength(), data.length);
		// 0x40: a one byte group id.
		if ((flags & 0x40) != 0) {
			position++;
		}
		// 0x01: a four byte data length indicator.
		if ((flags & 0x01) != 0) {
			position += 4;
		}
		// A copy, so undoing the unsynchronization touches only this frame's body.
		byte[] body = Arrays.copyOfRange(data, position, end);
		// 0x02: the body is unsynchronized.
		if ((flags & 0x02) != 0 && body.length != 0) {
			final ID3ProtocolHandler.UnsyncBuffer buffer = ID3ProtocolHandler.unsynchronize(body, 0, 0, body.length);
			body = Arrays.copyOf(buffer.data, buffer.length);
		}

		end = body.length;
		final byte encoding = body[0];
		// Starts at 1, past the encoding byte. The MIME type is ISO-8859-1, so it ends with one
		// zero byte.
		position = ID3Frame.skipText(body, 1, end, (byte) 0);
		position++;
		position = ID3Frame.skipText(body, position, end, encoding);
		return Arrays.copyOfRange(body, position, end);
	}
}
