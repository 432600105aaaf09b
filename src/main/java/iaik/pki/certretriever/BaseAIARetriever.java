package iaik.pki.certretriever;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.AccessDescription;
import iaik.asn1.structures.GeneralName;
import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.ldap.Handler;
import iaik.x509.extensions.AuthorityInfoAccess;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * Base class for downloading certificates from an Authority Information Access (AIA) 
 * extension; implements getAIAUrls(...) for the extraction of possible sources
 * out of an AIA-Extension.
 * 
 * Timeouts during the connect and read operations can be defined through the
 * <code>setConnectTimeout(int)</code> and <code>setReadTimeout(int)</code> methods.
 * 
 */
public abstract class BaseAIARetriever implements CertRetriever {

    /** Reference to the logger. */
    protected static Log log_ = LogFactory.getLog("pki");

    /** Connect timeout in mills. */
    protected int connectTimeout_ = 60000;

    /** Read timeout in mills. */
    protected int readTimeout_ = 60000;

  /**
   * Sets the connect timeout value in milliseconds.
   * A value of '0' means 'no timeout'
   *
   * @param timeout is the timeout value in milliseconds.
   */
  public synchronized void setConnectTimeout(int timeout) {
    // Negative values are rejected; 0 is passed to Thread.join, which then waits without limit.
    // The default is 60000 ms, i.e. 60 s.
    if (timeout < 0) {
      throw new IllegalArgumentException("\"timeout\" parameter must not be negative.");
    }
    connectTimeout_ = timeout;
  } // setConnectTimeout(int))


  /**
   * Sets the read timeout value in milliseconds.
   * A value of '0' means 'no timeout'
   *
   * @param timeout is the timeout value in milliseconds.
   */
  public synchronized void setReadTimeout(int timeout) {
    if (timeout < 0) {
      throw new IllegalArgumentException("\"timeout\" parameter must not be negative.");
    }
    readTimeout_ = timeout;
  } // setReadTimeout(int))

  /**
   * Returns <code>List</code> of the caIssuers URLs from the AuthorityInfoAccess extension.
   * Only access locations of type uniformResourceIdentifier are handled; malformed URLs
   * are skipped.
   *
   * @param aiaExtension the extension asked for it's contents.
   * @param tid the transaction ID.
   * @return <code>List</code> of AIA URLs.
   */
  protected List getAIAUrls(AuthorityInfoAccess aiaExtension, TransactionId tid) {
    
    // no reported exception is thrown by AuthorityInfoAccess.getAccessDescriptions()
    
    // get the CA_ISSUERS URLs
    log_.debug(tid, "Checking Authority Information Access extension.", null);
    // A missing extension gives an immutable empty list, so callers simply try no URLs.
    if (aiaExtension == null) {
      log_.debug(tid, "No Authority Information Access extension included.", null);
      return Collections.EMPTY_LIST;
    }
    List aiaUrls = new ArrayList();
    
    Enumeration e = aiaExtension.getAccessDescriptions();
    
    while (e.hasMoreElements()) {
      AccessDescription ad = (AccessDescription) e.nextElement();
      // Only caIssuers entries are used; other access methods are skipped without logging.
      if (ad.getAccessMethod().equals(ObjectID.caIssuers)) {
        // only handle uniformResourceIdentifier
        GeneralName gn = ad.getAccessLocation();
        // Other name types are logged and skipped.
        if (gn.getType() == GeneralName.uniformResourceIdentifier) {
          String urlString = (String) gn.getName();
          log_.debug(tid, "Found url: " + urlString + ".", null);
          
          URL url = null;
          try {
            // Fails with MalformedURLException when no protocol handler is registered, which is
            // the usual case for ldap.
            url = new URL(urlString);
          }
          catch (MalformedURLException mue) {
            // without a registered handler, ldap urls are tried with the IAIK ldap handler;
            // all other malformed urls are skipped.
            log_.info(tid, "No ldap handler registered, trying IAIK version explicitely.", null);
            // Case-insensitive check; only ldap gets the fallback handler, and other unknown
            // schemes are dropped.
            if (urlString.toLowerCase().startsWith("ldap://")) {
              try {
                // Passing the handler explicitly bypasses the JVM's protocol handler lookup.
                url = new URL(null, urlString, new Handler());
              }
              catch (MalformedURLException mue1) {
                // a MalformedURLException with the IAIK ldap handler
                // means a real malformed url, as we handle ldap
                log_.warn(tid, "Invalid URL: " + urlString + ".", mue1);
              }
            }
          }
          // Null here means the URL was malformed or its scheme unsupported.
          if (url != null) {
            aiaUrls.add(url);
          } else {
            log_.warn(tid, "Error handling url \"" + urlString + "\".", null);
          }
        }
        else {
          log_.info(tid, "Can't handle GeneralName :" + gn.toString(), null);
        }
      }
    }
    // Keeps extension order and duplicates; AIARetrieverImpl tries the URLs in this order.
    return aiaUrls;
  } // getAIAUrls(AuthorityInfoAccess, TransactionId)

} // BaseAIARetriever
