/*
 * Tests PaperlessP7Util against signatures built by TimestampedP7. The TSA time, certificate and
 * token must match what went into the stamped P7, whether it is given as DER or Base64. Malformed
 * input must raise PaperlessException, and a P7 with no timestamp must give null from every
 * getter.
 */
package cfca.sadk.paperless.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import cfca.sadk.org.bouncycastle.util.encoders.Base64;
import cfca.sadk.paperless.PaperlessException;

import java.util.TimeZone;

import org.junit.BeforeClass;
import org.junit.Test;

public class PaperlessP7UtilTest {

	private static TimestampedP7 p7;

	/**
	 * Shared by all tests. Each run uses fresh keys, so the tests compare against the fixture's
	 * fields rather than fixed bytes.
	 */
	@BeforeClass
	public static void makeP7() throws Exception {
		p7 = new TimestampedP7();
	}

	@Test
	public void timeFromDerAndBase64() throws Exception {
		TimeZone defaultZone = TimeZone.getDefault();
		// The expected text depends on the default zone: GEN_TIME, 1700000000000 ms, is 2023-11-14
		// 22:13:20 UTC, which in Asia/Shanghai (+0800) is 2023-11-15 06:13:20.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
		try {
			for (byte[] data : new byte[][] { p7.stamped, Base64.encode(p7.stamped) }) {
				PaperlessP7Util util = PaperlessP7Util.getInstance(data);
				assertEquals(TimestampedP7.GEN_TIME, util.getTSADate());
				assertEquals("2023-11-15 06:13:20.000+0800", util.getTSATime());
			}
		} finally {
			// Restored so that later tests in the same JVM keep the original zone.
			TimeZone.setDefault(defaultZone);
		}
	}

	@Test
	public void tsaCert() throws Exception {
		assertEquals(p7.tsaCert.getSubject().toString(), PaperlessP7Util.getInstance(p7.stamped).getTSACert().getSubject());
	}

	@Test
	public void timestampToken() throws Exception {
		assertArrayEquals(p7.token, PaperlessP7Util.getInstance(p7.stamped).getTSATimestampToken());
	}

	@Test
	public void badInputFails() {
		byte[][] inputs = { null, new byte[0], UTF8String.getUTF8Bytes("M#not base64#"), new byte[] { 1, 2, 3 } };
		for (byte[] input : inputs) {
			try {
				PaperlessP7Util.getInstance(input);
				fail("no PaperlessException for " + cfca.sadk.paperless.system.PaperlessLogger.dump(input));
			} catch (PaperlessException e) {
				// expected
			}
		}
	}

	@Test
	public void noTimestampGivesNulls() throws Exception {
		PaperlessP7Util util = PaperlessP7Util.getInstance(p7.plain);
		assertNull(util.getTSATime());
		assertNull(util.getTSADate());
		assertNull(util.getTSACert());
		assertNull(util.getTSATimestampToken());
	}

}
