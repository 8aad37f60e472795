// Stands in for a DAAP music share: writes DMAP-tagged answers, each element a 4-byte code, a
// 4-byte big-endian content length and the content (integers big-endian, strings UTF-8, a
// container's content being its child elements).
package net.evvivo.standin.daap;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

final class Dmap {

	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	Dmap add(final String code, final byte[] content) {
		out.writeBytes(code.getBytes(StandardCharsets.US_ASCII));
		out.writeBytes(ByteBuffer.allocate(4).putInt(content.length).array());
		out.writeBytes(content);
		return this;
	}

	Dmap u8(final String code, final int value) {
		return add(code, new byte[] { (byte) value });
	}

	Dmap u16(final String code, final int value) {
		return add(code, ByteBuffer.allocate(2).putShort((short) value).array());
	}

	Dmap u32(final String code, final long value) {
		return add(code, ByteBuffer.allocate(4).putInt((int) value).array());
	}

	Dmap u64(final String code, final long value) {
		return add(code, ByteBuffer.allocate(8).putLong(value).array());
	}

	/** Three numbers as a version: 16 bits major, 8 bits minor, 8 bits patch. */
	Dmap version(final String code, final int major, final int minor, final int patch) {
		return add(code, ByteBuffer.allocate(4).putShort((short) major).put((byte) minor).put((byte) patch).array());
	}

	/** A string; left out when there is none. */
	Dmap string(final String code, final String value) {
		return value == null || value.isEmpty() ? this : add(code, value.getBytes(StandardCharsets.UTF_8));
	}

	Dmap container(final String code, final Dmap children) {
		return add(code, children.bytes());
	}

	byte[] bytes() {
		return out.toByteArray();
	}
}
