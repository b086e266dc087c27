/*
 * Builds test fixtures for P7 parsing: a detached CMS SignedData over a fixed UTF-8 string, signed
 * with a fresh EC key, and the same structure with an RFC 3161 timestamp token added as the
 * signer's signature-timestamp unsigned attribute. The token is issued at the fixed GEN_TIME by a
 * second self-signed key acting as the TSA. The TSA certificate and the encoded token are kept for
 * comparison. All the work happens in the constructor, which uses the static helpers for keys,
 * certificates and signer generators.
 */
package cfca.sadk.paperless.util;

import cfca.sadk.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import cfca.sadk.org.bouncycastle.asn1.DERSet;
import cfca.sadk.org.bouncycastle.asn1.cms.Attribute;
import cfca.sadk.org.bouncycastle.asn1.cms.AttributeTable;
import cfca.sadk.org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import cfca.sadk.org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import cfca.sadk.org.bouncycastle.asn1.x500.X500Name;
import cfca.sadk.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import cfca.sadk.org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import cfca.sadk.org.bouncycastle.asn1.x509.Extension;
import cfca.sadk.org.bouncycastle.asn1.x509.KeyPurposeId;
import cfca.sadk.org.bouncycastle.cert.X509CertificateHolder;
import cfca.sadk.org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import cfca.sadk.org.bouncycastle.cms.CMSProcessableByteArray;
import cfca.sadk.org.bouncycastle.cms.CMSSignedData;
import cfca.sadk.org.bouncycastle.cms.CMSSignedDataGenerator;
import cfca.sadk.org.bouncycastle.cms.SignerInfoGenerator;
import cfca.sadk.org.bouncycastle.cms.SignerInformation;
import cfca.sadk.org.bouncycastle.cms.SignerInformationStore;
import cfca.sadk.org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import cfca.sadk.org.bouncycastle.operator.DigestCalculatorProvider;
import cfca.sadk.org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import cfca.sadk.org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import cfca.sadk.org.bouncycastle.tsp.TSPAlgorithms;
import cfca.sadk.org.bouncycastle.tsp.TimeStampRequestGenerator;
import cfca.sadk.org.bouncycastle.tsp.TimeStampToken;
import cfca.sadk.org.bouncycastle.tsp.TimeStampTokenGenerator;
import cfca.sadk.org.bouncycastle.util.CollectionStore;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Date;

/**
 * 测试用带时间戳的P7签名
 * 
 */
final class TimestampedP7 {

	/**
	 * A fixed issuing time, 1700000000000 ms after the epoch (2023-11-14 22:13:20 UTC), keeps the
	 * expected TSA time the same on every run. Both certificates are valid one day either side of
	 * it.
	 */
	static final Date GEN_TIME = new Date(1700000000000L);

	final X509CertificateHolder tsaCert;

	final byte[] token;

	/** DER编码的P7，不带时间戳 */
	final byte[] plain;

	/** DER编码的P7，带时间戳 */
	final byte[] stamped;

	TimestampedP7() throws Exception {
		DigestCalculatorProvider digests = new JcaDigestCalculatorProviderBuilder().build();
		KeyPair signerKeys = newKeys();
		KeyPair tsaKeys = newKeys();
		tsaCert = newCert("CN=Paperless Test TSA,C=CN", tsaKeys, true);

		CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
		generator.addSignerInfoGenerator(signer(digests, signerKeys, newCert("CN=Paperless Signer,C=CN", signerKeys, false)));
		// Passing false leaves the content out of the SignedData, giving a detached signature.
		// plain is taken before any attribute is added.
		CMSSignedData signedData = generator.generate(new CMSProcessableByteArray(UTF8String.getUTF8Bytes("无纸化")), false);
		plain = signedData.getEncoded();

		SignerInformation signerInfo = signedData.getSignerInfos().iterator().next();
		TimeStampRequestGenerator request = new TimeStampRequestGenerator();
		request.setCertReq(true);
		// The message imprint is the SHA-256 of the signer's signature value, because a signature
		// timestamp covers the signature rather than the content.
		byte[] imprint = MessageDigest.getInstance("SHA-256").digest(signerInfo.getSignature());
		// SHA-1 here is the digest the generator uses for the signing-certificate identifier
		// inside the token. It is not the imprint digest, which is SHA-256 from the request.
		TimeStampTokenGenerator tsa = new TimeStampTokenGenerator(signer(digests, tsaKeys, tsaCert),
				digests.get(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1)), new ASN1ObjectIdentifier("1.2.3.4"));
		// With setCertReq(true), the token includes the certificates added here, so the TSA
		// certificate can be read back from the stamped P7.
		tsa.addCertificates(new CollectionStore<X509CertificateHolder>(Collections.singleton(tsaCert)));
		TimeStampToken timeStampToken = tsa.generate(request.generate(TSPAlgorithms.SHA256, imprint), BigInteger.ONE, GEN_TIME);
		token = timeStampToken.getEncoded();

		// The attribute value is the token's own SignedData ContentInfo, wrapped in a one-element
		// set.
		Attribute attribute = new Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken,
				new DERSet(timeStampToken.toCMSSignedData().toASN1Structure()));
		// Both replace calls return new objects and leave signedData unchanged. The stamped P7
		// keeps the same signature and differs only in its unsigned attributes.
		signerInfo = SignerInformation.replaceUnsignedAttributes(signerInfo, new AttributeTable(attribute));
		stamped = CMSSignedData.replaceSigners(signedData, new SignerInformationStore(signerInfo)).getEncoded();
	}

	private static KeyPair newKeys() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
		generator.initialize(256);
		return generator.generateKeyPair();
	}

	/**
	 * Builds a self-signed certificate (issuer equals subject, serial 1) signed with
	 * SHA256withECDSA. The TSA certificate also gets a critical timeStamping extended key usage,
	 * which the token generator checks for on its signer certificate.
	 */
	private static X509CertificateHolder newCert(String subject, KeyPair keys, boolean tsa) throws Exception {
		X500Name name = new X500Name(subject);
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
				new Date(GEN_TIME.getTime() - 86400000L), new Date(GEN_TIME.getTime() + 86400000L), name, keys.getPublic());
		if (tsa) {
			builder.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
		}
		return builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(keys.getPrivate()));
	}

	private static SignerInfoGenerator signer(DigestCalculatorProvider digests, KeyPair keys, X509CertificateHolder cert)
			throws Exception {
		return new JcaSignerInfoGeneratorBuilder(digests)
				.build(new JcaContentSignerBuilder("SHA256withECDSA").build(keys.getPrivate()), cert);
	}

}
