/*
 * Extracts the signature time stamp that a PKCS#7 signed message carries as an unsigned attribute
 * of its first signer, and exposes the stamp's time, its TSA certificate and its encoded token.
 * The factory builds an instance whose constructor runs the whole parse once: the input is decoded
 * from Base64 or taken as DER, the attribute value is pulled out and turned into a TimeStampToken,
 * and the generation time and the time-stamping signer certificate are read from that token into
 * fields. Each step passes null onward when its input is null, so a message without a time stamp
 * still yields an instance whose getters return null. Any failure aborts construction with a
 * PaperlessException.
 */
package cfca.sadk.paperless.util;

import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.org.bouncycastle.asn1.ASN1Encodable;
import cfca.sadk.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import cfca.sadk.org.bouncycastle.asn1.ASN1Set;
import cfca.sadk.org.bouncycastle.asn1.cms.Attribute;
import cfca.sadk.org.bouncycastle.asn1.cms.AttributeTable;
import cfca.sadk.org.bouncycastle.asn1.cms.ContentInfo;
import cfca.sadk.org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import cfca.sadk.org.bouncycastle.asn1.pkcs.SignedData;
import cfca.sadk.org.bouncycastle.asn1.pkcs.SignerInfo;
import cfca.sadk.org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import cfca.sadk.org.bouncycastle.asn1.x509.Extension;
import cfca.sadk.org.bouncycastle.asn1.x509.KeyPurposeId;
import cfca.sadk.org.bouncycastle.cert.X509CertificateHolder;
import cfca.sadk.org.bouncycastle.cms.CMSException;
import cfca.sadk.org.bouncycastle.cms.CMSSignedData;
import cfca.sadk.org.bouncycastle.cms.SignerId;
import cfca.sadk.org.bouncycastle.tsp.TSPException;
import cfca.sadk.org.bouncycastle.tsp.TSPValidationException;
import cfca.sadk.org.bouncycastle.tsp.TimeStampToken;
import cfca.sadk.org.bouncycastle.tsp.TimeStampTokenInfo;
import cfca.sadk.org.bouncycastle.util.Store;
import cfca.sadk.paperless.PaperlessException;
import cfca.sadk.paperless.system.PaperlessEnvironments;
import cfca.sadk.paperless.system.PaperlessLogger;
import cfca.sadk.util.Base64;
import cfca.sadk.x509.certificate.X509Cert;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

/**
 * 签名时间戳解析类
 * 
 */
public final class PaperlessP7Util {

	/**
	 * A run longer than this many milliseconds is logged at error level on the exception logger,
	 * even when it succeeds.
	 */
	private static final long LOGGING_WARN_THRESHOLD_TIME = 2000L;

	/**
	 * A DER ContentInfo starts with the SEQUENCE tag 0x30, whose top six bits 001100 are Base64
	 * index 12, the letter 'M'. Base64 of such DER therefore starts with 'M', while raw DER starts
	 * with the byte 0x30.
	 */
	private static final char BASE64_P7_START_WITH_CHAR = 'M';

	/**
	 * Pattern used by getTSATime; the trailing Z prints the zone offset of the default time zone,
	 * such as +0800.
	 */
	private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss.SSSZ";

	/**
	 * OID of the unsigned attribute under which the signer's time stamp token is stored.
	 */
	private static final ASN1ObjectIdentifier OID_ATTR_TIMESTAMP = PKCSObjectIdentifiers.id_aa_signatureTimeStampToken;

	/**
	 * Set only by the constructor; null when the message holds no time stamp attribute.
	 */
	private TimeStampToken timestampToken = null;

	/**
	 * Generation time read from the token; null when there is no token.
	 */
	private Date tsaDate = null;

	/**
	 * First certificate matching the token's signer id that has the time-stamping extended key
	 * usage; null if there is none.
	 */
	private X509Cert tsaCert = null;

	/**
	 * @param pkcs7DataWithTimestamp
	 * @throws PaperlessException
	 */
	private PaperlessP7Util(byte[] pkcs7DataWithTimestamp) throws PaperlessException {
		parseP7WithTimeStamp(pkcs7DataWithTimestamp);
	}

	/**
	 * @param pkcs7DataWithTimestamp
	 * @return
	 * @throws PaperlessException
	 */
	public static final PaperlessP7Util getInstance(byte[] pkcs7DataWithTimestamp) throws PaperlessException {

		// Called before parsing only for its effect; the returned object is not kept.
		PaperlessEnvironments.getInstance();

		return new PaperlessP7Util(pkcs7DataWithTimestamp);
	}

