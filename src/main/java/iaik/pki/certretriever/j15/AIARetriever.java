package iaik.pki.certretriever.j15;

import iaik.logging.TransactionId;
import iaik.pki.certretriever.BaseAIARetriever;
import iaik.pki.utils.CertStreamParser;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.AuthorityInfoAccess;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.CertificateException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Uses the authority info access stored in the specified certificate or CRL to retrieve certificates from the stored OCSP
 * and CA issuers locations.
 */
public class AIARetriever extends BaseAIARetriever {
    /**
     * Downloads certificates from the specified URLs.
     *
     * @param aiaUrls A java.util.List of java.net.URLs which point to the certificate download locations.
     * @param tid     A transaction id used in the log entries. May be null.
     * @return A java.util.Set of X509Certificate objects retrieved from the locations specified in aiaUrls or an empty Set if
     *         none could be downloaded.
     */
    protected synchronized Set getCertificates(List aiaUrls, TransactionId tid) {
        // URLs are tried in list order. The first one that gives certificates wins, and later URLs
        // are not contacted. A failure or an empty result moves on to the next URL.
        for (Iterator aiaIt = aiaUrls.iterator(); aiaIt.hasNext(); ) {
            URL aiaUrl = (URL) aiaIt.next();
            log_.debug(tid, new StringBuilder("Trying to download issuer certificate(s) from \"").append(aiaUrl).append("\".").toString(), null);
            try {

                InputStream certificateInputStream;
                URLConnection con = aiaUrl.openConnection();
                // Both timeouts must be set before getInputStream opens the connection. Once
                // connected, they no longer affect the connect phase.
                con.setConnectTimeout(connectTimeout_);
                con.setReadTimeout(readTimeout_);
                certificateInputStream = con.getInputStream();
                try {
                    Set certificates = CertStreamParser.parseCertStream(certificateInputStream, tid);
                    if (!certificates.isEmpty()) {
                        return certificates;
                    }
                } finally {
                    try {
                        certificateInputStream.close();
                    } catch (IOException closeEx) {
                        // nothing more to do for this URL
                    }
                }
            } catch (SocketTimeoutException stex) {
                log_.info(tid, new StringBuilder("Connection timeout when trying to download certificate from \"").append(aiaUrl).append("\": ").append(stex.getMessage()).toString(), null);
            } catch (IOException iox) {
                log_.warn(tid, new StringBuilder("Can't open connection to \"").append(aiaUrl).append("\": ").append(iox.getMessage()).toString(), null);
            } catch (CertificateException ex) {
                log_.warn(tid, new StringBuilder("Error reading certificate from \"").append(aiaUrl).append("\": ").append(ex.getMessage()).toString(), null);
            }
        }
        // Also returned when the URL list is empty. Collections.EMPTY_SET is immutable.
        return Collections.EMPTY_SET;
    }

    /**
     * Downloads certificates from AIA and OCSP locations specified in the given X509Certificate's AuthorityInfoAccess
     * extension.
     *
     * @param cert The certificate to get the certificates for. Must not be <code>null</code>.
     * @param tid  A transaction id used in the log entries. May be null.
     * @return A java.util.Set of X509Certificate objects retrieved from the locations as specified by the AuthorityInfoAccess
     *         extension in cert or an empty Set if none could be downloaded.
     *         <UL>
     *         <LI>cert does not have an AuthorityInfoAcess extension: empty Set is returned</LI>
     *         <LI>there is an error initializing the AuthorityInfoAccess extension: empty Set is returned</LI>
     *         </UL>
     * @throws java.lang.NullPointerException If the first argument (cert) is <code>null</code>.
     */
    public synchronized Set getCertificates(X509Certificate cert, TransactionId tid) {
        if (cert == null) {
            throw new NullPointerException("\"cert\" parameter must not be null.");
        }
        AuthorityInfoAccess aia = null;
        try {
            aia = (AuthorityInfoAccess) cert.getExtension(AuthorityInfoAccess.oid);
        } catch (X509ExtensionInitException e) {
            // Only an extension that fails to initialise ends here with an empty set. The cause is
            // logged at error level.
            log_.error(tid, "Error getting AuthorityInfoAccess extension.", e);
            return Collections.EMPTY_SET;
        }
        List aiaUrls = getAIAUrls(aia, tid);
        return getCertificates(aiaUrls, tid);
    }

    /**
     * Downloads certificates from AIA and OCSP locations specified in the given X509CRL's AuthorityInfoAccess extension.
     *
     * @param crl The CRL to get certificates for. Must not be <code>null</code>.
     * @param tid A transaction id used in the log entries. May be null.
     * @return A java.util.Set object of X509Certificate objects retrieved from the locations as specified by the
     *         AuthorityInfoAccess extension in crl or an empty Set if none could be downloaded.
     *         <UL>
     *         <LI>crl does not have AuthorityInfoAccess extension: empty Set
     *         <LI>there is an error initializing the AuthorityInfoAccess extension: empty Set is returned</LI>
     *         </UL>
     * @throws java.lang.NullPointerException If the first argument (crl) is <code>null</code>.
     */
    public synchronized Set getCertificates(X509CRL crl, TransactionId tid) {
        if (crl == null) {
            throw new NullPointerException("\"crl\" parameter must not be null.");
        }
        AuthorityInfoAccess aia = null;
        try {
            // Same flow as the certificate overload, except the extension is read from the CRL.
            aia = (AuthorityInfoAccess) crl.getExtension(AuthorityInfoAccess.oid);
        } catch (X509ExtensionInitException e) {
            log_.error(tid, "Error getting AuthorityInfoAccess extension.", e);
            return Collections.EMPTY_SET;
        }

        List aiaUrls = getAIAUrls(aia, tid);
        return getCertificates(aiaUrls, tid);
    }

    /**
     * Downloads certificates from AIA and OCSP locations specified in the given AuthorityInfoAccess extension.
     *
     * @param aia An AuthorityInfoAccess extension specifying the URLs for the certificate download; may be null.
     * @param tid A transaction id used in the log entries. May be null.
     * @return A java.util.Set of X509Certificate objects retrieved from the locations as specified by the AuthorityInfoAccess
     *         extension aia or an empty Set if certificate(s) could not be downloaded from any of the URLs.
     */
    public Set getCertificates(AuthorityInfoAccess aia, TransactionId tid) {
        // Unlike the certificate and CRL overloads, this one catches a null extension before
        // getAIAUrls is reached.
        if (aia == null) {
            log_.warn(tid, "No AuthorityInfoAccess extension to get certificates from.", null);
            return Collections.EMPTY_SET;
        }
        List aiaUrls = getAIAUrls(aia, tid);
        return getCertificates(aiaUrls, tid);
    }
}
