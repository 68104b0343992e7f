package so.jndi.x509;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.AccessController;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedAction;
import java.security.PublicKey;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.naming.ConfigurationException;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.spi.ObjectFactory;

import sun.security.x509.DistributionPoint;
import sun.security.x509.GeneralName;
import sun.security.x509.GeneralNameInterface;
import sun.security.x509.GeneralNames;
import sun.security.x509.URIName;

/**
 * ObjectFactory for creating X509 Objects for validation.
 * Parameters of {@link #getObjectInstance(Object, Name, Context, Hashtable)}:
 * <ul>
 * <li>action -- "validate", "trustedCA" or "crl". If null or unknown, the method will return null</li>
 * <li>name -- logical identifier used as property prefix: name.param ("name" or if it's null or empty - "")</li> 
 * <li>environment -- contains parameters:
 * 		<ul><li>so.param.cert -- <code>X509Certificate</code> or <code>X509Certificate[]</code> or <code>CertPath</code> (generate by <code>CertificateFactory.getInstance("X.509").generateCertPath(...)</code>)</li>
 * 			<li>so.prop -- <code>Properties</code> last (lowest) priority properties (overridden by System properties). Just for this service request</li>
 * 			<li>so.param.date -- the specified time to validate on as a java.util.Date instance.</li>
 * 		</ul>
 * </ul>
 * <ul>
 * <li>validate -- validate the specified certificate against trusted CA (looked up at "/trustedCA/name")
 * and considering CRL (looked up at "/crl/name").</li>
 * <li>trustedCA -- retrieve all trusted anchors from the configured keystore.</li>
 * <li>crl -- retrieve CRLs from the distribution points of the specified certificate.</li>
 * </ul>
 * If no configured keystore can be loaded, the JVM keystore is used: <code>lib/security/jssecacerts</code> or <code>lib/security/cacerts</code>
 * 
 * Self-Signed certificate check is turned off, can be turned on by property "selfsigned = true" or "name.selfsigned = true" 
 * 
 * <pre>
 * Keystore configuration example:
 *      name.SOX509ObjectFactory.kernel.keystore=/path/to/kernel.keystore
 *      name.SOX509ObjectFactory.kernel.keystore.type=JKS
 *      name.SOX509ObjectFactory.keystore=/path/to/common.keystore
 * </pre>
 */
public class X509ObjFactory implements ObjectFactory {
	private static final String SUFFIX = ".keystore";
	
	static final boolean DEBUG = Boolean.getBoolean("so.x509.jndi.debug"); 
	static final String []SUPPORTED_PROPERTIES  = {
		"SOX509ObjectFactory"+SUFFIX,		
		"SOX509ObjectFactory.kernel"+SUFFIX
	}; 
	private static final boolean SO_CERT_VARIFY_SELF_SIGNED = false;
	
	/**
	 * @see javax.naming.spi.ObjectFactory#getObjectInstance(Object, Name, Context, Hashtable)
	 */
	@SuppressWarnings("unchecked")
	public Object getObjectInstance(Object action, Name name, Context ctx,
									Hashtable env) throws Exception {
		if (action == null) {
			return null;
		}
		final String subSystem = name != null && name.size() > 0 ? name.toString() : "";
		if ("validate".equals(action)) {
			Object certObj     = env.get("so.param.cert");
			Date   date        = (Date)env.get("so.param.date");
			Set    trustedAnchors = (Set) ctx.lookup("/trustedCA/" + subSystem);
			List   crl            = (List)ctx.lookup("/crl/"       + subSystem);
			Boolean verifySelfSignedCert = getAllowSelfSigned(env, subSystem);
			boolean bVerifySelfSignedCert = verifySelfSignedCert !=null  ? verifySelfSignedCert.booleanValue() : SO_CERT_VARIFY_SELF_SIGNED;   
			return validate(certObj, date, trustedAnchors, crl,bVerifySelfSignedCert);
		}else if ("trustedCA".equals(action)) {
			KeyStore ks  = getKeyStore(env,getSupportedCAProp(subSystem));
			if (ks!=null)
				return loadTrustAnchor(ks);
		}else if ("crl".equals(action)) {
			Object certObj     = env.get("so.param.cert");
			return loadCRL(certObj);
		}
		return null;
	}
	