	/**
	 * 
	 * @param pkcs7DataWithTimestamp
	 * @throws PaperlessException
	 */
	private final void parseP7WithTimeStamp(byte[] pkcs7DataWithTimestamp) throws PaperlessException {
		
		PaperlessLogger.SYSTEM_LOGGER.info("P7/TIMESTAMP Parse running");

		long startTime = System.currentTimeMillis();
		if (PaperlessLogger.DEBUG_LOGGER.isDebugEnabled()) {
			String paramP7Data = PaperlessLogger.dump(pkcs7DataWithTimestamp);
			PaperlessLogger.DEBUG_LOGGER.debug("PaperlessP7Util Running: pkcs7DataWithTimestamp={}", paramP7Data);
		}

		// Stays null on success; the finally block uses it to choose between the success and
		// failure log lines.
		PaperlessException paperlessException = null;
		try {

			// Each step consumes the previous step's result, so the order is fixed. A null from
			// parseTimestampToken flows through and leaves all three fields null.
			byte[] asn1P7WithTimestamp = decodeBase64(pkcs7DataWithTimestamp);

			ASN1Encodable attributeToken = parseTimestampToken(asn1P7WithTimestamp);

			timestampToken = parseToken(attributeToken);

			tsaDate = parseTime(timestampToken);

			tsaCert = parseCert(timestampToken);

		} catch (PaperlessException e) {
			paperlessException = e;
			throw e;
		} catch (Exception e) {
			paperlessException = new PaperlessException(e);
			throw paperlessException;
		} finally {
			long endTime = System.currentTimeMillis();
			long runTime = (endTime - startTime);
			// On success, a run over 2000 ms (for example 2500 ms) goes to the exception logger at
			// error level; shorter runs are logged at info.
			if (paperlessException == null) {
				if (runTime > LOGGING_WARN_THRESHOLD_TIME) {
					PaperlessLogger.EXCEPTION_LOGGER.error("P7/TIMESTAMP Parse finished: longTime={}ms, ", runTime);
				} else {
					PaperlessLogger.SYSTEM_LOGGER.info("P7/TIMESTAMP Parse finished: runtime={}ms", runTime);
				}
			} else {
				PaperlessLogger.EXCEPTION_LOGGER.error("P7/TIMESTAMP Parse failure: longTime={}ms, ", runTime);
				// On failure the input is dumped as hex, at most 8192 bytes of it, with the
				// exception attached as the last logging argument.
				if (PaperlessLogger.EXCEPTION_LOGGER.isErrorEnabled()) {
					String paramP7Data = PaperlessLogger.dump(pkcs7DataWithTimestamp);
					PaperlessLogger.EXCEPTION_LOGGER.error("PaperlessP7Util Failed: pkcs7DataWithTimestamp={}",
							paramP7Data, paperlessException);
				}
			}
		}

	}

	/**
	 * 
	 * @param pkcs7DataWithTimestamp
	 * @return
	 * @throws PaperlessException
	 */
	private final byte[] decodeBase64(byte[] pkcs7DataWithTimestamp) throws PaperlessException {

		if (pkcs7DataWithTimestamp == null) {
			throw new PaperlessException("pkcs7DataWithTimestamp should not be null");
		}

		// Rejects an empty array before its first byte is indexed.
		if (pkcs7DataWithTimestamp.length < 1) {
			throw new PaperlessException("pkcs7DataWithTimestamp should not be less one");
		}

		byte[] asn1Coding = null;
		// 以'M'开头的数据视为Base64编码的P7，否则视为DER编码
		if (pkcs7DataWithTimestamp[0] == BASE64_P7_START_WITH_CHAR) {
			// Input that starts with 'M' but is not valid Base64 fails here rather than being
			// retried as DER. Any other first byte, including 0x30, is passed through unchanged as
			// DER.
			try {
				asn1Coding = Base64.decode(pkcs7DataWithTimestamp);
			} catch (Exception e) {
				throw new PaperlessException("pkcs7DataWithTimestamp base64 decoding failure", e);
			}
		} else {
			asn1Coding = pkcs7DataWithTimestamp;
		}

		return asn1Coding;

	}

