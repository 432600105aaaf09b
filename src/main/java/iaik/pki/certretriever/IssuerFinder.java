package iaik.pki.certretriever;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.x509.X509Certificate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Retrieves issuer certificates for a given certificate by means of CertRetriever added to this object. The foundations
 * for this object are the CertRetrievers. For each certificate that shall be retrieved the registered CertRetrievers are
 * used in the ascending order of there index and the responses are collected to a set of certificates. This set of
 * certificates is returned to the caller.
 * <p/>
 * There is a singleton at <code>iaik.pki.certretriever.CertIssuerFinder</code> that is returned by
 * <code>getInstance()</code>.
 * <p/>
 * There are CertRetrievers available in the following packages
 * <p/>
 * <table> <tr> <th>Package</th> <th>Description</th> <th>Required java version</th> </tr> <tr>
 * <th><code>iaik.pki.certretriever</code></th> <td>Basic CertRetrievers that do not require any special functionality.</td>
 * <td>-</td> </tr> <tr> <th><code>iaik.pki.certretriever.j15</code></th> <td>CertRetrievers that use connect and read
 * timeouts for downloading certificates.</td> <td>1.5</td> </tr> </table>
 */
public class IssuerFinder {
    /**
     * Logger shared by all instances of this class and its subclasses.
     */
    protected static Log log_ = LogFactory.getLog("pki");
    /**
     * Ordered CertRetriever objects. The list index is the order in which getCertificates asks
     * them. addCertRetriever rejects null, so no element is null.
     */
    protected List retrievers_ = new ArrayList();

    /**
     * Registers exactly one AIA retriever at index 0. Which one depends on the runtime version.
     */
    protected IssuerFinder() {
        // choose the default AIA retriever depending on the Java version
        try {
            String jdkVersion = System.getProperty("java.version");
            // This is a lexical string comparison. "1.4.2_19" sorts before "1.5" and gets
            // AIARetrieverImpl. "1.5.0" and "1.8.0_202" sort at or after it and get the j15 class.
            if (jdkVersion.compareTo("1.5") < 0) {
                addCertRetriever(new AIARetrieverImpl(), 0);
            } else {
                // Loaded by name, so this class holds no direct reference to the j15 package.
                Class clazz = Class.forName("iaik.pki.certretriever.j15.AIARetriever");
                CertRetriever certRetriever = (CertRetriever) clazz.newInstance();
                addCertRetriever(certRetriever, 0);
            }
        } catch (Throwable t) {
            // Any failure above ends here: a null version property, a j15 class that is missing or
            // cannot be instantiated, or one that is not a CertRetriever.
            log_.debug(null, "Could not get java version; using default cert retriever.", null);
            addCertRetriever(new AIARetrieverImpl(), 0);
        }
    }

    /**
     * Adds a certificate retriever at the specified position. There is a possibility that this method adds the retriever to
     * some other position than specified: when there none or not enough retrievers registered, registration is performed
     * without any exception. The new retriever is instead added to the end of the list.
     *
     * @param cr  The CertRetriever to be added
     * @param pos The position in which the specified retriever will be added. Must not be negative.
     * @throws java.lang.IllegalArgumentException If given position (<code>pos</code>) parameter is negative.
     * @throws java.lang.NullPointerException     If given certificate retriever (<code>cr</code>) is <code>null</code>.
     */
    public void addCertRetriever(CertRetriever cr, int pos) {
        if (cr == null) {
            throw new NullPointerException("Cannot register null as CertRetriever");
        }
        if (pos < 0) {
            throw new IllegalArgumentException(new StringBuilder("\"pos\" (").append(pos).append(") parameter must not be negative.").toString());
        }
        int retNum = retrievers_.size();
        // A pos equal to the size appends without logging. Larger values are clamped: with 2
        // retrievers registered, pos 5 lands at index 2.
        if (pos > retNum) {
            log_.info(null, new StringBuilder("Could not register cert retriever at position ").append(pos).append(". Only ").append(retNum).append(" retriever(s) registered. Adding new retriever as ").append("the last one.").toString(), null);
            pos = retNum;
        }
        retrievers_.add(pos, cr);
    }

    /**
     * Returns the number of registered CertRetrievers.
     *
     * @return An integer specifying how many CertRetrievers are registered.
     */
    public int getCertRetrieverNumber() {
        return retrievers_.size();
    }

