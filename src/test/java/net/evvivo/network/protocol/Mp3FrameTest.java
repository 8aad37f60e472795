/*
 * Checks the MP3 frame handler on hand-written four-byte headers. It covers the frame length the
 * handler derives, the headers it refuses, how a reset frame starts over, and the duration and
 * seek table built from a Xing header.
 */
package net.evvivo.network.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;

import net.evvivo.network.protocol.mp3.MP3AudioProtocolFrame;
import net.evvivo.network.protocol.mp3.MP3FrameHeader;
import net.evvivo.network.protocol.mp3.MP3ProtocolHandler;
import net.evvivo.network.protocol.mp3.XingHeaderInfo;

import org.junit.Test;

public class Mp3FrameTest {

	/** A frame that reads MP3 headers, as the audio frame selects its handler. */
	static AbstractProtocolFrame mp3Frame() {
		return new AbstractProtocolFrame(4) {
			@Override
			protected void selectHandler() {
				frameHandler = MP3ProtocolHandler.getInstance();
			}
		};
	}

	@Test
	public void layer3HeaderGivesFrameLength() {
		AbstractProtocolFrame frame = mp3Frame();
		// MPEG-1 layer III, 128 kbit/s, 44.1 kHz, with padding
		frame.feed(new byte[] {(byte) 0xFF, (byte) 0xFB, (byte) 0x92, 0x64}, 0, 4);
		assertTrue(frame.isFrameValid());
		assertEquals(418, frame.getTotalLength());
		// MPEG-2 layer III, 64 kbit/s, 22.05 kHz: 576 samples a frame, 72 * 64000 / 22050 bytes
		AbstractProtocolFrame mpeg2 = mp3Frame();
		// 0xF3 marks MPEG-2, and 0x80 gives bit rate index 8 with no padding. 72 * 64000 / 22050 =
		// 208.98, cut to 208.
		mpeg2.feed(new byte[] {(byte) 0xFF, (byte) 0xF3, (byte) 0x80, (byte) 0xC4}, 0, 4);
		assertEquals(208, mpeg2.getTotalLength());
		// The arguments are the header's fields as read: the bit rate index, the version bits (3
		// for MPEG-1, 2 for MPEG-2) and the layer bits (1 for layer III).
		assertEquals(128, MP3FrameHeader.getBitRate(9, 3, 1));
		// MPEG-2 layer III uses the last column
		assertEquals(64, MP3FrameHeader.getBitRate(8, 2, 1));
	}

	@Test
	public void missingSyncReservedSampleRateAndNoBitRateAreRefused() {
		AbstractProtocolFrame noSync = mp3Frame();
		// 0x1B leaves the top three bits of the second byte clear, so the eleven-bit sync word is
		// broken.
		noSync.feed(new byte[] {(byte) 0xFF, 0x1B, (byte) 0x90, 0x64}, 0, 4);
		assertFalse(noSync.isFrameValid());

		AbstractProtocolFrame reserved = mp3Frame();
		// 0x9C sets the two sample rate bits to 11, the reserved value.
		reserved.feed(new byte[] {(byte) 0xFF, (byte) 0xFB, (byte) 0x9C, 0x64}, 0, 4);
		assertFalse(reserved.isFrameValid());

		// bit rate index 0: free format, whose frame length the header does not give
		AbstractProtocolFrame free = mp3Frame();
		free.feed(new byte[] {(byte) 0xFF, (byte) 0xFB, 0x00, 0x64}, 0, 4);
		assertFalse(free.isFrameValid());
	}

	@Test
	public void aResetFrameIsFedAsANewOne() {
		MP3AudioProtocolFrame frame = new MP3AudioProtocolFrame();
		byte[] audio = {(byte) 0xFF, (byte) 0xFB, (byte) 0x92, 0x64, 0, 0, 0, 0, 0, 0};
		frame.feed(audio, 0, audio.length);
		assertTrue(frame.isFrameValid());
		// as the proxy does with a false sync word: the next 4 bytes are no frame yet
		frame.reset();
		frame.feed(audio, 0, 4);
		assertFalse(frame.hasHeader());
		assertFalse(frame.isComplete());
	}

	@Test
	public void xingHeaderGivesDurationAndSeekTable() {
		int frames = 1000;
		ByteBuffer data = ByteBuffer.allocate(4 + 4 + 4 + 4 + 100);
		data.put(new byte[] {(byte) 0xFF, (byte) 0xFB, (byte) 0x90, 0x64});
		// Flags 0x7 announce a frame count, a byte count and a 100-entry table of contents.
		// Without 0x8 there is no quality field.
		data.putInt(0x7).putInt(frames).putInt(400000);
		for (int i = 0; i < 100; i++) {
			data.put((byte) (i * 256 / 100));
		}
		AbstractProtocolFrame frame = mp3Frame();
		frame.feed(data.array(), 0, 4);
		// Only the header is fed. The whole Xing data is then copied in as the frame buffer, for
		// parseXingHeader to read from offset 4.
		System.arraycopy(data.array(), 0, frame.frameBuffer = new byte[data.capacity()], 0, data.capacity());

		XingHeaderInfo xing = MP3ProtocolHandler.parseXingHeader(frame, 4);
		assertTrue(xing.hasFrames() && xing.hasBytes() && xing.hasToc());
		assertFalse(xing.hasQuality());
		MP3ProtocolHandler.computeDuration(frame, xing);
		// 1000 frames of 1152 samples at 44.1 kHz give 1152000000 / 44100 = 26122 ms.
		assertEquals(1152 * frames * 1000 / 44100, xing.duration);

		MP3ProtocolHandler.buildSeekTable(xing);
		assertEquals(100, xing.tocRangeArray.length);
		assertEquals(0, xing.tocRangeArray[0].lo);
		assertEquals(xing.duration, xing.tocRangeArray[99].hi);
		// Table entry 50 holds 50 * 256 / 100 = 128, so position 50 is 128 / 256 of the 400000
		// bytes, which is 200000.
		assertEquals((int) (128 / 256F * 400000), xing.positionArray[50]);
	}
}
