/*
 * Turns a four-byte MPEG audio frame header into the length of the frame body that follows it.
 * parse checks the sync bits and reads the whole header as one int. From it, masks pull out the
 * bit-rate, sample-rate, padding, version and layer fields. getBitRate and the static tables
 * convert the indexes to kbps and Hz. The result is stored in the FrameBuffer as a content length
 * with frame type 1. One shared instance is handed out through getInstance.
 */
package net.evvivo.network.protocol.mp3;

import net.evvivo.network.protocol.ByteUtils;
import net.evvivo.network.protocol.FrameBuffer;
import net.evvivo.network.protocol.FrameHeader;

public class MP3FrameHeader extends FrameHeader {

	private static final String TAG = MP3FrameHeader.class.getSimpleName();
	private static final MP3FrameHeader INSTANCE = new MP3FrameHeader();
	/**
	 * Rows are the bit-rate index. With audioVersion 3, layerId 1 to 3 pick columns 0 to 2.
	 * Otherwise layerId 3 picks column 3 and every other layer picks column 4. Rows 0 and 15 hold
	 * 0, which parse rejects.
	 */
	private static final int	BITRATE_TABLE[][] = {{0, 0, 0, 0, 0}, {32, 32, 32, 32, 8}, {40, 48, 64, 48, 16}, {48, 56, 96, 56, 24}, {56, 64, 128, 64, 32}, {64, 80, 160, 80, 40}, {80, 96, 192, 96, 48}, {96, 112, 224, 112, 56}, {112, 128, 256, 128, 64}, {128, 160, 288, 144, 80}, {160, 192, 320, 160, 96}, {192, 224, 352, 176, 112}, {224, 256, 384, 192, 128}, {256, 320, 416, 224, 144}, {320, 384, 448, 256, 160}, {0, 0, 0, 0, 0}};
	/**
	 * Indexed [sampleRateIdx][audioVersion]. Column 1 holds only zeros, which parse treats as an
	 * unusable header.
	 */
	private static final int[][]	SAMPLE_RATE_TABLE	= {{11025, 0, 22050, 44100}, {12000, 0, 24000, 48000}, {8000, 0, 16000, 32000}};
	private static final int[][]	SAMPLES_PER_FRAME_TABLE	= {{0, 0, 0, 0}, {576, 0, 576, 1152}, {1152, 0, 1152, 1152}, {384, 0, 384, 384}};
	// [layerId][audioVersion]
	
	private MP3FrameHeader() {
		super(4);
	}

	public static final MP3FrameHeader getInstance() { return INSTANCE; }
	
	@Override
	public final boolean parse(FrameBuffer frameBuffer) {

		boolean headerFound = false;
		byte data[] = frameBuffer.getFrameBuffer();

		// The top three bits of the second byte must all be set to continue the sync pattern; the
		// first byte is not rechecked here.
		if (((data[1]  & 0xFF) >>> 5) == 7) {

			int fullHeader  =  ByteUtils.readInt32(data, 0);

			int bitRateIdx	   = (fullHeader & 0xF000) >>> 12;
			int sampleRateIdx  = (fullHeader & 0x0C00) >>> 10;
			int paddingBit	   = (fullHeader & 0x0200) >>> 9;

			int audioVersion   = (fullHeader & 0x180000) >>> 19;
			int layerId		   = (fullHeader & 0x060000) >>> 17;

			int bitRate = getBitRate(bitRateIdx, audioVersion, layerId);
			
			// free format and the reserved index give no bit rate, so no frame length
			if (bitRate > 0) {

				String.format("mp3 frame header: sampleRateIdx: %d audioVersion %d layerId %d bitRateIdx %d", sampleRateIdx, audioVersion, layerId, bitRateIdx);

				if (sampleRateIdx < 0 || sampleRateIdx > SAMPLE_RATE_TABLE.length-1 
						|| audioVersion < 0 || audioVersion > SAMPLE_RATE_TABLE[0].length-1) {
					
						return headerFound;
				}
				
				int sampleRate= SAMPLE_RATE_TABLE[sampleRateIdx][audioVersion];
				
				// the sample rate is the divisor below
				if (sampleRate == 0) {
					String.format("bad value in mp3 frame header: sampleRate: %d paddingBit %d", sampleRate, paddingBit);
					
				} else {
					
					// Layer III of MPEG-2 and 2.5 has half the samples of MPEG-1 per frame
					if (layerId < 3) {
						// Example: audioVersion 3, layerId 1, 128 kbps, 44100 Hz, no padding gives
						// 144 * 128000 / 44100 = 417 bytes, since integer division drops the
						// fraction.
						frameBuffer.setContentLength(((layerId == 1 && audioVersion != 3 ? 72 : 144) * bitRate * 1000) / sampleRate + paddingBit);
					} else {
						// The layerId 3 branch counts in four-byte slots. For example, 32 kbps at
						// 32000 Hz gives 12 slots, times 4, which is 48 bytes.
						frameBuffer.setContentLength((12 * bitRate * 1000 / sampleRate + paddingBit) * 4);
					}

					// Subtracts the header's own length (the 4 passed to super), so the 417-byte
					// frame above leaves 413 bytes of content.
					frameBuffer.setContentLength(frameBuffer.getContentLength() - this.length);
					
					frameBuffer.setFrameType(1);
					headerFound = true;		
				}
			}
		}

		return headerFound;
	}

	/**
	 * Returns the kbps value, or -1 when the index or the derived column falls outside the table.
	 * For example, audioVersion 3 with layerId 0 gives column -1 and so returns -1. bitRateIdx 9
	 * with audioVersion 3 and layerId 1 gives 128.
	 */
	public static int getBitRate(int bitRateIdx, int audioVersion, int layerId) {
		
		int bitRate = -1;
		int col = 4;

		if (audioVersion == 3) {
			col = layerId - 1;
		} else if (layerId != 3) {
			col = 4;
		}else {
			col = 3;
		}
		
		if (bitRateIdx < 0 || bitRateIdx > BITRATE_TABLE.length-1 
				|| col < 0 || col > BITRATE_TABLE[0].length-1) {
				
				String.format("bad value in mp3 frame header: bitRateIdx: %d col %d", bitRateIdx,col);
				return bitRate;
		}
		
		bitRate = BITRATE_TABLE[bitRateIdx][col];

		return bitRate;
	}

	static int getSampleRate(int sampleRateId, int audioVersion) {
		return SAMPLE_RATE_TABLE[sampleRateId][audioVersion];
	}

	/**
	 * Indexed [layerId][audioVersion]: layerId 1 gives 1152 at version 3 and 576 at version 2.
	 * Out-of-range indexes throw ArrayIndexOutOfBoundsException.
	 */
	static int getSamplesPerFrame(int layerId, int audioVersion) {
		return SAMPLES_PER_FRAME_TABLE[layerId][audioVersion];
	}
}
