/*
 * Checks that UTF8String encodes exactly as the JDK's UTF-8 charset and decodes back, and that
 * null maps to an empty string or an empty array instead of failing.
 */
package cfca.sadk.paperless.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class UTF8StringTest {

	@Test
	public void roundTrip() {
		byte[] data = UTF8String.getUTF8Bytes("无纸化签名");
		assertArrayEquals("无纸化签名".getBytes(StandardCharsets.UTF_8), data);
		assertEquals("无纸化签名", UTF8String.toUTF8String(data));
	}

	@Test
	public void nullAndEmpty() {
		assertEquals("", UTF8String.toUTF8String(null));
		assertArrayEquals(new byte[0], UTF8String.getUTF8Bytes(null));
		assertArrayEquals(new byte[0], UTF8String.getUTF8Bytes(""));
	}

}
