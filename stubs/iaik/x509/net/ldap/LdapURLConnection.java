/* Stand-in for the outside toolkit class iaik.x509.net.ldap.LdapURLConnection: only the members
   this project calls, backed by the JDK's JNDI LDAP provider. */
package iaik.x509.net.ldap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.ldap.LdapName;

/**
 * A connection to an LDAP URL of the form {@code ldap://host[:port]/dn?attribute}: it reads the
 * named attribute of the named entry (anonymously) and serves its values, one after the other,
 * from {@link #getInputStream()}. The connect and read timeouts of the URLConnection are honoured.
 */
public abstract class LdapURLConnection extends URLConnection {

    /** The attribute values read by connect(). */
    private byte[] value_;

    /**
     * Creates a connection for the given URL; nothing is read before {@link #connect()}.
     *
     * @param url the ldap URL
     * @throws IOException if the URL cannot be used
     */
    public LdapURLConnection(URL url) throws IOException {
        super(url);
    }

    /**
     * Decodes the %-escapes of a part of the URL (UTF-8).
     *
     * @param escaped the escaped text
     * @return the unescaped text
     * @throws IOException if an escape is malformed
     */
    protected abstract String unescape(String escaped) throws IOException;

    /**
     * Reads the attribute the URL names.
     *
     * @throws IOException if the server cannot be reached, or the entry or the attribute does not
     *     exist
     */
    public void connect() throws IOException {
        if (connected) {
            return;
        }
        String path = url.getPath();
        String dn = unescape(path.startsWith("/") ? path.substring(1) : path);
        String query = url.getQuery();
        String attribute = query == null ? "" : query;
        int end = attribute.indexOf('?');
        if (end >= 0) {
            attribute = attribute.substring(0, end);
        }
        end = attribute.indexOf(',');
        if (end >= 0) {
            attribute = attribute.substring(0, end);
        }
        attribute = unescape(attribute).trim();
        if (attribute.length() == 0) {
            throw new IOException("LDAP URL names no attribute: " + url);
        }
        int port = url.getPort() != -1 ? url.getPort() : 389;

        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, "ldap://" + url.getHost() + ":" + port);
        env.put("java.naming.ldap.attributes.binary", attribute);
        if (getConnectTimeout() > 0) {
            env.put("com.sun.jndi.ldap.connect.timeout", String.valueOf(getConnectTimeout()));
        }
        if (getReadTimeout() > 0) {
            env.put("com.sun.jndi.ldap.read.timeout", String.valueOf(getReadTimeout()));
        }
        DirContext ctx = null;
        try {
            ctx = new InitialDirContext(env);
            Attributes attributes = ctx.getAttributes(new LdapName(dn), new String[] {attribute});
            Attribute attr = attributes.get(attribute);
            if (attr == null && attributes.size() > 0) {
                // the server may name the attribute without the requested option (";binary")
                NamingEnumeration all = attributes.getAll();
                attr = (Attribute) all.next();
                all.close();
            }
            if (attr == null || attr.size() == 0) {
                throw new IOException("Attribute \"" + attribute + "\" not found at " + url);
            }
            ByteArrayOutputStream values = new ByteArrayOutputStream();
            for (int i = 0; i < attr.size(); i++) {
                Object value = attr.get(i);
                values.write(value instanceof byte[] ? (byte[]) value
                    : String.valueOf(value).getBytes(StandardCharsets.UTF_8));
            }
            value_ = values.toByteArray();
        } catch (NamingException e) {
            throw new IOException("Cannot read " + url + ": " + e, e);
        } catch (IllegalArgumentException e) {
            throw new IOException("Invalid DN in LDAP URL " + url + ": " + e.getMessage(), e);
        } finally {
            if (ctx != null) {
                try {
                    ctx.close();
                } catch (NamingException e) {
                    // already read
                }
            }
        }
        connected = true;
    }

    /**
     * Returns the values of the attribute the URL names, reading them first if needed.
     *
     * @return a stream over the attribute values
     * @throws IOException if the attribute cannot be read
     */
    public InputStream getInputStream() throws IOException {
        connect();
        return new ByteArrayInputStream(value_);
    }
}
