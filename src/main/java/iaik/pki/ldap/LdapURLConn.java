/*
 * Opens LDAP URL connections through the inherited connection class and changes only how escaped
 * URL text is unescaped.
 */
package iaik.pki.ldap;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.utils.URLDecoder;
import iaik.x509.net.ldap.LdapURLConnection;

import java.io.IOException;
import java.net.URL;

public class LdapURLConn extends LdapURLConnection {
    /**
    * A logger to facilitate the logging.
    */
    protected static Log		               log_ = LogFactory.getLog("pki");
    public TransactionId tid_ ;

    public LdapURLConn(URL url) throws IOException {
        super(url);
    }

    /**
     * Overrides the parent's unescaping hook so that escaped URL text is decoded by the project's
     * URLDecoder, which logs to the shared pki logger.
     */
    protected String unescape(String escaped) throws IOException {
        String unescaped  = URLDecoder.decode(null, escaped, log_);
        return unescaped;
    }
}
