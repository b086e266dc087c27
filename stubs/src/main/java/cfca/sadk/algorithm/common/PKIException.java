// Stand-in for CFCA SADK: only what this library calls.
package cfca.sadk.algorithm.common;

/**
 * SADK异常类（替身）
 * 
 */
public class PKIException extends Exception {
	private static final long serialVersionUID = 1L;

	public PKIException(String message, Throwable cause) {
		super(message, cause);
	}

}