	/**
	 * 
	 * @param asn1P7WithTimestamp
	 * @return
	 * @throws PaperlessException
	 */
	private final ASN1Encodable parseTimestampToken(byte[] asn1P7WithTimestamp) throws PaperlessException {

		ASN1Encodable attributeToken = null;

		try {

			// The outer ContentInfo must wrap SignedData; any failure to read it that way is
			// rethrown below as a decode failure.
			ContentInfo contentInfo = ContentInfo.getInstance(asn1P7WithTimestamp);

			SignedData sd = SignedData.getInstance(contentInfo.getContent());

			ASN1Set signers = sd.getSignerInfos();
			// Only the first SignerInfo is examined; an empty signer set throws on index 0 and is
			// reported as a decode failure.
			SignerInfo signerInfo = SignerInfo.getInstance(signers.getObjectAt(0));

			AttributeTable unsignedAttributes = null;
			Attribute tsaAttribute = null;

			ASN1Encodable[] attributeValues = null;

			// Each missing level (no unsigned attributes, no time stamp attribute, or no values)
			// leaves the result null instead of raising an error. Only the first attribute value
			// is used.
			ASN1Set unauthenticatedAttributes = signerInfo.getUnauthenticatedAttributes();

			if (unauthenticatedAttributes != null) {

				unsignedAttributes = new AttributeTable(unauthenticatedAttributes);

				if (unsignedAttributes != null) {
					tsaAttribute = unsignedAttributes.get(OID_ATTR_TIMESTAMP);
					if (tsaAttribute != null) {
						attributeValues = tsaAttribute.getAttributeValues();

						if ((attributeValues != null) && (attributeValues.length > 0)) {
							if (attributeValues[0] != null) {
								attributeToken = attributeValues[0];
							}
						}
					}
				}
			}

		} catch (Exception e) {
			throw new PaperlessException("parseTimestampAttribute decode failed", e);
		}

		return attributeToken;
	}

	/**
	 * 
	 * @param tokenEncodable
	 * @return
	 * @throws PaperlessException
	 */
	private final TimeStampToken parseToken(ASN1Encodable tokenEncodable) throws PaperlessException {

		TimeStampToken timeStampToken = null;

		// A null value means no time stamp was present; null is returned so the later steps skip
		// as well.
		if (tokenEncodable != null) {

			// This call sits outside the try blocks, so a malformed value throws a runtime
			// exception that the caller's generic catch wraps.
			ContentInfo tokenContentInfo = ContentInfo.getInstance(tokenEncodable);

			CMSSignedData signedData;
			try {
				// The token is itself CMS SignedData; TimeStampToken then throws TSPException or
				// TSPValidationException when that structure does not form a time stamp token.
				signedData = new CMSSignedData(tokenContentInfo);
			} catch (CMSException e) {
				throw new PaperlessException("invalid tokenContentInfo", e);
			}

			try {
				timeStampToken = new TimeStampToken(signedData);
			} catch (TSPValidationException e) {
				throw new PaperlessException("invalid timeStampToken", e);
			} catch (TSPException e) {
				throw new PaperlessException("invalid timeStampToken", e);
			} catch (Exception e) {
				throw new PaperlessException("invalid timeStampToken", e);
			}
		}

		return timeStampToken;
	}

	/**
	 * 
	 * @param timeStampToken
	 * @return
	 * @throws PaperlessException
	 */
	private final Date parseTime(TimeStampToken timeStampToken) throws PaperlessException {

		Date genTime = null;

		// A null token gives a null date, which getTSATime in turn returns as a null string.
		if (timeStampToken != null) {

			TimeStampTokenInfo tokenInfo = timeStampToken.getTimeStampInfo();

			if (tokenInfo != null) {
				genTime = tokenInfo.getGenTime();
			}
		}

		return genTime;
	}

