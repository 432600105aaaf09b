package iaik.pki.certretriever;

import iaik.logging.TransactionId;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.AuthorityInfoAccess;

import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Downloads certificates from an Authority Information Access (AIA) 
 * extension of a certificate or revocation information.
 * Timeouts during the connect and read operations can be defined through the
 * <code>setConnectTimeout(int)</code> and <code>setReadTimeout(int)</code> methods.
 *
 */
class AIARetrieverImpl extends BaseAIARetriever {


  /**
   * Creates new Object of <code>AIARetrieverImpl</code>.
   */
  protected AIARetrieverImpl() {
  }


  /**
   * Returns <code>Set</code> of certificates extracted from the 'Authority Information Access'
   * extension of the passed certificate.
   *
   * @param cert the <code>X509Certificate</code> to be checked.
   * @param transactionId the transaction ID.
   * @return <code>Set</code> of <code>X509Certificate</code>s.
   */
  public synchronized Set getCertificates(X509Certificate cert,
                                          TransactionId transactionId) {

    // A null certificate is rejected, while a certificate without the extension yields an empty
    // set.
    if (cert == null) {
      throw new NullPointerException("\"cert\" parameter must not be null.");
    }
    AuthorityInfoAccess aia = null;
    try {
      aia = (AuthorityInfoAccess) cert.getExtension(AuthorityInfoAccess.oid);
    }
    catch (X509ExtensionInitException e1) {
      // A broken extension yields an empty set instead of an exception.
      log_.error(transactionId, "Error getting AuthorityInfoAccess extension.", e1);
      return Collections.EMPTY_SET;
    }
    // A null extension gives an empty URL list, so the download loop is skipped.
    List aiaUrls = getAIAUrls(aia, transactionId);
    return getCertificates(aiaUrls, transactionId);
  }

  /**
   * Returns <code>Set</code> of certificates extracted from
   * the 'Authority Information Access' extension of the passed CRL.
   *
   * @param crl the <code>X509CRL</code> to be checked.
   * @param transactionId the transaction ID.
   * @return <code>Set</code> of <code>X509Certificate</code>s.
   */
  public Set getCertificates(X509CRL crl,
                             TransactionId transactionId) {
    if (crl == null) {
      throw new NullPointerException("\"crle\" parameter must not be null.");
    }
    AuthorityInfoAccess aia = null;
    try {
      aia = (AuthorityInfoAccess) crl.getExtension(AuthorityInfoAccess.oid);
    }
    catch (X509ExtensionInitException e1) {
      log_.error(transactionId, "Error getting AuthorityInfoAccess extension.", e1);
      return Collections.EMPTY_SET;
    }
    List aiaUrls = getAIAUrls(aia, transactionId);
    return getCertificates(aiaUrls, transactionId);
  }


  /**
   * Returns <code>Set</code> of certificates extracted from
   * the passed 'Authority Information Access' extension.
   *
   * @param aia    the AuthorityInfoAccess extension to retrieve certificates from
   * @param transactionId the transaction ID.
   * @return <code>Set</code> of <code>X509Certificate</code>s.
   */
  public Set getCertificates(AuthorityInfoAccess aia, 
                             TransactionId transactionId) {
    // Unlike the certificate and CRL variants, a null extension here is logged as a warning.
    if (aia == null) {
      log_.warn(transactionId, "No AuthorityInfoAccess extension to get certificates from.", null);
      return Collections.EMPTY_SET;
    }
    List aiaUrls = getAIAUrls(aia, transactionId);
    return getCertificates(aiaUrls, transactionId);
  } 

  /**
   * Returns <code>Set</code> of certificates downloaded from the first of the
   * given AIA URLs that delivers any.
   *
   * @param aiaUrls the <code>List</code> of AIA <code>URL</code>s.
   * @param transactionId the transaction ID.
   * @return <code>Set</code> of <code>X509Certificate</code>s.
   */
  protected synchronized Set getCertificates(List aiaUrls,
                                             TransactionId transactionId) {
    // URLs are tried in extension order; the first that delivers a non-empty set wins and the rest
    // are not contacted.
    Iterator aiaIt = aiaUrls.iterator();
    while (aiaIt.hasNext()) {
      URL url = (URL) aiaIt.next();
      String urlString = url.toString();

      // Now the AIAs have been retrieved we download the certificate(s) and
      // parse them from the PEM/DER Input Stream
      log_.debug(transactionId, "Trying to download issuer certificate(s) from \"" +
                                urlString + "\".", null);
      // Connecting runs in its own thread so the wait can be bounded by connectTimeout_; a timeout
      // of 0 makes join wait without limit.
      AIAConnectorThread connector = new AIAConnectorThread(urlString, url, transactionId);
      connector.start();
      try {
        // An interrupt ends the wait early; the thread's state is then checked the same way as
        // after a timeout.
        connector.join(connectTimeout_);
      } catch (InterruptedException ie) {
        // ignore
      }
      // The stream is taken before the download is disabled, so a stream opened in time is still
      // read.
      InputStream certificateInputStream = connector.getCertificateInputStream();
      connector.disableDownload(); // do not report the connector input stream !!!
      // Not connected with no error means the thread is still running, so it is treated as a
      // timeout and stopped.
      if (!connector.connected()) {
        if (connector.getError() == null) {
          connector.stopDownload();
          log_.info(transactionId, "Connection timeout when trying to download certificate from \"" +
                               urlString + "\".", null);
        } else {
          log_.warn(transactionId, "An error occured when downloading certificate from \"" +
                               urlString + "\": " + connector.getError().getMessage(), null);
        }
        connector = null;
      }

      // Without a stream this URL is skipped and the next one is tried.
      if (certificateInputStream != null) {
        // Reading and parsing run in a second thread bounded by readTimeout_, separate from the
        // connect timeout.
        AIAReaderThread reader = new AIAReaderThread(certificateInputStream, transactionId);
        reader.start();
        try {
          reader.join(readTimeout_);
        } catch (InterruptedException ie) {
          // ignore.
        }
        reader.disableDownload();
        // No error while unfinished means the read timed out; stopping closes the stream to end a
        // blocked read.
        if (!reader.downloadFinished())  {
          if (reader.getError() == null) {
            reader.stopDownload();
            log_.info(transactionId, "Read timeout when trying to download certificate from \"" +
                                 urlString + "\".", null);
          } else {
            log_.warn(transactionId, "An error occured when downloading certificate from \"" +
                                 urlString + "\": " + reader.getError().getMessage(), null);
          }
        }
        else {
          Set downloadedCerts = reader.getCertificates();
          reader = null;
          // An empty result counts as a failure, so the next URL is tried.
          if (!downloadedCerts.isEmpty()) {
            log_.debug(transactionId, "Certificate(s) successfully downloaded.", null);
            return downloadedCerts;
          } else {
            log_.debug(transactionId, "Could not download certificate(s).", null);
          }
        }
      }
    }
    // Returns an empty immutable set, never null, when no URL delivers certificates.
    return Collections.EMPTY_SET;
  } // getCertificates(List, TransactionId)
}
