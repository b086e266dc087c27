/*
 * Reads the P7 signature file named by args[0] and prints its TSA time, date, certificate subject
 * and token length; a PaperlessException prints its message and exits with status 1.
 */
import cfca.sadk.paperless.PaperlessException;
import cfca.sadk.paperless.util.PaperlessP7Util;
import cfca.sadk.x509.certificate.X509Cert;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * 示例：读取P7签名中的时间戳
 * 
 */
public final class ReadTimestamp {

	private ReadTimestamp() {
	}

	public static void main(String[] args) throws Exception {
		try {
			PaperlessP7Util util = PaperlessP7Util.getInstance(Files.readAllBytes(Paths.get(args[0])));
			System.out.println("TSA time:    " + util.getTSATime());
			System.out.println("TSA date:    " + util.getTSADate());
			X509Cert tsaCert = util.getTSACert();
			// The getters return null for a signature without a timestamp, hence the null checks
			// before use.
			System.out.println("TSA subject: " + (tsaCert == null ? null : tsaCert.getSubject()));
			byte[] token = util.getTSATimestampToken();
			System.out.println("Token bytes: " + (token == null ? null : token.length));
		} catch (PaperlessException e) {
			System.out.println("PaperlessException: " + e.getMessage());
			System.exit(1);
		}
	}

}
