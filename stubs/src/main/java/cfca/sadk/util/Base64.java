// Stand-in for CFCA SADK: hands on to Bouncy Castle's Base64.
package cfca.sadk.util;

/**
 * Base64编解码类（替身）
 * 
 */
public final class Base64 {

	private Base64() {
	}

	public static byte[] decode(byte[] data) {
		return org.bouncycastle.util.encoders.Base64.decode(data);
	}

}
