package so.jndi.x509;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.naming.CompositeName;
import javax.naming.ConfigurationException;
import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.spi.NamingManager;

/**
 * This class implements JNDI context that do not support all behaviour required by JNDI specification:
 * that namespace providers must <ul>
 * <li>share the same environment as a single threaded program,
 * <li>be thread safe and should attempt to synchronize internally,
 * <li>give precedence to system properties over resources specified by java.naming.factory.url.pkgs,
 * <li>ignore resources specified by java.naming.factory.url.pkgs for which the class cannot be loaded, or cannot be instantiated or do not implement a valid Context interface,
 * <li>find, instantiate and call java.naming.NamingContextBuilder.
 * </ul>
 */
public class X509URLContext implements Context
{
    /** binary- or string-encoded ASN.1 X.509v2 CRL (aka ".crl" file) URL */
    public static final String CRL_ACTION                   = "crl";

    /** binary- or string-encoded ASN.1 X.509v3 certificates (aka ".crt" file) URL */
    public static final String TRUSTED_CA_ACTION            = "trustedCA";

    /** binary or string encoded X.509 certificates that should be validated against current trusted CA URL and not stored in domain trusted_ca keystore. */
    public static final String VALIDATE_CERTIFICATE_ACTION  = "validate";

    /** our environment */
    private Hashtable myEnv;

    /** collecion of all supported actions */
    private static final String[] S_SUPPORTED_ACTIONS = { CRL_ACTION, TRUSTED_CA_ACTION, VALIDATE_CERTIFICATE_ACTION };

    /** our supported actions */
    private static final Set SUPPORTED_ACTIONS = new HashSet(Arrays.asList(S_SUPPORTED_ACTIONS));

    /** object factory property name */
    public static final String OBJ_FACTORY_SUFFIX   = "SOX509ObjectFactory";

    /** kernel object factory property name */
    public static final String OBJ_FACTORY_KERNEL_SUFFIX   = OBJ_FACTORY_SUFFIX + ".kernel";

    /** if present allow self signed certificate */
    public static final String ALLOW_SELF_SIGNED    = "selfsigned";

    /** all supported properties */
    private static final String[] SUPPORTED_PROPERTIES = { OBJ_FACTORY_SUFFIX,  OBJ_FACTORY_KERNEL_SUFFIX };

    /** Constructor for the X509URLContext object
     *@param  inEnv  environment to set
     */
    X509URLContext(Hashtable inEnv)
    {   myEnv = (inEnv != null) ? (Hashtable)inEnv.clone() : null;
    }

    /** factory method to create context for this URL scheme
     *@param  env_  properties for which the context is created.
     *@return newly created context.
     */
    static X509URLContext createContext(Hashtable env_)
    {   return new X509URLContext(env_);
    }

    /** Get the components from the name.
     *  Throw InvalidNameException if the name has more than 3 components.
     *@param  name
     *@return the name without its first component.
     *@exception  NamingException
     */
    protected Name getMyComponents(Name name) throws NamingException
    {   if (name.size() > 3) throw new InvalidNameException(name.toString() + " has more components than namespace can handle");
        // The cap allows the scheme, an action and one subsystem component, for example
        // "x509:/crl/web". The scheme component is dropped here.
        return name.getSuffix(1);
    }

    /** get properties supported by this context.
     *@param  subSystem    target sybsystem name for which the request is for. Might be null or empty.
     *@return              the prop
     */
    private List getSupportedProperties(String subSystem)
    {
        // compose all properties
        if (subSystem == null || subSystem.length() == 0) return Arrays.asList(SUPPORTED_PROPERTIES);
        // Subsystem keys come before the generic ones, so subsystem factories lead the factory
        // list and are tried first. For subSystem "web": web.SOX509ObjectFactory,
        // web.SOX509ObjectFactory.kernel, SOX509ObjectFactory, SOX509ObjectFactory.kernel.
        String[] props = new String[SUPPORTED_PROPERTIES.length + 2];
        props[0] = subSystem + "." + OBJ_FACTORY_SUFFIX;
        props[1] = subSystem + "." + OBJ_FACTORY_KERNEL_SUFFIX;
        System.arraycopy(SUPPORTED_PROPERTIES, 0, props, 2, SUPPORTED_PROPERTIES.length);
        return Arrays.asList(props);
    }