    /**
     * Returns the registered certificate retriever at specified position.
     *
     * @param number The position index of the certificate retriever to be returned.
     * @return An implementation of the <code>iaik.pki.certretriever.CertRetriever</code> interface.
     * @throws java.lang.IllegalArgumentException When there is no certificate retriever for the specified index.
     */
    public CertRetriever getCertRetriever(int number) {
        try {
            return (CertRetriever) retrievers_.get(number);
        } catch (IndexOutOfBoundsException e) {
            // Callers see only IllegalArgumentException, never the list's index exception. The
            // list's message is kept in the new message.
            throw new IllegalArgumentException(new StringBuilder("No cert retriever registered at: ").append(e.getMessage()).toString());
        }
    }

    /**
     * Removes the certificate retriever at specified position.
     *
     * @param number The position index of the certificate retriever to be removed.
     * @return The removed certificate retriever.
     * @throws java.lang.IllegalArgumentException When there is no certificate retriever for the specified index.
     */
    public CertRetriever removeCertRetriever(int number) {
        try {
            return (CertRetriever) retrievers_.remove(number);
        } catch (IndexOutOfBoundsException e) {
            throw new IllegalArgumentException(new StringBuilder("Could not remove cert retriever at: ").append(e.getMessage()).toString());
        }
    }

    /**
     * Sets the connection timeout for downloading certificates to the specified number of milliseconds.
     * <p/>
     * The value is only used by CertRetrievers that rely on the connection timeout value.
     *
     * @param connectTimeout The number of milliseconds for the connection timeout.
     * @throws java.lang.IllegalArgumentException when <b>connectTimeout</b> is negative
     * @see java.net.URLConnection#setConnectTimeout(int)
     */
    public synchronized void setConnectTimeout(int connectTimeout) {
        // Zero is accepted. For URLConnection it means waiting without a timeout.
        if (connectTimeout < 0) {
            throw new IllegalArgumentException("Connect timeout for downloading certificates must not be negative.");
        }
        // Only retrievers registered now receive the value. Retrievers added later keep their own
        // setting.
        for (Iterator it = retrievers_.iterator(); it.hasNext(); ) {
            CertRetriever certRetriever = (CertRetriever) it.next();
            certRetriever.setConnectTimeout(connectTimeout);
        }
    }

    /**
     * Sets the read timeout for downloading certificates to the specified number of milliseconds.
     * <p/>
     * The value is only used by CertRetrievers that rely on the read timeout value.
     *
     * @param readTimeout The number of milliseconds for the read timeout.
     * @throws java.lang.IllegalArgumentException When <b>readTimeout</b> is negative
     * @see java.net.URLConnection#setReadTimeout(int)
     */
    public synchronized void setReadTimeout(int readTimeout) {
        if (readTimeout < 0) {
            throw new IllegalArgumentException("Read timeout for downloading certificates must not be negative.");
        }
        for (Iterator it = retrievers_.iterator(); it.hasNext(); ) {
            CertRetriever certRetriever = (CertRetriever) it.next();
            certRetriever.setReadTimeout(readTimeout);
        }
    }

    /**
     * Retrieves all issuer certificates of the specified certificate. Retrieved issuer certificates may be in a hierarchy,
     * i.e. more than one certificate may be retrieved. Zero length Set is returned if not any certificates could be
     * retrieved.
     *
     * @param cert The certificate whose issuer certificates shall be retrieved.
     * @param tid  A transaction id used in the log entries. May be null.
     * @return A java.util.Set containing either one or more X509Certificate objects or an empty Set if not any certificates
     *         could be retrieved.
     */
    public synchronized Set getCertificates(X509Certificate cert, TransactionId tid) {
        // The HashSet merges certificates that several retrievers return. Duplicates are judged by
        // equals.
        Set certificates = new HashSet();
        // Every retriever is asked, even after earlier ones found certificates. An exception
        // thrown by one retriever aborts the whole call.
        for (int i = 0; i < retrievers_.size(); i++) {
            CertRetriever cr = getCertRetriever(i);
            Set retrievedCertificates = cr.getCertificates(cert, tid);
            // Null and empty results from a retriever are skipped alike.
            if (retrievedCertificates != null && !retrievedCertificates.isEmpty()) {
                certificates.addAll(retrievedCertificates);
            }
        }
        return certificates;
    }
}
