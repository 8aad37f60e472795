/*
 * Parses the 8-byte DAAP header, a four-byte tag followed by a four-byte big-endian content
 * length, both read from the start of the frame buffer. A known tag with a usable length sets the
 * frame's type and content length and marks containers. Anything else sets the type to invd and
 * fails.
 */
package net.evvivo.network.protocol.daap;

import net.evvivo.network.protocol.ByteUtils;
import net.evvivo.network.protocol.FrameBuffer;
import net.evvivo.network.protocol.FrameHeader;

public class DaapFrameHeader extends FrameHeader {

	private static final DaapFrameHeader INSTANCE = new DaapFrameHeader();

	private static final String className = DaapFrameHeader.class.getSimpleName();

	private DaapFrameHeader() {
		super(8);
	}

	@Override
	public final boolean parse(final FrameBuffer frame) {
		byte[] bytes = frame.getFrameBuffer();

		long tagValue = ByteUtils.readInt64(bytes);

		int requestCode = (int) (tagValue >>> 32);
		// The int cast keeps the low 32 bits, so a length with its top bit set comes out negative
		// and is rejected. The upper bound keeps the length plus the 8 header bytes within int
		// range. Example: 6D 73 74 74 00 00 00 04 gives tag mstt with length 4, which is not a
		// container.
		int reqLength = (int) (0xFFFFFFFF & tagValue);

		boolean validHeader;

		if (reqLength < 0 || reqLength > Integer.MAX_VALUE - length) {
			frame.setFrameType(DaapCode.invd.code);
			validHeader = false;
		} else if (DaapCode.containsCode(requestCode)) {
			frame.setFrameType(requestCode);
			DaapCode daapCode = DaapCode.fromCode(requestCode);
			frame.setContentLength(reqLength);
			if (daapCode.codeType == 12) {
				frame.markContainer();
			}
			validHeader = true;
		} else {
			frame.setFrameType(DaapCode.invd.code);
			String.format("unknown code: %d %s", requestCode, new String(bytes, 0, 4));
			validHeader = false;
		}

		return validHeader;
	}

	public static DaapFrameHeader getInstance() {
		return INSTANCE;
	}
}
