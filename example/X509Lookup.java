import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.naming.InitialContext;

/**
 * Example caller of the x509 JNDI provider: looks up a name such as x509:/validate/web for
 * the given certificate files (PEM or DER, leaf first) and prints the result.
 * Configuration comes from system properties (-Djava.naming.factory.url.pkgs=so.jndi ...).
 */
public class X509Lookup {
	@SuppressWarnings("unchecked")
	public static void main(String[] args) throws Exception {
		if (args.length == 0) {
			System.err.println("usage: X509Lookup x509:/<action>[/<subsystem>] [cert-file ...]");
			System.exit(2);
		}
		CertificateFactory factory = CertificateFactory.getInstance("X.509");
		List certs = new ArrayList();
		for (int i = 1; i < args.length; i++) {
			try (InputStream in = new FileInputStream(args[i])) {
				certs.addAll(factory.generateCertificates(in));
			}
		}
		Hashtable env = new Hashtable();
		if (!certs.isEmpty()) {
			env.put("so.param.cert", certs.toArray(new X509Certificate[0]));
		}
		Object result = new InitialContext(env).lookup(args[0]);
		if (result instanceof Object[]) {
			for (Object element : (Object[])result) {
				System.out.println(element);
			}
		} else {
			System.out.println(result);
		}
	}
}
