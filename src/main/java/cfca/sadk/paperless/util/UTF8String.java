/*
 * Converts between byte arrays and strings using the UTF-8 charset name, logging the error and
 * returning null if that charset is rejected.
 */
package cfca.sadk.paperless.util;

import cfca.sadk.paperless.system.PaperlessLogger;

import java.io.UnsupportedEncodingException;

/**
 * UTF8内容转换类
 * 
 */
public final class UTF8String {

	private static final String CHARSET = "UTF8";

	private UTF8String() {
	}

	/**
	 * 
	 * @param data
	 * @return
	 */
	public static String toUTF8String(byte[] data) {

		String message = null;
		// Null input yields the empty string rather than null.
		if (data == null) {
			message = "";
		} else {
			try {
				message = new String(data, CHARSET);
			} catch (UnsupportedEncodingException e) {
				PaperlessLogger.EXCEPTION_LOGGER.error("data to UTF8Text failure", e);
				message = null;
			}
		}
		return message;
	}

	/**
	 * 
	 * @param message
	 * @return
	 */
	public static byte[] getUTF8Bytes(String message) {
		byte[] data = null;
		// Null and empty strings both yield a zero-length array, so a caller cannot tell the two
		// apart from the result.
		if ((message == null) || (message.length() == 0)) {
			data = new byte[0];
		} else {
			try {
				data = message.getBytes(CHARSET);
			} catch (UnsupportedEncodingException e) {
				PaperlessLogger.EXCEPTION_LOGGER.error("message to UTF8Bytes failure", e);
				data = null;
			}
		}
		return data;
	}

}
