package javax.jmdns.impl.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

public final class ByteWrangler {
    // Empty byte array, used as the value of attributes without '='
    public static final byte[] NO_VALUE = new byte[0];
    // A single zero byte, the smallest valid TXT record
    public static final byte[] EMPTY_TXT = { 0 };

    /**
     * Writes the string in modified UTF-8. U+0001..U+007F take one byte, U+0080..U+07FF two, and
     * the rest three. U+0000 falls to the two-byte branch (0xC0 0x80), so no zero byte is ever
     * written. Example: U+00E9 gives 0xC3 0xA9.
     */
    private static void writeUTF(OutputStream stream, String value) throws IOException {
        final int length = value.length();
        for (int index = 0; index < length; index++) {
            final char c = value.charAt(index);
            // A char is one UTF-16 unit, so each half of a surrogate pair takes the three-byte
            // branch, and a character above U+FFFF becomes six bytes.
            if ((c > 0x0000) && (c <= 0x007F)) {
                stream.write((byte)c);
            } else if (c > 0x07FF) {
                // The three-byte form keeps 4, 6 and 6 bits. Example: U+20AC gives 0xE2 0x82 0xAC.
                stream.write((byte)(0xE0 | ((c >> 12) & 0x0F)));
                stream.write((byte)(0x80 | ((c >>  6) & 0x3F)));
                stream.write((byte)(0x80 | ((c >>  0) & 0x3F)));
            } else {
                stream.write((byte)(0xC0 | ((c >>  6) & 0x1F)));
                stream.write((byte)(0x80 | ((c >>  0) & 0x3F)));
            }
        }
    }

    public static String readUTF(byte[] data) {
        // data must not be null, since its length is read here.
        return readUTF(data, 0, data.length);
    }

    /**
     * Decodes length bytes starting at offset. Returns null when a multi-byte sequence runs past
     * offset + length.
     */
    public static String readUTF(byte[] data, int offset, int length) {
        final StringBuilder builder = new StringBuilder();
        int index = offset;
        // max is exclusive, so the caller must keep offset + length within data.
        final int max = offset + length;
        while (index < max) {
            final int c0 = data[index++] & 0xFF;
            char c = 0;
            switch (c0 >> 4) {
            case 12:
            case 13:
                if (index >= max) {
                    return null;
                }
                // Two-byte form: 5 bits from the lead byte and 6 from the next. Example: 0xC3 0xA9
                // gives U+00E9.
                c = (char)(((c0 & 0x1F) << 6) | (data[index++] & 0x3F));
                break;
            case 14:
                // Both continuation bytes must lie before max. Example: 0xE2 0x82 0xAC decodes
                // back to U+20AC.
                if (index + 2 > max) {
                    return null;
                }
                c = (char)(((c0 & 0x0F) << 12) | ((data[index++] & 0x3F) << 6) | (data[index++] & 0x3F));
                break;
            case 8:
            case 9:
            case 10:
            case 11:
            case 15:
                if (index + 1 >= max) {
                    return null;
                }
                c = (char)((c0 & 0x3F) << 4 | (data[index++] & 0x0F));
                break;
            default:
                // Lead bytes 0x00..0x7F map straight to a char.
                c = (char)c0;
                break;
            }
            builder.append(c);
        }
        return builder.toString();
    }

    /**
     * Parses a TXT record, a run of length-prefixed "key" or "key=value" strings, into properties.
     * A zero length or a length past the end clears the whole map, including entries that were in
     * it before the call. The single-zero-byte record EMPTY_TXT therefore yields an empty map. A repeated
     * key keeps its last value. Example: 0x03 'a' '=' 'b' gives "a" -> {'b'}.
     */
    public static void readProperties(Map<String, byte[]> properties, byte[] data) {
        // A null record leaves the map as it was.
        if (data != null) {
            // Build the values
            for (int index = 0; index < data.length;) {
                // The length byte
                int stringLength = data[index++] & 0x00FF;

                // Invalid length: Clear and quit
                if ((stringLength == 0) || (index + stringLength > data.length)) {
                    properties.clear();
                    break;
                }

                // Get the size
                int entryLength = 0;
                // The key stops at the first '='; any later '=' belongs to the value.
                while ((entryLength < stringLength) && (data[index + entryLength] != '=')) {
                    entryLength += 1;
                }

                // Build the key
                final String key = readUTF(data, index, entryLength);
                // Invalid key: clear and quit
                if (key == null) {
                    properties.clear();
                    break;
                }

                // Adjust the index
                index += stringLength;

                // No value
                if (entryLength == stringLength) {
                    // "key" maps to the shared array NO_VALUE, while "key=" gets a new zero-length array.
                    properties.put(key, NO_VALUE);
                } else {
                    // Extract the value
                    final byte value[] = new byte[stringLength - entryLength - 1];
                    // index is already past the string, so index - stringLength is its start; +
                    // entryLength + 1 skips the key and the '='.
                    System.arraycopy(data, index - stringLength + entryLength + 1, value, 0, stringLength - entryLength - 1);
                    // The value is whatever follows the first '='. For 0x03 "a=b", entryLength is
                    // 1, so 3 - 1 - 1 = 1 byte. The bytes are copied raw, not decoded as text.
                    properties.put(key, value);
                }
            }
        }
    }

