/*
 * Builds ID3 tags of versions 2.2, 2.3 and 2.4 byte by byte and feeds each one whole to an MP3
 * frame. It then passes that frame to the proxy's frame processor. The checks are that the cover
 * picture lands in the AudioStates, that the audio offset points past the tag, and that the tag
 * kept for the player has had its picture frame cut out and its size rewritten.
 */
package net.evvivo.network.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import net.evvivo.network.client.http.proxy.AudioFrameProcessor;
import net.evvivo.network.client.http.proxy.AudioProxyRequest;
import net.evvivo.network.client.http.proxy.AudioStates;
import net.evvivo.network.protocol.mp3.MP3AudioProtocolFrame;
import net.evvivo.network.protocol.mp3.id3.ID3ProtocolHandler;

import org.junit.Test;

public class Id3PictureTest {

	static final byte[] PICTURE = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, 0x00, 0x10, 'J', 'F', 'I', 'F', (byte) 0xFF, (byte) 0xD9};

	/**
	 * Writes value as four bytes of seven bits each with the top bit clear, as ID3 stores sizes.
	 * For example, 300 gives 0, 0, 2, 44.
	 */
	static byte[] syncSafe(int value) {
		return new byte[] {(byte) (value >> 21 & 0x7F), (byte) (value >> 14 & 0x7F), (byte) (value >> 7 & 0x7F), (byte) (value & 0x7F)};
	}

	/**
	 * A String adds its ISO-8859-1 bytes and an Integer only its low byte, which is why 0xFF and
	 * body.length >> 8 both fit. A byte array adds itself.
	 */
	static byte[] bytes(Object... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Object part : parts) {
			byte[] b = part instanceof String ? ((String) part).getBytes(StandardCharsets.ISO_8859_1)
				: part instanceof Integer ? new byte[] {((Integer) part).byteValue()} : (byte[]) part;
			out.write(b, 0, b.length);
		}
		return out.toByteArray();
	}

	static byte[] frame(int version, String id, int flags, byte[] body) {
		// Version 2.2 frames have a three-byte size and no flag bytes. Version 2.3 stores the size
		// as a plain int and 2.4 as sync-safe; in both, a zero status byte and the format flags
		// follow.
		if (version == 2) {
			return bytes(id, body.length >> 16, body.length >> 8, body.length, body);
		}
		byte[] size = version == 3 ? java.nio.ByteBuffer.allocate(4).putInt(body.length).array() : syncSafe(body.length);
		return bytes(id, size, 0, flags, body);
	}

	static byte[] tag(int version, byte[]... frames) {
		// Sixteen zero bytes follow the frames as padding. The header's sync-safe size counts the
		// frames and padding but not its own ten bytes.
		byte[] content = bytes(bytes((Object[]) frames), new byte[16]);
		return bytes("ID3", version, 0, 0, syncSafe(content.length), content);
	}

	/** The bytes with a zero after each 0xFF, as an unsynchronized tag stores them. */
	static byte[] unsynchronize(byte[] data, int from) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Starting at from = 10 drops the tag header, which the test then writes again with the
		// 0x80 flag and the larger size.
		for (int i = from; i < data.length; i++) {
			out.write(data[i]);
			if (data[i] == (byte) 0xFF) {
				out.write(0);
			}
		}
		return out.toByteArray();
	}

	/** Feeds the tag as the proxy does and hands the complete frame to the processor. */
	static AudioStates process(byte[] tag, MP3AudioProtocolFrame frame) throws Exception {
		AudioStates states = new AudioProxyRequest("", new URI("http://localhost"), null, null, new File("."), true).states;
		states.appendTags = true;
		AudioFrameProcessor processor = AudioProxyRequest.newFrameHandler();
		processor.states = states;
		frame.feed(tag, 0, tag.length);
		processor.onResult(frame);
		return states;
	}

	@Test
	public void pictureIsReadAndCutFromEveryTagVersion() throws Exception {
		// an unsynchronized tag (flag 0x80): the zeros after its 0xFF bytes move the picture on
		byte[] content = unsynchronize(tag(3, frame(3, "TIT2", 0, bytes(1, 0xFF, 0xFE, "N", 0)), frame(3, "APIC", 0, bytes(0, "image/jpeg", 0, 3, 0, PICTURE))), 10);
		byte[][] tags = {
			tag(2, frame(2, "TT2", 0, bytes(0, "Noon")), frame(2, "PIC", 0, bytes(0, "JPG", 3, "cover", 0, PICTURE))),
			tag(3, frame(3, "TIT2", 0, bytes(0, "Noon")), frame(3, "APIC", 0, bytes(1, "image/jpeg", 0, 3, 0xFF, 0xFE, "c", 0, 0, 0, PICTURE))),
			tag(4, frame(4, "TIT2", 0, bytes(3, "Noon")), frame(4, "APIC", 0, bytes(3, "image/jpeg", 0, 3, 0, PICTURE))),
			bytes("ID3", 3, 0, 0x80, syncSafe(content.length), content),
		};
		for (byte[] tag : tags) {
			MP3AudioProtocolFrame frame = new MP3AudioProtocolFrame();
			AudioStates states = process(tag, frame);
			assertArrayEquals(PICTURE, states.albumCoverArt);
			assertEquals(tag.length, states.audioOffset);
			assertSame(frame, states.tagFrame);
			// the tag sent on to the player no longer holds the picture
			assertEquals(-1, ID3ProtocolHandler.getInstance().getPictureFrame(frame.frameBuffer));
			// Bytes 6 to 9 of the header hold the tag size. After the cut, that size must equal
			// the shortened buffer less its ten header bytes.
			assertEquals(frame.frameBuffer.length - 10, ByteUtils.readSyncSafeInt(frame.frameBuffer, 6));
		}
	}

	@Test
	public void unsynchronizedPictureWithDataLengthIsRestored() throws Exception {
		// Flags 0x03 mark the frame as unsynchronized with a data length indicator. The 14 counts
		// the fields before the picture: one encoding byte, ten for image/jpeg, its zero, the
		// picture type and the empty description's zero.
		byte[] body = bytes(syncSafe(PICTURE.length + 14), 0, "image/jpeg", 0, 3, 0, unsynchronize(PICTURE, 0));
		assertArrayEquals(PICTURE, process(tag(4, frame(4, "APIC", 0x03, body)), new MP3AudioProtocolFrame()).albumCoverArt);
	}

	@Test
	public void tagWithoutPictureGivesNoArt() throws Exception {
		assertNull(process(tag(3, frame(3, "TIT2", 0, bytes(0, "Noon"))), new MP3AudioProtocolFrame()).albumCoverArt);
	}
}
