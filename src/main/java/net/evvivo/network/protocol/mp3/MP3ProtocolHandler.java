/*
 * Reads MPEG audio header fields directly from a FrameBuffer and decodes Xing and VBRI headers
 * into XingHeaderInfo objects. The steps run in order on one info object: parseXingHeader, then
 * computeDuration (which needs frames), then buildSeekTable (which needs duration and the TOC).
 * The singleton supplies MP3FrameHeader as its header parser.
 */
package net.evvivo.network.protocol.mp3;

import java.io.Serializable;

import net.evvivo.lib.search.GroupInterval;
import net.evvivo.network.protocol.BaseFrameHandler;
import net.evvivo.network.protocol.ByteUtils;
import net.evvivo.network.protocol.FrameBuffer;
import net.evvivo.network.protocol.FrameHeader;

public class MP3ProtocolHandler extends BaseFrameHandler implements Serializable {
	
	private static final long serialVersionUID = -9126540144040048415L;
	private static final String TAG = MP3ProtocolHandler.class.getSimpleName();
	private static final MP3ProtocolHandler INSTANCE = new MP3ProtocolHandler();


	private MP3ProtocolHandler() {
	}

	@Override
	public final FrameHeader getFrameHeader() {
		return MP3FrameHeader.getInstance();
	}

	public static final MP3ProtocolHandler getInstance() {
		return INSTANCE;
	}

	public static MP3FrameHeader getHeaderInstance() {
		return MP3FrameHeader.getInstance();
	}
	
	/**
	 * Bit offsets count from the start of the header, so offset 13 with width 2 reads the same
	 * layer field that MP3FrameHeader.parse masks with 0x060000.
	 */
	public static int getLayer(FrameBuffer buffer) {
		return ByteUtils.readBits(buffer.getFrameBuffer(), 13,2);
	}
	
	public static int getBitRateIndex(FrameBuffer buffer) {
		return ByteUtils.readBits(buffer.getFrameBuffer(), 16,4);
	}
	
	public static int getChannelMode(FrameBuffer buffer) {
		return ByteUtils.readBits(buffer.getFrameBuffer(), 24,2);
	}
	
	public static int getAudioVersion(FrameBuffer buffer) {
		return ByteUtils.readBits(buffer.getFrameBuffer(), 11,2);
	}
	
	public static int getSampleRate(FrameBuffer buffer) {
		int sampleRateIdx =  ByteUtils.readBits(buffer.getFrameBuffer(), 20,2);
		return  MP3FrameHeader.getSampleRate(sampleRateIdx, getAudioVersion(buffer) );
	}
	
	public static int getSamplesPerFrame(FrameBuffer buffer) {
		return  MP3FrameHeader.getSamplesPerFrame( getLayer(buffer),getAudioVersion(buffer) );
	}

	public static void computeDuration(FrameBuffer buffer, XingHeaderInfo xingHeader) {
		
     	int samplesPerFrame = getSamplesPerFrame(buffer);
		int sampleRate= getSampleRate(buffer);

		// Computed in float and truncated. For example, 1152 samples per frame over 1000 frames at
		// 44100 Hz gives 26122 ms.
		xingHeader.duration = (int)((float) samplesPerFrame * xingHeader.frames * 1000F / sampleRate);		
	}
	
	public static XingHeaderInfo parseXingHeader(FrameBuffer buffer, int pos) {
		
		XingHeaderInfo info = new XingHeaderInfo();
		byte data[] = buffer.getFrameBuffer();
	    
		// pos must point at the flags field. Each optional field is read, and pos moved past it,
		// only when its flag is set, so absent fields keep 0 or null.
		info.flags		= ByteUtils.readInt32(data, pos); pos+=4;

		if (info.hasFrames()) { 
			info.frames	= ByteUtils.readInt32(data, pos); pos+=4;
		}
		
		if (info.hasBytes()) {
			info.bytes	= ByteUtils.readInt32(data, pos); pos+=4;
		}
		
		if (info.hasToc()) {
			info.toc = new byte[100];
			System.arraycopy(data, pos, info.toc, 0, 100); pos+=100;
		}
		    
		if (info.hasQuality()) {
			info.quality= ByteUtils.readInt32(data, pos);
		}

		return info;
    }
	  
	/***
	 * Builds the time ranges and estimated byte positions from the Xing TOC.
	 * 
	 * @param xingHeader
	 */
	public static void buildSeekTable(XingHeaderInfo xingHeader) {
		String.format("frame %b bytes %b toc %b quality %b", xingHeader.hasFrames(), xingHeader.hasBytes(), xingHeader.hasToc(), xingHeader.hasQuality());
		String.format("frames %d bytes %d quality %d", xingHeader.frames, xingHeader.bytes, xingHeader.quality);

		if (xingHeader.hasToc() ) {
			byte[] toc =  xingHeader.toc;
			int possbytes =  xingHeader.bytes;
			
			int[] positions = new int[100]; 
			
			int pos;
			int prevpos=0;
			int duration=  xingHeader.duration;
			GroupInterval[] rangeArray = new GroupInterval[100];

			for (int i = 0;  i < 100; i++) {
				int tocEntry = toc[i] & 0xFF;
				// Entry i starts at i percent of the duration. Its byte offset scales the unsigned
				// TOC byte by 256ths of the total bytes. For example, duration 200000, bytes
				// 4000000, i = 1 and entry 128 give a start of 2000 ms and an offset of 2000000.
				pos = (int)(i / 100F * duration);
				
				int estimatedOffset = (int)(tocEntry / 256F * possbytes);
				positions[i] = estimatedOffset;
				
				// Each range ends one ms before the next begins, so range 0 above spans 0 to 1999.
				// The final range runs to the full duration.
				if (i != 0) {
					rangeArray[i-1] = new GroupInterval(prevpos, pos-1);
				}

				prevpos=pos;
			} 
			rangeArray[99] = new GroupInterval(prevpos, duration);
			
	       	xingHeader.tocRangeArray=rangeArray;
	       	xingHeader.positionArray=positions;
		}
	}
	
	/***
	 * Parses a VBRI header starting at the given offset.
	 * 
	 * @param frameBuffer
	 * @param offset
	 * @return
	 */
	public static VBRIHeaderInfo parseVbriHeader(FrameBuffer frameBuffer, int offset) {
		
		byte data[] = frameBuffer.getFrameBuffer();
		VBRIHeaderInfo info = new VBRIHeaderInfo();
		
		// offset must point at the version field. The fixed part is 26 bytes, read in this order.
		info.version = ByteUtils.readUInt16(data, offset); offset+=2;
		info.delay= ByteUtils.readUInt16(data, offset); offset+=2;
		info.quality= ByteUtils.readUInt16(data, offset); offset+=2;
		info.bytes= ByteUtils.readInt32(data, offset);offset+=4;
		info.frames= ByteUtils.readInt32(data, offset);offset+=4;
		info.tocEntries= ByteUtils.readUInt16(data, offset);offset+=2;
		info.tocScaleFactor= ByteUtils.readUInt16(data, offset);offset+=2;
		info.sizePerEntry= ByteUtils.readUInt16(data, offset);offset+=2;
		info.framesPerEntry= ByteUtils.readUInt16(data, offset);offset+=2;

		// The TOC is copied as tocEntries * sizePerEntry bytes, for example 100 * 2 = 200. A
		// shorter buffer makes arraycopy throw IndexOutOfBoundsException.
		info.toc = new byte[info.tocEntries * info.sizePerEntry ];

		System.arraycopy(data, offset, info.toc, 0, info.toc.length);
		return info;
	}

}
