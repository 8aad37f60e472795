/*
 * Checks the DAAP frame reader on hand-built elements. A frame's feed returns the buffer offset
 * just past the bytes it took, and the tests pass that offset to the next frame to walk one
 * buffer. A container frame takes only its eight-byte header, so its children are then read as
 * frames of their own.
 */
package net.evvivo.network.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import net.evvivo.network.protocol.daap.DaapCode;
import net.evvivo.network.protocol.daap.DaapFrameFactory;
import net.evvivo.network.protocol.daap.DaapProtocolFrame;

import org.junit.Test;

public class DaapFrameTest {

	/**
	 * Builds an element as the reader expects it: the four ASCII code letters, the content length
	 * as a big-endian int, then the content. For example, mstt with a four-byte int comes to 12
	 * bytes.
	 */
	static byte[] element(String code, byte[] content) {
		return ByteBuffer.allocate(8 + content.length).put(code.getBytes(StandardCharsets.US_ASCII))
				.putInt(content.length).put(content).array();
	}

	@Test
	public void readsContainerHeaderThenItsChildrenFromOneBuffer() throws Exception {
		byte[] status = element("mstt", ByteBuffer.allocate(4).putInt(200).array());
		byte[] name = element("minm", "Shared Music".getBytes(StandardCharsets.UTF_8));
		ByteArrayOutputStream children = new ByteArrayOutputStream();
		children.write(status);
		children.write(name);
		byte[] message = element("msrv", children.toByteArray());

		DaapProtocolFrame container = DaapFrameFactory.createFrame();
		int offset = container.feed(message, 0, message.length);
		// Only the eight header bytes of msrv are taken, yet the content length is still all the
		// children's 32 bytes: 12 for mstt and 20 for minm with its twelve characters.
		assertEquals(8, offset);
		assertTrue(container.isFrameValid() && container.isComplete() && container.containerFrame);
		assertEquals(DaapCode.msrv.code, container.frameType);
		assertEquals(children.size(), container.getContentLength());

		DaapProtocolFrame first = DaapFrameFactory.createFrame();
		offset = first.feed(message, offset, message.length - offset);
		assertTrue(first.isComplete());
		assertEquals(DaapCode.mstt.code, first.frameType);
		assertEquals(200, first.readInt32());

		DaapProtocolFrame second = DaapFrameFactory.createFrame();
		offset = second.feed(message, offset, message.length - offset);
		assertEquals(message.length, offset);
		assertEquals("Shared Music", second.readString(second.getContentLength()));
	}

	@Test
	public void frameFedInPiecesCompletesOnlyWithItsLastByte() {
		byte[] count = element("mimc", ByteBuffer.allocate(4).putInt(42).array());
		DaapProtocolFrame frame = DaapFrameFactory.createFrame();
		int offset = 0;
		for (int i = 0; i < count.length - 1; i++) {
			// feed returns an absolute offset, so subtracting the old one adds just the bytes
			// taken. The 12-byte element stays incomplete through its first 11 bytes.
			offset += frame.feed(count, offset, 1) - offset;
			assertFalse(frame.isComplete());
		}
		frame.feed(count, offset, 1);
		assertTrue(frame.isComplete());
		assertEquals(42, frame.readInt32());
	}

	@Test
	public void unknownCodeAndNegativeLengthAreInvalid() {
		DaapProtocolFrame unknown = DaapFrameFactory.createFrame();
		// All ten bytes of the element are fed, header and both content bytes, so only its code is
		// left to make it invalid.
		unknown.feed(element("zzzz", new byte[2]), 0, 10);
		assertFalse(unknown.isFrameValid());
		assertEquals(DaapCode.invd.code, unknown.frameType);

		// A header for a known code with a length of -5 and no content.
		byte[] negative = ByteBuffer.allocate(8).put("mstt".getBytes(StandardCharsets.US_ASCII)).putInt(-5).array();
		DaapProtocolFrame bad = DaapFrameFactory.createFrame();
		bad.feed(negative, 0, negative.length);
		assertFalse(bad.isFrameValid());
		assertEquals(DaapCode.invd.code, bad.frameType);
	}
}
