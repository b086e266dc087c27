/*
 * Holds the four named SLF4J loggers used across the paperless code, and turns byte arrays into
 * bounded hex text so that raw input can be written to a log.
 */
package cfca.sadk.paperless.system;

import cfca.org.slf4j.Logger;
import cfca.org.slf4j.LoggerFactory;
import cfca.sadk.org.bouncycastle.util.encoders.Hex;
import cfca.sadk.paperless.util.UTF8String;

/**
 * 日志统一处理类
 * 
 */
public final class PaperlessLogger {

	public static final Logger DEBUG_LOGGER = LoggerFactory.getLogger("paperless.debugLogger");

	public static final Logger SYSTEM_LOGGER = LoggerFactory.getLogger("paperless.systemLogger");

	public static final Logger ENVIRONMENT_LOGGER = LoggerFactory.getLogger("paperless.environmentLogger");

	public static final Logger EXCEPTION_LOGGER = LoggerFactory.getLogger("paperless.exceptionLogger");

	private static final int MAX_LENGTH = 8192;

	public static String dump(byte[] data) {
		return dump(data, MAX_LENGTH);
	}

	private static String dump(byte[] data, int maxLength) {
		String hex = null;
		if (data == null) {
			hex = "null";
		} else if (data.length == 0) {
			hex = "none";
		} else {
			// Only the first 8192 bytes are encoded, so the output is at most 16384 hex
			// characters; for example, 3 bytes give 6 characters. Null input gives the marker
			// "null" and empty input gives "none" instead of hex.
			int length = Math.min(data.length, maxLength);
			hex = UTF8String.toUTF8String(Hex.encode(data, 0, length));
		}
		return hex;
	}

}
