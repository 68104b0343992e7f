package so.jndi.x509;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.spi.ObjectFactory;

/**
 * URL context factory for the "x509" scheme. JNDI loads it as
 * <code>&lt;prefix&gt;.x509.x509URLContextFactory</code> for the prefix <code>so.jndi</code>
 * of <code>java.naming.factory.url.pkgs</code>.
 */
public class x509URLContextFactory implements ObjectFactory
{
    /** create the x509 URL context, or resolve a URL in it
     *@param  urlInfo  null for the context itself, or a String URL such as "x509:/trustedCA"
     *@param  name     unused
     *@param  nameCtx  unused
     *@param  env      environment of the context
     *@return the context, the object the URL names, or null for other url info
     *@exception  Exception
     */
    public Object getObjectInstance(Object urlInfo, Name name, Context nameCtx, Hashtable env) throws Exception
    {   if (urlInfo == null) return X509URLContext.createContext(env);
        if (urlInfo instanceof String) return X509URLContext.createContext(env).lookup((String)urlInfo);
        return null;
    }
}