	/**
	 * 
	 * @param timeStampToken
	 * @return
	 * @throws PaperlessException
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private final X509Cert parseCert(TimeStampToken timeStampToken) throws PaperlessException {

		// This local result shadows the field of the same name; the caller assigns it to the
		// field.
		X509Cert tsaCert = null;

		if (timeStampToken != null) {

			Collection certCollection = null;

			try {
				// The token's signer id selects matching certificates from those embedded in the
				// token; a token with no matching certificates leaves the result null.
				SignerId selector = timeStampToken.getSID();
				Store store = timeStampToken.getCertificates();
				certCollection = store.getMatches(selector);
			} catch (Exception e) {
				throw new PaperlessException("signedCert selector failure", e);
			}

			if (certCollection != null) {

				Iterator itCert = certCollection.iterator();

				X509CertificateHolder certHolder = null;

				// Takes the first match that carries the time-stamping extended key usage and
				// stops. A match without it is skipped, but a decode error on any match aborts the
				// whole parse rather than moving on to the next.
				while (itCert.hasNext()) {

					try {
						certHolder = (X509CertificateHolder) itCert.next();

						if (certHolder == null) {
							continue;
						}

						boolean hasTimestampExtendedKeyUsage = hasTimestampExtendedKeyUsage(certHolder);

						if (hasTimestampExtendedKeyUsage) {
							tsaCert = new X509Cert(certHolder.getEncoded());
							break;
						}

					} catch (PKIException e) {
						throw new PaperlessException("signedCert deocde failed", e);
					} catch (Exception e) {
						throw new PaperlessException("signedCert deocde failed", e);
					}

				}

			}

		}
		return tsaCert;
	}

	/**
	 * 
	 * @param certHolder
	 * @return
	 * @throws PaperlessException
	 */
	private final boolean hasTimestampExtendedKeyUsage(X509CertificateHolder certHolder) throws PaperlessException {

		boolean hasTimestampExtendedKeyUsage = false;

		if (certHolder != null) {

			Extension extension = null;
			ExtendedKeyUsage extendedKeyUsage = null;

			try {
				// A certificate without the extended key usage extension counts as not a
				// time-stamping certificate and returns false.
				extension = certHolder.getExtension(Extension.extendedKeyUsage);
				if (extension != null) {
					extendedKeyUsage = ExtendedKeyUsage.getInstance(extension.getParsedValue());
					hasTimestampExtendedKeyUsage = extendedKeyUsage.hasKeyPurposeId(KeyPurposeId.id_kp_timeStamping);
				}
			} catch (Exception e) {
				throw new PaperlessException("signedCert hasTimestampExtendedKeyUsage failed", e);
			}
		}

		return hasTimestampExtendedKeyUsage;
	}

	/**
	 * 获取时间戳时间，以字符串格式输出
	 * 
	 * @return
	 * @throws PaperlessException
	 */
	public String getTSATime() throws PaperlessException {

		String tsaTimeText = null;

		// Returns null when the message had no time stamp.
		if (tsaDate != null) {
			try {
				// A fresh SimpleDateFormat is built on each call, so concurrent callers never
				// share one formatter.
				SimpleDateFormat dateFormat = new SimpleDateFormat(TIME_FORMAT, Locale.CHINA);
				tsaTimeText = dateFormat.format(tsaDate);
			} catch (Exception e) {
				throw new PaperlessException("genTime format failure", e);
			}
		}
		return tsaTimeText;
	}

	/**
	 * 获取时间戳时间，以Date格式输出
	 * 
	 * @return
	 * @throws PaperlessException
	 */
	public Date getTSADate() throws PaperlessException {
		// Null when the message carried no time stamp token.
		return tsaDate;
	}

	/**
	 * 获取时间戳证书
	 * 
	 * @return
	 * @throws PaperlessException
	 */
	public X509Cert getTSACert() throws PaperlessException {
		// Null when there was no token, or when no certificate matching the signer id had the
		// time-stamping key purpose.
		return tsaCert;
	}

	/**
	 * 获取timestamp token
	 * 
	 * @return
	 * @throws PaperlessException
	 */
	public byte[] getTSATimestampToken() throws PaperlessException {

		PaperlessLogger.SYSTEM_LOGGER.info("TIMESTAMP TOKEN GET running");

		long startTime = System.currentTimeMillis();

		// Set true only after encoding finishes, so an exception leaves it false and the finally
		// block logs a failure.
		boolean passed = false;

		byte[] timestampTokenBytes = null;
		try {
			if (timestampToken != null) {
				try {
					// Encodes the parsed token on every call; the result stays null when no token
					// was found.
					timestampTokenBytes = timestampToken.getEncoded();
				} catch (IOException e) {
					throw new PaperlessException("timestampToken getEncoded failure", e);
				}
			}

			passed = true;
		} finally {
			long endTime = System.currentTimeMillis();
			long runTime = (endTime - startTime);
			if (passed) {
				if (runTime > LOGGING_WARN_THRESHOLD_TIME) {
					PaperlessLogger.EXCEPTION_LOGGER.error("TIMESTAMP TOKEN OKAY: longTime={}ms", runTime);
				} else {
					PaperlessLogger.SYSTEM_LOGGER.info("TIMESTAMP TOKEN OKAY: runtime={}ms", runTime);
				}
			} else {
				PaperlessLogger.EXCEPTION_LOGGER.error("TIMESTAMP TOKEN FAILED: longTime={}ms", runTime);
			}
		}

		return timestampTokenBytes;

	}

}
