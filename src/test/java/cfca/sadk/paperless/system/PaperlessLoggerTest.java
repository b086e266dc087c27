/*
 * Checks dump: null gives "null", empty gives "none", bytes become lowercase hex pairs, and 9000
 * bytes yield 2 × 8192 characters, so output stops at 8192 bytes.
 */
package cfca.sadk.paperless.system;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PaperlessLoggerTest {

	@Test
	public void dump() {
		assertEquals("null", PaperlessLogger.dump(null));
		assertEquals("none", PaperlessLogger.dump(new byte[0]));
		assertEquals("00ff10", PaperlessLogger.dump(new byte[] { 0, (byte) 0xff, 0x10 }));
		assertEquals(2 * 8192, PaperlessLogger.dump(new byte[9000]).length());
	}

}
