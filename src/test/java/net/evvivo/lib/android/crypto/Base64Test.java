/*
 * Checks Base64.decode against java.util.Base64 output for random data in plain, MIME-wrapped and
 * unpadded form, and checks that malformed input throws Base64DecoderException.
 */
package net.evvivo.lib.android.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import java.util.Random;

import org.junit.Test;

public class Base64Test {

	@Test
	public void decodesWhatJavaEncodesWithAndWithoutPaddingOrLineBreaks() throws Exception {
		Random random = new Random(5);
		// Lengths 0 to 69 cover every remainder modulo 3. From 58 bytes on, the MIME text passes
		// 76 characters and gets a line break.
		for (int length = 0; length < 70; length++) {
			byte[] data = new byte[length];
			random.nextBytes(data);
			assertArrayEquals(data, Base64.decode(java.util.Base64.getEncoder().encodeToString(data)));
			assertArrayEquals(data, Base64.decode(java.util.Base64.getMimeEncoder().encodeToString(data)));
			assertArrayEquals(data, Base64.decode(java.util.Base64.getEncoder().withoutPadding().encodeToString(data)));
		}
	}

	@Test
	public void refusesBadCharactersPaddingAndLength() {
		for (String bad : new String[]{"QU$D", "QUJD-_==", "Q", "QUJDR", "Q===", "QQ=A", "QQ==QUJD", "QUI=="}) {
			try {
				Base64.decode(bad);
				fail(bad);
			} catch (Base64DecoderException expected) {
			}
		}
	}
}