    /** copy set of supported properties from source to target
     *@param  sb       target buffer
     *@param  prop     properties data source
     *@param  keyWords list of supported properties
     */
    private void copySupportedProperties(StringBuffer sb, Properties prop, List keyWords)
    {
            // The order of keyWords decides the order of factories in the list.
            for (Iterator it = keyWords.iterator(); it.hasNext();)
            {   String key = (String)it.next();
                // A missing key reads as "" and blank values are skipped. This keeps empty entries
                // out of the colon-separated list.
                String val = prop.getProperty(key, "").trim();
                // if not only blanks
                if (val.length() > 0)
                {   if (sb.length() > 0)  sb.append(':');
                    // Non-blank values are joined with ':' in key order. Values "a.F" and "b.G"
                    // give "a.F:b.G".
                    sb.append(val);
                }
            }
    }

    /** initialize the object factories environment properties. If supported properties are defined in the
     * property source a new environment will be created.
     *@param  target target sybsystem name for which the request is for. Might be null or empty.
     *@return environment that should be passed to the pbject factory.
     */
    private Hashtable initObjFactoriesEnvironment(String target)
    {
        // get supported list of properties
        Hashtable rval = myEnv;

        // Collects the factory class names that will form Context.OBJECT_FACTORIES.
        StringBuffer sb = new StringBuffer();
        // An "so.prop" entry in the environment, if present, must be a Properties instance. It
        // replaces system properties as the source of factory class names.
        Properties prop = ((myEnv != null) ? (Properties)myEnv.get("so.prop") : null);
        // The context has no environment or no "so.prop" entry.
        if (prop == null)
        {   // use system properties as default source
            // Reading system properties runs with this class's own privileges, so it also works
            // when callers lack property permission.
            prop = (Properties)AccessController.doPrivileged(new PrivilegedAction()
            {   public Object run() {return System.getProperties();}
            });
        }

        // copy properties to create set of context object factories: if any
        copySupportedProperties(sb, prop, getSupportedProperties(target));

        // if the target defined some properties to add (if not only blanks)
        boolean bnEnv = (sb.length() > 0 && sb.toString().trim().length() > 0);

        // if we have something to beetwen myEnv and environment per full name
        if (bnEnv)
        {    rval = new Hashtable();
            // if in namespace define some properties
            if (myEnv != null)
            {      rval.putAll(myEnv);
                // Factories already in the context environment go after the ones found in the
                // properties, so property-defined factories take precedence.
                String sObjFact = (String)myEnv.get(Context.OBJECT_FACTORIES);
                if (sObjFact != null)
                {   // if not empty put inbetwen
                    if (sb.length() > 0)  sb.append(':');
                    // Example: computed "a.F" plus existing "c.H" gives "a.F:c.H".
                    sb.append(sObjFact);
                }
            }
            // Trimming strips blanks at the ends of the joined list.
            String val = sb.toString().trim();
            // This goes into a new table, so myEnv keeps its own OBJECT_FACTORIES value.
            rval.put(Context.OBJECT_FACTORIES, val);
        }

        // When no supported property has a value, this is myEnv itself rather than a copy, and it
        // may be null.
        return rval;
    }

    // ----------------------------------------------------------------------------
    // Context interface implementation
    // ----------------------------------------------------------------------------

    /** lookup new object
     *@param  name         the name name
     *@return the object found on this setting
     *@exception  NamingException
     */
    public Object lookup(String name) throws NamingException
    {   return lookup(new CompositeName(name));
    }

