/*
 * Handles ID3v2 tags. ID3FrameHeader supplies the tag size. unsynchronize undoes
 * unsynchronisation. getPictureFrame scans the frames after the tag header and any extended header
 * for the picture frame. decodeFrameData passes a frame to the v2.2, v2.3 or v2.4 reader chosen by
 * the major version in byte 3.
 */
package net.evvivo.network.protocol.mp3.id3;

import java.io.Serializable;

import net.evvivo.network.protocol.BaseFrameHandler;
import net.evvivo.network.protocol.ByteUtils;
import net.evvivo.network.protocol.FrameHeader;
import net.evvivo.network.protocol.mp3.id3.common.FrameScanner;
import net.evvivo.network.protocol.mp3.id3.v22.FrameDataReader;

public class ID3ProtocolHandler extends BaseFrameHandler implements Serializable {

	private static final long	serialVersionUID	= -3926942992864314876L;
	private static final String TAG = ID3ProtocolHandler.class.getSimpleName();
	private static final ID3ProtocolHandler INSTANCE = new ID3ProtocolHandler();
	
	@Override
	public final FrameHeader getFrameHeader() {
		return ID3FrameHeader.getInstance();
	}
	
	private ID3ProtocolHandler() {
	}
	
	public static final ID3ProtocolHandler getInstance() {
		return INSTANCE;
	}

	public static ID3FrameHeader getHeaderInstance() {
		return ID3FrameHeader.getInstance();
	}
	
	public static int getMajorVersion(byte[] data) {
		return ID3FrameHeader.getMajorVersion(data);
	}
	
	/**
	 * Copies the data up to {@code first}, then drops every zero byte that follows a 0xFF byte.
	 */
	public static UnsyncBuffer unsynchronize(byte[] data,
			final int offset, int first, int limit) {

		UnsyncBuffer buffer = new UnsyncBuffer(limit);
		// Output indexes are relative to offset; the bytes from offset to first are copied
		// unchanged.
		int pos = first - offset;

		if (first != offset) {
			System.arraycopy(data, offset, buffer.data, 0, pos);
		}
		buffer.data[pos++] = data[first++];
		while (first < limit) {
			// Compares against the previous input byte, not the previous kept byte. So FF 00 00
			// keeps the second 00, and FF 00 E0 becomes FF E0. length records how many bytes were
			// kept.
			if (data[first] != 0 || (data[first - 1] & 0xFF ) != 0xFF) {
				buffer.data[pos++] = data[first];
			}
			first++;
		}
		buffer.length = pos;

		return buffer;
	}

	public static final class UnsyncBuffer {
		public int length;
		public final byte data[];
		
		private UnsyncBuffer(int limit) {
			this.data = new byte[limit];
		}
	}
	
	/**
	 * Scanning starts after the tag header, plus the extended header when flag 0x40 is set on a
	 * tag whose version is not 2. v2.2 looks for PIC and the others look for APIC.
	 */
	public final int getPictureFrame(byte[] data) {
	
		int headerLength = getFrameHeader().length;
		int localOffset = 0;
		int majorVersion = ID3ProtocolHandler.getMajorVersion(data);

		boolean extendedHeader = majorVersion != 2 && ((ID3FrameHeader.getFlags(data) & 0x40) != 0);

		if (extendedHeader) {

			// The extended header's size field follows the tag header directly, so the header
			// length serves as its offset. Versions other than 3 and 4 leave the offset at 0.
			int extendedTagSize = getFrameHeader().length;
			int sizeMarker=0;
			int version = ID3ProtocolHandler.getMajorVersion(data);

			if (version == 3)  {
				// v2.3 leaves the 4 bytes of the size out of it, v2.4 counts them
				sizeMarker = ByteUtils.readInt32(data, extendedTagSize) + 4;
			} else if (version == 4) {
				sizeMarker = ByteUtils.readSyncSafeInt(data, extendedTagSize);
			}

			localOffset = sizeMarker;
		}
		
		FrameScanner scanner= new FrameScanner(majorVersion,data, headerLength+localOffset);

		if (majorVersion == 2) {
			return scanner.findFrame("PIC");
		}
		return scanner.findFrame("APIC");
    }
			
	/**
	 * Returns null for a negative length or a major version other than 2, 3 or 4. frame must begin
	 * with the tag header.
	 */
	public static byte[] decodeFrameData(byte[] frame, int length) {

		byte[] data = null;

		if (length >= 0) {

			int majorVersion = getMajorVersion(frame);

			if (majorVersion == 2) {
				data= new FrameDataReader(frame, length).getData();
				
			} else if (majorVersion == 3) {
				data= new net.evvivo.network.protocol.mp3.id3.v23.FrameDataReader(frame, length).getData();
				
			} else if (majorVersion == 4) {
				data=new net.evvivo.network.protocol.mp3.id3.v24.FrameDataReader(frame, length).getData();
				
			}
		}
		
		return data;
	}
}
