// Stands in for a DAAP music share: reads what such a server tells about one MP3 file, from its
// ID3v2 text frames (v2.3 and v2.4) and its first MPEG audio frame header.
package net.evvivo.standin.daap;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

final class Mp3File {

	private static final int[][] BITRATES = {
			{ 0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448 }, // MPEG-1 layer I
			{ 0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384 }, // MPEG-1 layer II
			{ 0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320 }, // MPEG-1 layer III
			{ 0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256 }, // MPEG-2/2.5 layer I
			{ 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160 } }; // MPEG-2/2.5 layer II, III

	private static final int[][] SAMPLE_RATES = { { 11025, 12000, 8000 }, null, { 22050, 24000, 16000 },
			{ 44100, 48000, 32000 } };

	final Map<String, String> tags = new HashMap<>();
	final long size;
	/** kbit/s */
	int bitrate;
	/** milliseconds */
	int duration;

	Mp3File(final File file) throws IOException {
		size = file.length();
		try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
			long audioStart = readTag(in);
			long audioEnd = size;
			if (size >= 128) {
				byte[] v1 = new byte[3];
				in.seek(size - 128);
				in.readFully(v1);
				if ("TAG".equals(new String(v1, StandardCharsets.ISO_8859_1))) audioEnd -= 128;
			}
			readAudio(in, audioStart, audioEnd);
		}
	}

	String tag(final String id) {
		return tags.get(id);
	}

	/** A number at the start of a tag, as in "3/12" or "2021-05-01"; 0 when none. */
	int number(final String id) {
		String value = tags.get(id);
		if (value == null) return 0;
		int end = 0;
		while (end < value.length() && Character.isDigit(value.charAt(end))) end++;
		return end == 0 ? 0 : Integer.parseInt(value.substring(0, Math.min(end, 9)));
	}

	// reads the ID3v2 tag at the start, if any, and returns where the audio begins
	private long readTag(final RandomAccessFile in) throws IOException {
		byte[] header = new byte[10];
		if (size < 10) return 0;
		in.readFully(header);
		if (header[0] != 'I' || header[1] != 'D' || header[2] != '3') return 0;
		int version = header[3];
		int flags = header[5];
		int tagSize = syncsafe(header, 6);
		long audioStart = 10L + tagSize + ((flags & 0x10) != 0 ? 10 : 0);
		if (version != 3 && version != 4) return audioStart;

		byte[] tag = new byte[(int) Math.min(tagSize, size - 10)];
		in.readFully(tag);
		int pos = 0;
		if ((flags & 0x40) != 0) {
			// extended header: v2.4 counts its own size, v2.3 does not
			pos = version == 4 ? syncsafe(tag, 0) : 4 + readInt(tag, 0);
		}
		while (pos + 10 <= tag.length && tag[pos] != 0) {
			String id = new String(tag, pos, 4, StandardCharsets.ISO_8859_1);
			int frameSize = version == 4 ? syncsafe(tag, pos + 4) : readInt(tag, pos + 4);
			pos += 10;
			if (frameSize < 0 || pos + frameSize > tag.length) break;
			if (id.charAt(0) == 'T' && frameSize > 1) tags.put(id, text(tag, pos, frameSize));
			pos += frameSize;
		}
		return audioStart;
	}

	private static String text(final byte[] b, final int offset, final int length) {
		Charset charset;
		switch (b[offset]) {
		case 1:
			charset = StandardCharsets.UTF_16;
			break;
		case 2:
			charset = StandardCharsets.UTF_16BE;
			break;
		case 3:
			charset = StandardCharsets.UTF_8;
			break;
		default:
			charset = StandardCharsets.ISO_8859_1;
			break;
		}
		String value = new String(b, offset + 1, length - 1, charset);
		// v2.4 separates several values by a null; the first is kept
		int end = value.indexOf('\0');
		return (end < 0 ? value : value.substring(0, end)).trim();
	}

	// finds the first frame header and takes bitrate and length from it (and from a Xing or Info
	// header in that frame, when the encoder wrote one)
	private void readAudio(final RandomAccessFile in, final long start, final long end) throws IOException {
		byte[] b = new byte[(int) Math.max(0, Math.min(8192, end - start))];
		in.seek(start);
		in.readFully(b);
		for (int i = 0; i + 4 <= b.length; i++) {
			if ((b[i] & 0xFF) != 0xFF || (b[i + 1] & 0xE0) != 0xE0) continue;
			int version = (b[i + 1] >> 3) & 3; // 0: MPEG-2.5, 2: MPEG-2, 3: MPEG-1
			int layer = 4 - ((b[i + 1] >> 1) & 3); // 1, 2 or 3
			int rateIndex = (b[i + 2] >> 4) & 0xF;
			int sampleIndex = (b[i + 2] >> 2) & 3;
			if (version == 1 || layer == 4 || rateIndex == 0 || rateIndex == 15 || sampleIndex == 3) continue;

			bitrate = BITRATES[version == 3 ? layer - 1 : (layer == 1 ? 3 : 4)][rateIndex];
			int sampleRate = SAMPLE_RATES[version][sampleIndex];
			boolean mono = ((b[i + 3] >> 6) & 3) == 3;
			int samplesPerFrame = layer == 1 ? 384 : (layer == 3 && version != 3 ? 576 : 1152);
			int xing = i + 4 + (version == 3 ? (mono ? 17 : 32) : (mono ? 9 : 17));
			if (xing + 12 <= b.length) {
				String id = new String(b, xing, 4, StandardCharsets.ISO_8859_1);
				if ((id.equals("Xing") || id.equals("Info")) && (b[xing + 7] & 1) != 0) {
					long frames = readInt(b, xing + 8) & 0xFFFFFFFFL;
					duration = (int) (frames * samplesPerFrame * 1000 / sampleRate);
					// "Info" marks a constant bitrate; "Xing" a variable one, given as the average
					if (id.equals("Xing") && duration > 0) bitrate = (int) ((end - start - i) * 8 / duration);
					return;
				}
			}
			duration = (int) ((end - start - i) * 8 / bitrate);
			return;
		}
	}

	private static int syncsafe(final byte[] b, final int offset) {
		return (b[offset] & 0x7F) << 21 | (b[offset + 1] & 0x7F) << 14 | (b[offset + 2] & 0x7F) << 7
				| (b[offset + 3] & 0x7F);
	}

	private static int readInt(final byte[] b, final int offset) {
		return (b[offset] & 0xFF) << 24 | (b[offset + 1] & 0xFF) << 16 | (b[offset + 2] & 0xFF) << 8
				| (b[offset + 3] & 0xFF);
	}
}