    /** return an object bound to the name. Support only absolute JNDI names. Namely the name provided must be fully
     *  composed.
     *@param  name     name of the object to resolve.
     *@return the object found on this setting
     *@exception  NamingException
     */
    public Object lookup(Name name) throws NamingException
    {
        // Check if it is the current context
        if(name.isEmpty()) return this;

        // find the key
        Name nm = getMyComponents(name);

        // get the action and subsystem
        String action   = nm.get(0);
        // Because of the 3-component cap this is empty or one component. When it is empty,
        // toString gives "" and only the generic property keys are read.
        Name subsystem  = nm.getSuffix(1);

        // depending on the action action
        if (action == null || !SUPPORTED_ACTIONS.contains(action)) throw new NameNotFoundException("The context do not support this name="+name);

        // prepare environment for object factories depending on target
        Object rval = action;
        // The factory environment is rebuilt on every lookup, so property changes made between
        // lookups take effect.
        Hashtable env = initObjFactoriesEnvironment(subsystem.toString());
        // The action string is the reference info and the subsystem is the name, so a factory can
        // tell "crl" from "trustedCA" or "validate". Factories are tried in the colon-separated
        // order built by initObjFactoriesEnvironment.
        try
        {   rval = NamingManager.getObjectInstance(action, subsystem, this, env);
        }
        catch(Exception e)
        {   NamingException ne = new NamingException("getObjectInstance failed");
            // Any failure, including a runtime exception from a factory, is reported as a
            // NamingException with the original kept as root cause.
            ne.setRootCause(e);
            throw ne;
        }

        // NamingManager.getObjectInstance hands back the action string itself when no listed
        // factory produced an object, so an identical reference means nothing in the
        // OBJECT_FACTORIES list handled this action.
        if (rval == action) throw new ConfigurationException("Missing ObjectFactory for \"" + action + "\". Lookup for name=\"" + name + "\"");
        // The object built by the first factory that returned one.
        return rval;
    }

    /** this operation is not supported by this context. Always throws.
     *@param  name     The name to bind name as. This Stringcannot be null.
     *@param  obj      The object to bind. This parameter cannot be null.
     *@exception  NamingException
     */
    public void bind(String name, Object obj) throws NamingException
    {   throw new NamingException("This context not support binding of objects");
    }

    /** this operation is not supported by this context. Always throws.
     *@param  name     The name to bind name as. This name cannot be null.
     *@param  obj      The object to bind. This parameter cannot be null.
     *@exception  NamingException
     */
    public void bind(Name name, Object obj) throws NamingException
    {   throw new NamingException("This context not support binding of objects");
    }

    /** this operation is not supported by this context. Always throws.
     *@param  name     The name to bind; may not be empty
     *@param  obj      The object to bind; possibly null
     *@exception  NamingException
     */
    public void rebind(String name, Object obj) throws NamingException
    {   throw new NamingException("This context not support binding of objects");
    }

    /** this operation is not supported by this context. Always throws.
     *@param  name     The name to bind; may not be empty
     *@param  obj      The object to bind; possibly null
     *@exception  NamingException
     */
    public void rebind(Name name, Object obj) throws NamingException
    {   throw new NamingException("This context not support binding of objects");
    }

    /** this operation is not supported by this context. Always throws.
     *@param  name     The name to bind; may not be empty
     *@exception  NamingException
     */
    public void unbind(String name) throws NamingException
    {   throw new NamingException("This context not support binding of objects");
    }

    /** this operation is not supported by this context. Always throws.
     *@param  name     The name to bind; may not be empty
     *@exception  NamingException
     */
    public void unbind(Name name) throws NamingException
    {   throw new NamingException("This context not support binding of objects");
    }

    /** this operation is not supported by this context. Always throws.
     *@param  oldname  The name of the existing binding. This String cannot be null.
     *@param  newname  The name of the new binding. This String cannot be null.
     *@exception  NamingException
     */
    public void rename(String oldname, String newname) throws NamingException
    {   rename(new CompositeName(oldname), new CompositeName(newname));
    }

    /** this operation is not supported by this context. Always throws.
     *@param  oldname  The name of the existing binding. This name cannot be null.
     *@param  newname  The name of the new binding. This name cannot be null.
     *@exception  NamingException
     */
    public void rename(Name oldname, Name newname) throws NamingException
    {   throw new NamingException();
    }

    /** this operation is not supported by this context.
     *@param  name
     *@return
     *@exception  NamingException
     */
    public NamingEnumeration list(String name) throws NamingException
    {   throw new NamingException();
    }

    /** this operation is not supported by this context.
     *@param  name
     *@return
     *@exception  NamingException
     */
    public NamingEnumeration list(Name name) throws NamingException
    {   throw new NamingException();
    }

    /** this operation is not supported by this context.
     *@param  name
     *@return
     *@exception  NamingException
     */
    public NamingEnumeration listBindings(String name) throws NamingException
    {   throw new NamingException();
    }

    /** this operation is not supported by this context.
     *@param  name
     *@return
     *@exception  NamingException
     */
    public NamingEnumeration listBindings(Name name) throws NamingException
    {   throw new NamingException();
    }

    /** this operation is not supported by this context. Always throws.
     *@param  name
     *@exception  NamingException
     */
    public void destroySubcontext(String name) throws NamingException
    {   throw new NamingException();
    }

