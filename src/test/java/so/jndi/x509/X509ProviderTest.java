/*
 * Tests each provider job through InitialContext, as a caller would. The class setup starts a
 * loopback HTTP server that serves the TestPki CRL and counts requests. It builds the PKI with
 * that server's URL and writes one truststore for the CA and one for the self-signed certificate.
 * env() builds the lookup environment: the so.jndi URL prefix, a so.prop Properties holding
 * factory settings, and an optional one-element so.param.cert array.
 */
package so.jndi.x509;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.cert.CertPathValidatorException;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.naming.ConfigurationException;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.InvalidNameException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.spi.NamingManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

/**
 * Each job of the provider, looked up through InitialContext as a caller does.
 */
public class X509ProviderTest {
	/**
	 * TemporaryFolder as a class rule is created before the BeforeClass method runs, so setup can
	 * write keystores into it.
	 */
	@ClassRule
	public static final TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Counts hits on /ca.crl over the whole class, since one server serves all tests.
	 */
	private static final AtomicInteger crlRequests = new AtomicInteger();
	private static HttpServer server;
	private static TestPki pki;
	private static String caStore;
	private static String selfStore;

	@BeforeClass
	public static void startCrlServer() throws Exception {
		// Port 0 lets the system pick a free port; a backlog of 0 uses the system default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		// The PKI is built only after the server has bound, because the leaves embed its actual
		// port in their CRL URL.
		pki = new TestPki("http://127.0.0.1:" + server.getAddress().getPort() + "/ca.crl");
		final byte[] crl = pki.crl.getEncoded();
		// The handler sends the DER bytes with their exact length, then closes the exchange.
		server.createContext("/ca.crl", exchange -> {
			crlRequests.incrementAndGet();
			exchange.sendResponseHeaders(200, crl.length);
			exchange.getResponseBody().write(crl);
			exchange.close();
		});
		server.start();
		caStore = TestPki.keystore(tmp.newFile("ca.jks"), pki.ca);
		selfStore = TestPki.keystore(tmp.newFile("self.jks"), pki.selfSigned);
	}

	@AfterClass
	public static void stopCrlServer() {
		server.stop(0);
	}

