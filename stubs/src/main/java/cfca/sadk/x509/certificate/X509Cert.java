// Stand-in for CFCA SADK: parses the DER certificate with Bouncy Castle.
package cfca.sadk.x509.certificate;

import cfca.sadk.algorithm.common.PKIException;
import org.bouncycastle.asn1.x509.Certificate;

/**
 * X509证书类（替身）
 * 
 */
public class X509Cert {

	private final Certificate certificate;

	public X509Cert(byte[] encoded) throws PKIException {
		try {
			certificate = Certificate.getInstance(encoded);
		} catch (Exception e) {
			throw new PKIException("X509Cert decode failure", e);
		}
	}

	public String getSubject() {
		return certificate.getSubject().toString();
	}

}
