package so.jndi.x509;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.naming.ConfigurationException;

import sun.security.x509.CRLDistributionPointsExtension;
import sun.security.x509.X509CertImpl;

/**
 * CRL distribution points (extension 2.5.29.31) of a certificate, parsed by the JDK.
 */
class CRLDistributionPointExtension {
	private final List points;

	/**
	 * @param cert certificate whose CRL distribution points are read
	 * @throws ConfigurationException if the certificate or its extension cannot be parsed
	 */
	CRLDistributionPointExtension(X509Certificate cert) throws ConfigurationException {
		try {
			CRLDistributionPointsExtension ext = X509CertImpl.toImpl(cert).getCRLDistributionPointsExtension();
			points = ext != null ? ext.get(CRLDistributionPointsExtension.POINTS) : null;
		} catch (CertificateException | IOException ex) {
			ConfigurationException ce = new ConfigurationException("Cannot read CRL distribution points: " + ex);
			ce.setRootCause(ex);
			throw ce;
		}
	}

	/**
	 * @return the <code>sun.security.x509.DistributionPoint</code> list, or null if the certificate has no such extension
	 */
	List getURIsList() {
		return points;
	}
}
