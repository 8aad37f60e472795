/*
 * Static helpers for big-endian integer reads, 7-bit-per-byte integers, UTF-8 text, bit runs and
 * array growth over raw byte arrays.
 */
package net.evvivo.network.protocol;

import java.io.UnsupportedEncodingException;

public class ByteUtils {

	private static final String className = ByteUtils.class.getSimpleName();

	/**
	 * Writes the low 28 bits of value as four 7-bit groups into fixed positions 6 to 9; for
	 * example, 200 becomes 00 00 01 48.
	 */
	public static void writeSyncSafeInt(final byte[] buffer, final int value) {
		buffer[6] = (byte) ((0x0FE00000 & value) >> 21);
		buffer[7] = (byte) ((0x001FC000 & value) >> 14);
		buffer[8] = (byte) ((0x00003F80 & value) >> 7);
		buffer[9] = (byte) (0x0000007F & value);
	}

	/**
	 * Inverse of writeSyncSafeInt at any offset: 00 00 01 48 gives 200, and any byte with its top
	 * bit set yields -1.
	 */
	public static int readSyncSafeInt(final byte[] buffer, final int offset) {
		int len = 0;
		int shift = 3;

		for (int i = offset; i < offset + 4; i++) {
			if ((buffer[i] & 0x80) == 0x80) {
				len = -1;
				break;
			}

			len = buffer[i] << 7 * shift-- | len;
		}

		return len;
	}

	public static String readUtf8String(final byte[] data, final int offset,
			final int len) {
		return decodeString(data, offset, len, "UTF8");
	}

	/**
	 * Returns null, after printing the stack trace, when the encoding is not supported.
	 */
	private static String decodeString(final byte[] buffer,
			final int offset, final int len, final String encoding) {
		String out = null;

		try {
			out = new String(buffer, offset, len, encoding);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return out;
	}

	public static int readInt32(final byte[] data, final int offset) {
		return readBigEndianInt(data, offset, 4);
	}

	/**
	 * Shifts bytes in most significant first, so 00 00 01 02 gives 258; lengths above 4 push the
	 * earliest bytes out of the int.
	 */
	public static int readBigEndianInt(final byte[] data, final int offset,
			final int length) {
		int value = 0;

		for (int i = offset; i < offset + length; i++) {
			value = value << 8 | data[i] & 0xFF;
		}

		return value;
	}

	/**
	 * Always reads the first eight bytes of the array, whatever the frame offset.
	 */
	public static long readInt64(final byte[] data) {
		long value = 0;

		for (int i = 0; i < 8; i++) {
			value = value << 8 | data[i] & 0xFF;
		}

		return value;
	}

	/**
	 * Signed: FF FE gives -2, where readUInt16 gives 65534.
	 */
	public static short readInt16(final byte[] data, final int offset) {
		short value = 0;

		for (int i = offset; i < offset + 2; i++) {
			value = (short) (value << 8 | data[i] & 0xFF);
		}

		return value;
	}

	public static short readUInt8(final byte[] data, final int offset) {
		return (short) (data[offset] & 0xFF);
	}

	public static byte readByte(final byte[] data, final int offset) {
		return data[offset];
	}
	
	public static int readUInt16(final byte[] data, final int offset) {
		int value = 0;

		for (int i = offset; i < offset + 2; i++) {
			value = value << 8 | data[i] & 0xFF;
		}

		return value;
	}

	/**
	 * Masks to a long, so FF FF FF FF gives 4294967295 instead of -1.
	 */
	public static long readUInt32(final byte[] data, final int offset) {
		return readBigEndianInt(data, offset, 4) & 0xFFFFFFFFL;
	}

	/**
	 * Only grows the array: it throws unless newSize exceeds the current length, and it copies the
	 * old bytes to the front.
	 */
	public static byte[] resizeArray(final byte[] originalArray, final int newSize) {
		if (newSize <= originalArray.length)
			throw new IllegalArgumentException("newSize is less than or equal to original size");

    	byte resizedArray[] = new byte[newSize];
    	System.arraycopy(originalArray, 0, resizedArray, 0, originalArray.length);
		return resizedArray;
	}

	// Extracts a run of bits, counted from the most significant bit, within a single byte
	public static int readBits(final byte[] bytes, final int startIndex, final int length) {
		final short startByte = ByteUtils.readUInt8(bytes, startIndex / 8);

		final int startBit = 7 - startIndex % 8;
		final int endBit = startBit - length + 1;

		assert endBit >= 0;
		assert endBit >= 0 && startBit < 32;

		// Example: byte B4 (10110100) with startIndex 2 and length 3 gives startBit 5 and endBit
		// 3; the mask is 0x38, and 0x30 >>> 3 gives 6.
		return (startByte & ((2 << startBit-endBit)-1) << endBit) >>> endBit;
	}
}
