/*
 * Builds a small in-memory PKI with BouncyCastle for the provider tests. The constructor makes the
 * CA first, because both leaves are signed with its private key and carry its name as issuer. It
 * then makes the self-signed certificate and a CRL, signed with the CA key, that lists the revoked
 * leaf's serial. All certificates and the CRL are valid from one day before construction to one
 * day after. keystore wraps any one of these certificates in a JKS truststore on disk.
 */
package so.jndi.x509;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Test data: a CA, two leaves whose CRL distribution point is the given URL, a CRL of the CA
 * that revokes one of them, and an untrusted self-signed certificate.
 */
final class TestPki {
	/**
	 * One day in milliseconds, 24*60*60*1000 = 86,400,000; the L suffix makes the product a long.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;

	final X509Certificate ca;
	final X509Certificate goodLeaf;
	final X509Certificate revokedLeaf;
	final X509Certificate selfSigned;
	final X509CRL crl;

	TestPki(String crlUrl) throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("EC");
		gen.initialize(256);
		KeyPair caKeys = gen.generateKeyPair();
		X500Name caName = new X500Name("CN=Test CA");
		// A null crlUrl makes cert() add the CA extensions, and the subject equals the issuer, so
		// this certificate is self-issued.
		ca = cert(1, caName, caKeys.getPublic(), caName, caKeys.getPrivate(), null);
		// The serials 1 to 4 are all distinct, so the CRL entry for serial 3 matches only
		// revokedLeaf.
		goodLeaf = cert(2, new X500Name("CN=good"), gen.generateKeyPair().getPublic(), caName, caKeys.getPrivate(), crlUrl);
		revokedLeaf = cert(3, new X500Name("CN=revoked"), gen.generateKeyPair().getPublic(), caName, caKeys.getPrivate(), crlUrl);
		KeyPair selfKeys = gen.generateKeyPair();
		X500Name selfName = new X500Name("CN=self");
		// A null crlUrl gives it CA extensions but no CRL distribution point, and its own key
		// signs it, so no chain links it to the CA.
		selfSigned = cert(4, selfName, selfKeys.getPublic(), selfName, selfKeys.getPrivate(), null);

		Date now = new Date();
		// thisUpdate is one day back and nextUpdate one day ahead, so the CRL is current while the
		// tests run.
		X509v2CRLBuilder crlBuilder = new X509v2CRLBuilder(caName, new Date(now.getTime() - DAY));
		crlBuilder.setNextUpdate(new Date(now.getTime() + DAY));
		crlBuilder.addCRLEntry(revokedLeaf.getSerialNumber(), new Date(now.getTime() - DAY), CRLReason.keyCompromise);
		crl = new JcaX509CRLConverter().getCRL(crlBuilder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(caKeys.getPrivate())));
	}

	/** A CA certificate when crlUrl is null and the subject is the issuer's, else a leaf naming crlUrl. */
	private static X509Certificate cert(long serial, X500Name subject, PublicKey key, X500Name issuer,
										PrivateKey issuerKey, String crlUrl) throws Exception {
		// Each certificate reads its own clock, so its window is centered on its creation time,
		// not on the constructor's.
		long now = System.currentTimeMillis();
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer, BigInteger.valueOf(serial),
				new Date(now - DAY), new Date(now + DAY), subject, key);
		if (crlUrl == null) {
			// Critical basic constraints with cA set to true let this certificate sign others
			// during path validation.
			builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
			builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
		} else {
			GeneralNames names = new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, crlUrl));
			// Non-critical extension holding one distribution point whose name is the URI; the
			// reasons and CRL issuer are left out.
			builder.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] {
					new DistributionPoint(new DistributionPointName(names), null, null)}));
		}
		return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(issuerKey)));
	}

	/** Writes a JKS truststore holding cert to file and returns its path. */
	static String keystore(File file, X509Certificate cert) throws Exception {
		KeyStore ks = KeyStore.getInstance("JKS");
		// Loading from a null stream creates an empty store; the store must be loaded before
		// entries can be set.
		ks.load(null, null);
		// The alias is always "ca", whichever certificate is stored.
		ks.setCertificateEntry("ca", cert);
		try (OutputStream out = new FileOutputStream(file)) {
			ks.store(out, "changeit".toCharArray());
		}
		return file.getPath();
	}
}
