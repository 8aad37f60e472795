package net.evvivo.lib.android.crypto;

import java.io.ByteArrayOutputStream;

/**
 * Decoder for standard Base64 (RFC 4648 alphabet with '+' and '/').
 */
public final class Base64 {
	private static final String ALPHABET =
			"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

	private Base64() {
	}

	/**
	 * Whitespace is skipped and the final '=' padding may be left out. Any other character, data
	 * after padding or a last group of a single character throws.
	 */
	public static byte[] decode(String text) throws Base64DecoderException {
		// Three bytes per four characters; the size is only a starting capacity.
		final ByteArrayOutputStream out = new ByteArrayOutputStream(text.length() * 3 / 4);
		int bits = 0;
		int count = 0;
		int padding = 0;
		boolean ended = false;
		for (int i = 0; i < text.length(); i++) {
			final char c = text.charAt(i);
			if (Character.isWhitespace(c)) {
				continue;
			}
			if (ended) {
				throw new Base64DecoderException("data after padding at " + i);
			}
			final int value;
			if (c == '=') {
				// Padding fills the third and fourth places of the last group only.
				if (count < 2) {
					throw new Base64DecoderException("misplaced padding at " + i);
				}
				padding++;
				value = 0;
			} else {
				value = ALPHABET.indexOf(c);
				// A letter after '=' is rejected, so a group like "ab=c" throws.
				if (value < 0 || padding > 0) {
					throw new Base64DecoderException("bad character '" + c + "' at " + i);
				}
			}
			bits = (bits << 6) | value;
			count++;
			if (count == 4) {
				// Each '=' drops one byte: "QQ==" gives 1 byte, "QUI=" gives 2.
				write(out, bits, 3 - padding);
				// After a padded group only whitespace may follow.
				ended = padding > 0;
				bits = 0;
				count = 0;
			}
		}
		// count > 1 with padding means a padded group that never reached four places, as in "QQ=".
		if (count == 1 || (count > 1 && padding > 0)) {
			throw new Base64DecoderException("incomplete last group");
		}
		if (count > 1) {
			// An unpadded tail is shifted to fill four places: 2 chars give 1 byte, 3 chars give
			// 2.
			write(out, bits << (6 * (4 - count)), count - 1);
		}
		return out.toByteArray();
	}

	private static void write(ByteArrayOutputStream out, int bits, int length) {
		for (int i = 0; i < length; i++) {
			// ByteArrayOutputStream.write keeps only the low 8 bits, so no mask is needed.
			out.write(bits >> (16 - 8 * i));
		}
	}
}