	private Boolean getAllowSelfSigned(Hashtable env, String subsistem) {
		Properties prop = null;
		if (env != null) {
			prop = (Properties) env.get("so.prop");
		}	
		Properties sprop = (Properties) AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				return System.getProperties();
			}
		});
		if (prop != null) {
			prop = new Properties(prop);
			// Override JNDI properties with JVM system properties
			prop.putAll(sprop);
		} else {
			prop = sprop;
		}
		String allowStr = prop.getProperty(subsistem+"."+"selfsigned","").trim();
		if (allowStr.length()>0)
			return parseBoolean(allowStr); 
		allowStr = prop.getProperty("selfsigned","").trim();
		if (allowStr.length()>0)
			return parseBoolean(allowStr);
		return null;
	}	
	
	protected boolean isDebug(Hashtable env) {
		Properties prop = null;
		if (env != null) {
			prop = (Properties) env.get("so.prop");
			if (prop!=null) {
				return parse( prop.getProperty("so.param.debug", "false") ); 
			}			
		}	
		return false;
	}
	
	static void debug(String message) {
        System.out.println(message);
    }	
    
	private List getSupportedCAProp(String subSystem) {
		if (subSystem==null || subSystem.length()==0)
			return Arrays.asList(SUPPORTED_PROPERTIES);
		else {
			String []props = new String[SUPPORTED_PROPERTIES.length+2];
			props[0]       = subSystem+"."+SUPPORTED_PROPERTIES[0];
			props[1]       = subSystem+"."+SUPPORTED_PROPERTIES[1];
			System.arraycopy(SUPPORTED_PROPERTIES,0,props,2,SUPPORTED_PROPERTIES.length);
			return Arrays.asList(props);
		} 
	}
	
	private KeyStore getKeyStore(Hashtable env, List supportedCAProp) {
		Properties prop = null;
		if (env != null) {
			prop = (Properties) env.get("so.prop");
		}	
		Properties sprop = (Properties) AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				return System.getProperties();
			}
		});
		if (prop != null) {
			prop = new Properties(prop);
			// Override JNDI properties with JVM system properties
			prop.putAll(sprop);
		} else {
			prop = sprop;
		}
		for (Object key : supportedCAProp) {
			String keyName = (String)key;
			String fileName = prop.getProperty(keyName,"").trim();
			if (fileName.length()>0) {
				String ksType = prop.getProperty(keyName+".type", KeyStore.getDefaultType());
				KeyStore ks = loadKeystore(fileName,ksType);
				if (ks!=null) {
					return ks;
				}
			}			
		}
		return loadJVMKeystore();
	}
	
	private KeyStore loadKeystore(String fileName, String ksType) {
		File file = new File(fileName);
		if (file.exists() && file.isFile()) {
			KeyStore ks;
			try (FileInputStream in = new FileInputStream(file)) {
				ks = KeyStore.getInstance(ksType);
				ks.load(in, null);
				return ks;
			} catch (KeyStoreException ex) {
				ex.printStackTrace();
			} catch (IOException ex) {
				ex.printStackTrace();
			} catch (NoSuchAlgorithmException ex) {
				ex.printStackTrace();
			} catch (CertificateException ex) {
				ex.printStackTrace();
			}
		} 
		return null;
	}

	private KeyStore loadJVMKeystore() {
		final String trustStore;
		{
			String ts = null;
			String javaHome = System.getProperty("java.home");
			String sep      = File.separator;
			StringBuffer sb = new StringBuffer(30);
			sb.append(javaHome).append(sep).
				append("lib"   ).append(sep).
				append("security"   ).append(sep).
				append("jssecacerts");				
			File file = new File(sb.toString());
			if (file.exists()) {
				ts = file.getPath();
			} else {				
				sb.setLength(0);
				sb.append(javaHome).append(sep).
					append("lib"   ).append(sep).
					append("security"   ).append(sep).
					append("cacerts");
				file = new File(sb.toString());
				if (file.exists()) {
					ts = file.getPath();
				}
			}
			trustStore = ts;
		} 
		return trustStore != null ? loadKeystore(trustStore,KeyStore.getDefaultType()) : null;
	}
	
	private Set loadTrustAnchor(KeyStore ks) throws KeyStoreException {
		Set rval = new HashSet();
		for (Enumeration e = ks.aliases(); e.hasMoreElements(); ) {
			String alais = (String)e.nextElement();
			if (ks.isCertificateEntry(alais)) {
				rval.add(new TrustAnchor((X509Certificate)ks.getCertificate(alais),null));
			}
		}		
		return rval;
	}
	
	private List loadCRL(Object certObj) throws ConfigurationException {
		X509Certificate cert = convertCert(certObj);
	    //  fetch distribution points and download the CRL of each URI
		CRLDistributionPointExtension crlDPE = new CRLDistributionPointExtension(cert);
		List urls = crlDPE.getURIsList();
		if (urls!=null) {
			List crls = new ArrayList(); 
			for (Iterator iterator = urls.iterator(); iterator.hasNext();) {
				DistributionPoint point = (DistributionPoint)iterator.next();
				URI uri = getURI(point);
				if (uri!=null) {
					X509CRL crl = CRLCache.getInstance().get(uri);
					if (crl!=null)
						crls.add(crl); 
				}
			}
			return crls;
		} else {
			return Collections.EMPTY_LIST;
		}
	}

	@SuppressWarnings("unchecked")
	private X509Certificate convertCert(Object certObj) throws ConfigurationException {
		X509Certificate cert = null;
		if (certObj instanceof X509Certificate) {
			cert = (X509Certificate)certObj;
		}else if (certObj instanceof X509Certificate[]) {// X509Certificate[]
			cert = ((X509Certificate[])certObj)[0];
		}else if (certObj instanceof CertPath) {		
			cert = (X509Certificate)((CertPath)certObj).getCertificates().get(0);
		}else {
			throw new ConfigurationException("Certificate to validate is missing!"+
					" Please, put in environment (env) certificate to validate with key \"so.param.cert\".");		
		}
		return cert;
	}

	private URI getURI(DistributionPoint point) {
		GeneralNames names = point.getFullName();
		if (names!=null && names.size()>0) {
			for (int i=0; i < names.size(); i++) {
				GeneralName gName = names.get(i);
				GeneralNameInterface name = gName.getName();
				if (name instanceof URIName) {
					try {
						return new URI(((URIName)name).getName());
					} catch (URISyntaxException e) {
						if (DEBUG)
							e.printStackTrace();
					}
				}
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private Object validate(Object certObj, Date date, Set trustedAnchors, List crls, boolean bVerifySelfSignedCert) throws Exception {			
		CertPath certPath;
		if( certObj instanceof X509Certificate[] ) {
			certPath = toCertPath((X509Certificate[])certObj);
		} else if (certObj instanceof X509Certificate) {
			certPath = toCertPath(new X509Certificate[]{(X509Certificate)certObj});
		} else if (certObj instanceof CertPath) {			
			certPath = (CertPath)certObj;
		}else {
			throw new ConfigurationException("Certificate to validate is missing!"+
					" Please, put in environment (env) certificate to validate with key \"so.param.cert\".");
		}
		
		List certs = certPath.getCertificates();
		if (bVerifySelfSignedCert && certs.size()==1) {
			X509Certificate cert = (X509Certificate)certs.get(0);
			if (cert.getIssuerDN().equals(cert.getSubjectDN())) {
				// self-signed
				try {
					PublicKey publickey = cert.getPublicKey();
					cert.verify(publickey); // throw an exception if cannot
					trustedAnchors = new HashSet(trustedAnchors);
					trustedAnchors.add(new TrustAnchor(cert,null));
				} catch (GeneralSecurityException ex) {
					ex.printStackTrace();
				}
			}
		}		
		PKIXParameters params = new PKIXParameters(trustedAnchors); 		
		boolean bCRLValidate = false;
		if (!crls.isEmpty()) {
			// Add all CRL and also enable revocation			
			params.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(crls)));
			bCRLValidate = true;
		}
		params.setRevocationEnabled(bCRLValidate);
		params.setDate(date);
		// Default provider
		CertPathValidator certPathValidator 
				= CertPathValidator.getInstance("PKIX");	
		
		try {
			PKIXCertPathValidatorResult trustedChain = (PKIXCertPathValidatorResult) 
					certPathValidator.validate(certPath, params);
			// Validation SUCCEED
			return trustedChain;
		} catch(CertPathValidatorException cpvex) {
			// FAIL
			if (bCRLValidate && !crls.isEmpty()) {
				// check if check problem in revocation case
				for (Iterator it = crls.iterator(); it.hasNext(); ) {
					X509CRL x509crl = (X509CRL)it.next();
					X509CRLEntry crlEntry = getX509CRLEntry(certs, x509crl);
					if (crlEntry!=null) {
						return new Object[]{cpvex, crlEntry};
					}
				}
			}
			return cpvex;
		}
	}

	@SuppressWarnings("unchecked")
	private X509CRLEntry getX509CRLEntry(List certs, X509CRL x509crl) {
		for (Iterator it2 = certs.iterator(); it2.hasNext(); ) {
			X509Certificate cert = (X509Certificate)it2.next();
			X509CRLEntry crlEntry = x509crl.getRevokedCertificate(cert.getSerialNumber());
			if (crlEntry != null) {
				return crlEntry;		
			}
		}
		return null;
	}

	/**
	 * Convert Java Certificate chain to Certificate path.
	 * @param certChain chain of certificate
	 * @return the X.509 certificate path of the chain
	 * @throws Exception
	 */
	public static CertPath toCertPath(X509Certificate[] certChain) throws Exception {
		// Creation of CertPath representing the certificate chain
		CertificateFactory cFactory 
			= CertificateFactory.getInstance("X.509");		
		return cFactory.generateCertPath(Arrays.asList(certChain));
	}
	
	public static Boolean parseBoolean(String strValue) {
		if (strValue == null)
			return null;
		String value = strValue.trim();
		if (value.length() == 0)
			return null;
		return parse(value) ? Boolean.TRUE : Boolean.FALSE;
	}
	
	/**
	 * Convert string to boolean, where 0 (zero) represents false, other numbers - true<br/>  
	 * 
	 * @param value true text value: TRUE, YES, Y, ON, otherwise checked if it is a non-zero number.
	 * @return false if string is null, malformed or not a number, or represents false value
	 */
	public static boolean parse(String value) {
		// TRUE, YES, Y ar ON values
		if ("true".equalsIgnoreCase(value)||
			"yes" .equalsIgnoreCase(value)||
			"y"   .equalsIgnoreCase(value)||
			"on"  .equalsIgnoreCase(value)
			) {
			return true;
		} else {
			// value is not TRUE... try convert string to digit
			try {
				int i = Integer.parseInt(value);
				if (i==0)
					return false;
				else // Not zero - TRUE value
					return true;
			} catch (NumberFormatException ex2) {}
		}
		// invalid value or other boolean value
		return false;
	}
	
}