    /** this operation is not supported by this context. Always throws.
     *@param  name
     *@exception  NamingException
     */
    public void destroySubcontext(Name name) throws NamingException
    {   throw new NamingException();
    }

    /** this operation is not supported by this context.
     *@param  name
     *@return
     *@exception  NamingException
     */
    public Context createSubcontext(String name) throws NamingException
    {   throw new NamingException();
    }

    /** this operation is not supported by this context.
     *@param  name
     *@return
     *@exception  NamingException
     */
    public Context createSubcontext(Name name) throws NamingException
    {   throw new NamingException();
    }

    /** this operation is not supported by this context.
     *@param  name
     *@return
     *@exception  NamingException
     */
    public Object lookupLink(String name) throws NamingException
    {   throw new NamingException();
    }

    /** this operation is not supported by this context.
     *@param  name
     *@return
     *@exception  NamingException
     */
    public Object lookupLink(Name name) throws NamingException
    {   throw new NamingException();
    }

    /** this operation is not supported by this context.
     *@param  name
     *@return
     *@exception  NamingException
     */
    public NameParser getNameParser(String name) throws NamingException
    {   throw new NamingException();
    }

    /**         this operation is not supported by this context.
     *@param  name
     *@return
     *@exception  NamingException
     */
    public NameParser getNameParser(Name name) throws NamingException
    {   throw new NamingException();
    }

    /** compose name; an empty prefix or name yields the other one.
     *  The implementation simply appends name to prefix without trying to interpret the names.
     *@return                       combination of the names.
     *@param  prefix                name of the context.
     *@param  name                  name value interested in.
     *@exception  NamingException
     */
     public String composeName(String name, String prefix) throws NamingException
     {
         // Parameters come in Context order, name first and then prefix. An empty prefix returns
         // name unchanged.
         if ("".equals(prefix)) return name;
         if ("".equals(name)) return prefix;
         // No separator handling: prefix "a" and name "b" give "a/b", and prefix "a/" gives
         // "a//b".
         return prefix + "/" + name;
     }

    /** compose name by appending name to a copy of prefix.
     *  The implementation simply appends name to prefix without trying to interpret the names.
     *@param  name                  name value interested in.
     *@param  prefix                name of the context.
     *@return                       combination of the names.
     *@exception  NamingException
     */
     public Name  composeName(Name name, Name prefix) throws NamingException
     {   Name result = (Name)prefix.clone();
         // Cloning keeps the caller's prefix unchanged. Components of name go after those of
         // prefix.
         result.addAll(name);
         return result;
     }

    /** get namespace name
     *@return                       the namespace name
     *@exception  NamingException
     */
    public String getNameInNamespace() throws NamingException
    {   return "";
    }

    /** remove property from the environment bound to this JNDI context.
     *@param  propName              A nonnull property name.
     *@exception  NamingException  If a naming exception is encountered.
     *@return the property value for the given propName, previously in the environment.
     */
    public Object removeFromEnvironment(String propName) throws NamingException
    {   if (myEnv == null) return null;
        // Copy-on-write: the table is cloned before it is changed, because lookup may have handed
        // myEnv itself to factories.
        myEnv = (Hashtable)myEnv.clone();
        return myEnv.remove(propName);
    }

    /** add property to the environment bound to this JNDI context.
     *@param  propName  A nonnull property name.
     *@param  propVal   Value assigned for the property.
     *@return           The value for the given propName, previously in the environment.
     *@exception  NamingException
     */
    public Object addToEnvironment(String propName, Object propVal) throws NamingException
    {   myEnv =  (myEnv == null) ? new Hashtable(11, 0.75f) : (Hashtable)myEnv.clone();
        // With no environment yet, a new table is created. Either way, put returns the previous
        // value or null.
        return myEnv.put(propName, propVal);
    }

    /** get a copy of the environment bound to this JNDI context.
     *@return Never null; an empty environment if none is set.
     *@exception  NamingException
     */
    public Hashtable getEnvironment() throws NamingException
    {   if (myEnv == null) return new Hashtable(5,0.75f);
        // The caller gets a copy, so changes to it do not reach this context.
        return (Hashtable)myEnv.clone();
    }

    /** close this JNDI context. Does nothing.
     *@exception  NamingException
     */
    public void close() throws NamingException {}

} //end class
