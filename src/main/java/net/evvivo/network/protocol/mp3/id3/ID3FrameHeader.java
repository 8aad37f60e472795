/*
 * Recognises an ID3v2 tag header and records the tag size as the buffer's content length, with
 * frame type 0.
 */
package net.evvivo.network.protocol.mp3.id3;

import net.evvivo.network.protocol.ByteUtils;
import net.evvivo.network.protocol.FrameBuffer;
import net.evvivo.network.protocol.FrameHeader;

public class ID3FrameHeader extends FrameHeader {

	private static final long	serialVersionUID	= -8713719755020006064L;
	private static final ID3FrameHeader	INSTANCE			= new ID3FrameHeader();
	
	private ID3FrameHeader() {
		super(10);
	}
	
	public static final ID3FrameHeader getInstance() { return INSTANCE; }

	@Override
	public final boolean parse(FrameBuffer frameBuffer) {
		boolean headerFound = true;

		byte data[] = frameBuffer.getFrameBuffer();

		// Byte 0 is left to handler selection. The size at offset 6 is syncsafe, 7 bits per byte,
		// so 00 00 02 01 gives 257. It is stored as is, because it does not include the 10 header
		// bytes.
		if ( data[1] == 0x44 && data[2] == 0x33) {
		
			int fsize = ByteUtils.readSyncSafeInt(frameBuffer.getFrameBuffer(), 6);
			frameBuffer.setContentLength(fsize);
			frameBuffer.setFrameType(0);
			
		} else {
			headerFound = false;
		}
		
		return headerFound;
	}
	
	public static byte getMajorVersion(byte[] data) {
		return data[3];
	}

	public static short getFlags(byte[] data)  {
		return ByteUtils.readUInt8(data, 5);
	}
}