    /**
     * Creates a TXT record from the given properties.
     */
    public static byte[] textFromProperties(Map<String, ?> properties) {
        // Each entry becomes one length byte followed by key[=value], in map iteration order. A
        // null value or an empty byte[] writes the key alone. Any other value type throws
        // IllegalArgumentException. Example: "a" -> "b" gives 0x03 'a' '=' 'b'.
        byte[] data = null;
        if (properties != null) {
            try {
                final ByteArrayOutputStream out = new ByteArrayOutputStream(256);
                for (final Map.Entry<String, ?> entry : properties.entrySet()) {
                    final String key = entry.getKey();
                    Object value = entry.getValue();

                    final ByteArrayOutputStream item = new ByteArrayOutputStream(100);
                    // A null key throws NullPointerException inside writeUTF.
                    writeUTF(item, key);
                    if (value != null) {
                        if (value instanceof String) {
                            item.write('=');
                            // String values are encoded like keys, while byte[] values are written
                            // unchanged.
                            writeUTF(item, (String) value);
                        } else if (value instanceof byte[]) {
                            final byte[] bytes = (byte[]) value;
                            if (bytes.length > 0) {
                                item.write('=');
                                item.write(bytes, 0, bytes.length);
                            } else {
                                // An empty value is written as a boolean attribute without '='
                                value = null;
                            }
                        } else {
                            throw new IllegalArgumentException("Invalid property value: " + value);
                        }
                    }
                    final byte itemBytes[] = item.toByteArray();
                    // Check the length
                    if (itemBytes.length > 255) {
                        // The limit covers the key, the '=' and the value together, because the
                        // count must fit in the single length byte. value is null here for an
                        // empty byte[], so the message then shows the key alone.
                        throw new IOException("Cannot have individual values larger that 255 chars. Offending value: " + key + (value != null ? "=" + value : ""));
                    }

                    // Encode each entry
                    out.write((byte) itemBytes.length);
                    out.write(itemBytes, 0, itemBytes.length);
                }
                data = out.toByteArray();
            } catch (final IOException cause) {
                // The 255-byte check surfaces here, so callers see a RuntimeException, not an
                // IOException.
                throw new RuntimeException("unexpected exception: " + cause);
            }
        }
        // There is always at least a zero byte
        if ((data == null) || (data.length == 0)) {
            // A null or empty map returns the shared array EMPTY_TXT, so callers must not write into the
            // result.
            data = EMPTY_TXT;
        }
        return data;
    }

    /**
     * Encodes one string as a single length-prefixed item. Throws IOException when it encodes to
     * more than 255 bytes. An empty string gives {0}.
     */
    public static byte[] encodeText(String value) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream(256);

        final ByteArrayOutputStream item = new ByteArrayOutputStream(100);
        writeUTF(item, value);
        final byte itemBytes[] = item.toByteArray();

        // Check the length
        if (itemBytes.length > 255) {
            // Unlike textFromProperties, this throws the IOException itself rather than wrapping
            // it.
            throw new IOException("Cannot have individual values larger that 255 chars. Offending value: " + value);
        }

        // Encode each entry
        out.write((byte) itemBytes.length);
        out.write(itemBytes, 0, itemBytes.length);
        byte[] data = out.toByteArray();

        // There is always at least a zero byte
        if (data.length <= 0) {
            data = EMPTY_TXT;
        }

        return data;
    }
}
