package iaik.pki.ldap;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Handler for LDAP URLs
 */
public class Handler extends URLStreamHandler {


    /**
     * Returns a <code>URLConnection</code> referring to LDAP
     *
     * @param url  the LDAP url to connect to
     * @exception IOException if something goes wrong while opening a <code>URLConnection</code>
     * @return A <code>URLConnection</code>
     */
    protected URLConnection openConnection(URL url) throws IOException {
        // Each call builds a new LdapURLConn for the given URL, so no connection is shared between
        // URLs or reused across calls.
        LdapURLConn ldapURLConnection =  new LdapURLConn(url);
        return ldapURLConnection;
    }

    /**
     * returns the default LDAP port, which is 389
     * @return 389 the default port number for LDAP connections
     */
    protected int getDefaultPort () {
        return 389;
    }

}