	/** Environment with so.prop made of key/value pairs; SOX509ObjectFactory names X509ObjFactory unless a pair overrides it. */
	private static Hashtable env(X509Certificate cert, String... props) {
		Properties prop = new Properties();
		prop.setProperty("SOX509ObjectFactory", X509ObjFactory.class.getName());
		// props are read as key/value pairs after the default is set, so a pair can replace it; an
		// odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < props.length; i += 2) {
			prop.setProperty(props[i], props[i + 1]);
		}
		Hashtable env = new Hashtable();
		env.put(Context.URL_PKG_PREFIXES, "so.jndi");
		env.put("so.prop", prop);
		if (cert != null) {
			env.put("so.param.cert", new X509Certificate[] {cert});
		}
		return env;
	}

	private static Object lookup(String name, X509Certificate cert, String... props) throws NamingException {
		return new InitialContext(env(cert, props)).lookup(name);
	}

	private static Set trustedCerts(Object anchors) {
		Set certs = new HashSet();
		// Maps each TrustAnchor to its certificate so the result can be compared with plain
		// certificate sets.
		for (Iterator it = ((Set)anchors).iterator(); it.hasNext();) {
			certs.add(((TrustAnchor)it.next()).getTrustedCert());
		}
		return certs;
	}

	@Test
	public void trustedCAComesFromTheSubsystemKeystoreThenTheGenericOneThenCacerts() throws Exception {
		// The keystore for the web subsystem trusts the CA, and the generic keystore trusts the
		// self-signed certificate.
		String[] props = {"web.SOX509ObjectFactory.keystore", caStore, "web.SOX509ObjectFactory.keystore.type", "JKS",
				"SOX509ObjectFactory.keystore", selfStore};
		assertEquals(Collections.singleton(pki.ca), trustedCerts(lookup("x509:/trustedCA/web", null, props)));
		assertEquals(Collections.singleton(pki.selfSigned), trustedCerts(lookup("x509:/trustedCA", null, props)));
		// With no keystore properties, the anchors come from the default store, which is non-empty
		// and lacks the test CA.
		Set cacerts = trustedCerts(lookup("x509:/trustedCA", null));
		assertFalse(cacerts.isEmpty());
		assertFalse(cacerts.contains(pki.ca));
	}

	@Test
	public void crlIsDownloadedFromTheDistributionPointOnceAndCached() throws Exception {
		assertEquals(Collections.singletonList(pki.crl), lookup("x509:/crl/web", pki.goodLeaf));
		assertEquals(Collections.singletonList(pki.crl), lookup("x509:/crl/web", pki.revokedLeaf));
		// Both leaves name the same URL, so two lookups with one request show that the second one
		// was served from the cache.
		assertEquals(1, crlRequests.get());
		// The self-signed certificate has no distribution point, so the lookup yields an empty
		// list rather than an error.
		assertEquals(Collections.EMPTY_LIST, lookup("x509:/crl/web", pki.selfSigned));
		NamingException missing = assertThrows(NamingException.class, () -> lookup("x509:/crl/web", null));
		assertTrue(missing.getRootCause() instanceof ConfigurationException);
	}

	@Test
	public void validateChecksTrustRevocationAndSelfSigned() throws Exception {
		Object good = lookup("x509:/validate/web", pki.goodLeaf, "SOX509ObjectFactory.keystore", caStore);
		assertEquals(pki.ca, ((PKIXCertPathValidatorResult)good).getTrustAnchor().getTrustedCert());
		Hashtable single = env(null, "SOX509ObjectFactory.keystore", caStore);
		// A bare certificate, not wrapped in an array, is also accepted as so.param.cert.
		single.put("so.param.cert", pki.goodLeaf);
		assertTrue(new InitialContext(single).lookup("x509:/validate/web") instanceof PKIXCertPathValidatorResult);

		// A revoked chain yields a pair: the validator exception, then the CRL entry for the
		// leaf's serial.
		Object[] revoked = (Object[])lookup("x509:/validate/web", pki.revokedLeaf, "SOX509ObjectFactory.keystore", caStore);
		assertTrue(revoked[0] instanceof CertPathValidatorException);
		assertEquals(pki.revokedLeaf.getSerialNumber(), ((X509CRLEntry)revoked[1]).getSerialNumber());

		assertTrue(lookup("x509:/validate/web", pki.selfSigned, "SOX509ObjectFactory.keystore", caStore)
				instanceof CertPathValidatorException);
		// The selfsigned flag lets a certificate that is not in the truststore validate by itself.
		assertTrue(lookup("x509:/validate/web", pki.selfSigned, "SOX509ObjectFactory.keystore", caStore, "selfsigned", "yes")
				instanceof PKIXCertPathValidatorResult);
	}

	@Test
	public void contextRejectsWhatItDoesNotServe() throws Exception {
		assertThrows(NameNotFoundException.class, () -> lookup("x509:/unknown", null));
		// A blank factory name fails as a configuration error, not as a lookup miss.
		assertThrows(ConfigurationException.class, () -> lookup("x509:/trustedCA", null, "SOX509ObjectFactory", " "));
		assertThrows(InvalidNameException.class, () -> lookup("x509:/crl/web/extra", pki.goodLeaf));
		assertThrows(NamingException.class, () -> new InitialContext(env(null)).bind("x509:/crl", "x"));

		Context ctx = NamingManager.getURLContext("x509", env(null));
		// getEnvironment returns a copy, so later changes to the context do not show in it.
		Hashtable copy = ctx.getEnvironment();
		ctx.addToEnvironment("so.param.date", new java.util.Date());
		assertNull(copy.get("so.param.date"));
		assertTrue(ctx.getEnvironment().get("so.param.date") != null);
	}

	@Test
	public void parseReadsYesOnYAndNonZeroNumbersAsTrue() {
		// parse is case-insensitive for yes, on and y, and takes any non-zero number as true.
		assertTrue(X509ObjFactory.parse("yes") && X509ObjFactory.parse("ON") && X509ObjFactory.parse("y") && X509ObjFactory.parse("7"));
		assertFalse(X509ObjFactory.parse("0") || X509ObjFactory.parse("no") || X509ObjFactory.parse("maybe"));
		// parseBoolean trims its input, and yields null instead of false for blank or null input.
		assertEquals(Boolean.TRUE, X509ObjFactory.parseBoolean(" yes "));
		assertNull(X509ObjFactory.parseBoolean("  "));
		assertNull(X509ObjFactory.parseBoolean(null));
	}
}
