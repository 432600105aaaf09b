package iaik.pki.store.certinfo;

import iaik.asn1.structures.Name;
import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.store.certstore.CertStore;
import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.selector.sdn.SubjectDNCertSelectorFactory;
import iaik.pki.utils.CertUtil;
import iaik.pki.utils.NameUtils;
import iaik.pki.utils.UtilsException;
import iaik.x509.X509Certificate;

import java.lang.ref.SoftReference;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Holds a certificate (softly referenced), the CertId identifying it and the
 * possible issuers of that certificate.
 * 
 */
class CertInfoImpl implements CertInfo {

    // logging support.
    protected static Log log_ = LogFactory.getLog("pki");

    /**
     * The id for this object. Usable to create a certificate selector to query
     * the CertStore.
     */
    protected CertId certId_;

    /**
     * When set, calls are delegated to this object and the remaining fields stay unset.
     */
    protected CertInfo wrapped_ = null;

    /**
     * The CertInfoStore this CertInfo object is bound to.
     */
    protected CertInfoStore infoStore_;

    /**
     * The CertStore this CertInfo object is bound to.
     */
    protected CertStore store_;

    /**
     * The issuer as a Name object. Needed to verify if the issuer of another
     * certificate is equal to this one.
     */
    protected Name issuerDN_;

    /**
     * Indicates of the certificate found in this CertInfo object is
     * self-issued.
     */
    protected boolean isSelfIssued_;

    /**
     * Although the reference to the certificate will be dropped when running
     * out of memory, a certificate can be retrieved if necessary. To do so,
     * the CertInfo object needs to know the CertStore the certificate resides
     * in.
     */
    protected SoftReference certReference_;

    /**
     * A Collection containing references to all matching CertIssuer objects.
     * The objects are held with hard references to ensure they will not be
     * deleted when running out of memory.
     */
    protected Set issuers_ = null;

    static {
        // Runs once when the class is initialized and writes each line to standard error. The
        // final empty string prints a blank line.
        String[] evaluationMessage = {"******************************************************************************",
                "***                                                                        ***",
                "***                  Welcome to the IAIK PKI Library                       ***",
                "***                                                                        ***",
                "***  This version of PKI is licensed  for educational and research use     ***",
                "***  and evaluation only. Commercial  use of this software is prohibited.  ***",
                "***  For more details  please see  http://pki-vendor.example/licences/.    ***",
                "***  This message  does not appear in the registered  commercial version.  ***",
                "***                                                                        ***",
                "******************************************************************************", ""};
        for (int i = 0; i < evaluationMessage.length; i++) {
            System.err.println(evaluationMessage[i]);
        }
    }

    /**
     * Only wrapped_ is set, so certId_, issuers_ and the other fields stay null. Every method that
     * uses them must delegate first.
     */
    protected CertInfoImpl(CertInfo wrapped) {
        if (wrapped == null)
            throw new NullPointerException(
                    "Wrapped CertInfo object mustn't be null");
        wrapped_ = wrapped;
    }

    /**
     * Constructs a new CertInfoImpl object containing a SoftReference to
     * cert.
     * 
     * @param infoStore
     *            a reference to the global CertInfoStore, which can be queried
     *            for other CertInfo objects and issuers.
     * @param cert
     *            the certificate this object stores information about.
     * @param store
     *            the CertStore the certificate is stored in. Its type is used
     *            to create the CertId. This can be null.
     * @param transactionId
     *            reference to the transaction.
     * @throws NullPointerException
     *             if infoStore or cert is null.
     * @throws CertInfoStoreException
     */
    protected CertInfoImpl(CertInfoStore infoStore, X509Certificate cert,
            CertStore store, TransactionId transactionId)
            throws CertInfoStoreException {

        if (infoStore == null) {
            throw new NullPointerException("Argument \"infoStore\" must not be null.");
        }

        if (cert == null) {
            throw new NullPointerException("Argument \"cert\" must not be null.");
        }

        try {
            // store is optional; without it the selector is built with a null type.
            String type = (store == null) ? null : store.getParameters().getType();
            certId_ = new CertId(cert, SubjectDNCertSelectorFactory.createCertSelector(cert, type));
            infoStore_ = infoStore;
            store_ = store;
            // The certificate is held softly so it can be collected under memory pressure.
            // getCertificate reloads it from store_ and matches it by fingerprint.
            certReference_ = new SoftReference(cert);

            // The cast throws ClassCastException if the issuer DN is not a Name.
            issuerDN_ = (Name) cert.getIssuerDN();

            Name subjectDN = (Name) cert.getSubjectDN();
            String normalizedSubject = NameUtils.getNormalizedName(subjectDN);
            String normalizedIssuer = NameUtils.getNormalizedName(issuerDN_);
            // Self-issued means only that the normalized issuer and subject strings match; no
            // signature is checked.
            isSelfIssued_ = normalizedIssuer.equals(normalizedSubject);

            issuers_ = new HashSet();
        } catch (CertStoreException e) {
            throw new CertInfoStoreException("Error while creating CertId", e, getClass().getName() + ":" + "0");
        } catch (UtilsException e) {
            throw new CertInfoStoreException("Error normalizing subject or issuer.", e, getClass().getName()
                    + ":" + "1");
        }
    }

    public CertId getCertId(TransactionId transactionId) {
        if (wrapped_ != null)
            return wrapped_.getCertId(transactionId);
        return certId_;
    }

    public CertInfoStore getCertInfoStore() {
        if (wrapped_ != null)
            return wrapped_.getCertInfoStore();
        return infoStore_;
    }

    public CertStore getCertStore() {
        if (wrapped_ != null)
            return wrapped_.getCertStore();
        return store_;
    }

    /**
     * Synchronized so the reload and the swap of certReference_ in loadFromCertStore happen under
     * one lock.
     */
    public synchronized X509Certificate getCertificate(
            TransactionId transactionId) throws CertInfoStoreException {
        Object ret = null;
        if (wrapped_ != null)
            return wrapped_.getCertificate(transactionId);

        ret = certReference_.get();
        // instanceof already rules out null.
        if (ret != null && ret instanceof X509Certificate)
            return (X509Certificate) ret;

        log_.debug(
                transactionId,
                "Certificate not found in cache. Trying to load from CertStore",
                null);
        return loadFromCertStore(transactionId);
    }

    /**
     * Mode 0 queries the CertInfoStore with false only. Mode 1 checks issuers_ first, then the
     * store with false and then true. Mode 2 queries the store with true only. The result is never
     * null. CertInfoStoreException yields an empty array; other modes throw
     * IllegalArgumentException.
     */
    public synchronized CertIssuer[] getIssuers(TransactionId tid,
            int searchCertStores, Date concernedDate) {
        if (wrapped_ != null)
            return wrapped_.getIssuers(tid, searchCertStores, concernedDate);

        try {
            switch (searchCertStores) {
            case 0: {
                // search the issuers known to the CertInfoStore
                CertInfo[] cachedIssuers = infoStore_.getCertInfoBySubjectDN(
                        issuerDN_, false, tid);
                // An empty store result avoids loading the certificate.
                if (cachedIssuers.length > 0) {
                    X509Certificate cert = getCertificate(tid);
                    Set issuerSet = CertUtil.checkIssuers(cachedIssuers, cert,
                            isSelfIssued_, infoStore_, concernedDate, tid);

                    if (!issuerSet.isEmpty()) {
                        // Each common certificate can be trust anchor or
                        // intermediate
                        CertIssuer[] ret = new CertIssuer[issuerSet.size()];
                        return (CertIssuer[]) issuerSet.toArray(ret);
                    }
                }
                // if no issuer is found, we don't search anymore.
                break;
            }
            case 1: { // search the issuers of this object first
                // Sized by issuers_, since at most all of them are collected.
                Set issuers = new HashSet(this.issuers_.size());

                if (concernedDate != null) {
                    // only the concerned date shall be considered for chain
                    // building

                    if (!issuers_.isEmpty()) {
                        Iterator it = issuers_.iterator();
                        boolean found = false;
                        while (it.hasNext()) {
                            CertIssuer issuer = (CertIssuer) it.next();
                            // first collect all possible issuers by
                            // information from cache
                            try {
                                // status 3: verified; validity result 0: valid
                                if (issuer.getStatus() == 3
                                        && CertUtil.checkValidity(issuer
                                                .getCertificate(tid),
                                                concernedDate, tid) == 0) {
                                    // the verified status from a previous check
                                    // is acceptable..
                                    issuers.add(issuer);
                                    found = true;
                                }
                            } catch (CertInfoStoreException e) {
                                // cant get certificate from certinfo. skip the
                                // certissuer.
                            }
                        }
                        // One acceptable cached issuer is enough to return all accepted ones
                        // without querying the store.
                        if (found) {
                            // Retrieve the certs in the list
                            CertIssuer[] ret = new CertIssuer[issuers.size()];
                            return (CertIssuer[]) issuers.toArray(ret);
                        }
                    }

                    // Reached when no cached issuer passed. The store is queried with false first
                    // and with true only if that gives nothing.
                    X509Certificate cert = getCertificate(tid);
                    CertInfo[] cachedIssuers = infoStore_.getCertInfoBySubjectDN(
                            issuerDN_, false, tid);

                    Set issuerSet = CertUtil.checkIssuers(cachedIssuers, cert,
                            isSelfIssued_, infoStore_, concernedDate, tid);

                    if (!issuerSet.isEmpty()) {
                        // Each common certificate can be trust anchor or
                        // intermediate
                        CertIssuer[] ret = new CertIssuer[issuerSet.size()];
                        return (CertIssuer[]) issuerSet.toArray(ret);
                    }

                    cachedIssuers = infoStore_.getCertInfoBySubjectDN(
                            issuerDN_, true, tid);
                    issuerSet = CertUtil.checkIssuers(cachedIssuers, cert,
                            isSelfIssued_, infoStore_, concernedDate, tid);
                    if (!issuerSet.isEmpty()) {
                        CertIssuer[] ret = new CertIssuer[issuerSet.size()];
                        return (CertIssuer[]) issuerSet.toArray(ret);
                    }
                } else {
                    // Without a date, issuers_ is checked through the overload without infoStore.
                    // Store results are then added to the same set, so duplicates collapse through
                    // the HashSet.
                    X509Certificate cert = getCertificate(tid);
                    // Get Issuers for the unchecked local cache issuer
                    // certificates.

                    // unknown application date.

                    Set issuerSet = CertUtil.checkIssuers(issuers_, cert,
                            isSelfIssued_, null, tid);

                    CertInfo[] cachedIssuers = infoStore_.getCertInfoBySubjectDN(
                            issuerDN_, false, tid);

                    issuerSet.addAll(CertUtil.checkIssuers(cachedIssuers, cert,
                            isSelfIssued_, infoStore_, null, tid));
                    if (!issuerSet.isEmpty()) {
                        CertIssuer[] ret = new CertIssuer[issuerSet.size()];
                        return (CertIssuer[]) issuerSet.toArray(ret);
                    }
                    // Only reached while no issuer has been found yet.
                    cachedIssuers = infoStore_.getCertInfoBySubjectDN(issuerDN_,
                            true, tid);
                    issuerSet.addAll(CertUtil.checkIssuers(cachedIssuers, cert,
                            isSelfIssued_, infoStore_, null, tid));
                    if (!issuerSet.isEmpty()) {
                        CertIssuer[] ret = new CertIssuer[issuerSet.size()];
                        return (CertIssuer[]) issuerSet.toArray(ret);
                    }
                }
                break;
            }
            case 2: {

                X509Certificate cert = getCertificate(tid);
                CertInfo[] issuers = infoStore_.getCertInfoBySubjectDN(
                        issuerDN_, true, tid);
                Set issuerSet = CertUtil.checkIssuers(issuers, cert,
                        isSelfIssued_, infoStore_, concernedDate, tid);

                if (!issuerSet.isEmpty()) {
                    // Each common certificate can be trust anchor or
                    // intermediate
                    CertIssuer[] ret = new CertIssuer[issuerSet.size()];
                    return (CertIssuer[]) issuerSet.toArray(ret);
                }
                break;
            }
            default:
                // Thrown outside the try's catch, so it reaches the caller.
                throw new IllegalArgumentException(
                        "Wrong value for \"searchCertStores\" parameter. Must be 0, 1 or 2.");
            }
        } catch (CertInfoStoreException e) {
            // Logged at info level; the caller receives an empty array.
            log_.info(tid, "Error getting certificate from CertInfo.", e);
        }

        return new CertIssuer[0];
    }

    /**
     * Load a X509Certificate from the CertStore which is bound to this CertInfo
     * object.
     * 
     * @param transactionId
     *            reference to the transaction.
     * @return the certificate corresponding to this CertInfo object. Cannot
     *         be null.
     * @throws CertInfoStoreException
     *             thrown if the corresponding certificate could not be
     *             loaded from the CertStore.
     */
    protected synchronized X509Certificate loadFromCertStore(
            TransactionId transactionId) throws CertInfoStoreException {
        // A store may still be bound later through setCertStore; until then loading fails with
        // code 10.
        if (store_ == null)
            throw new CertInfoStoreException("No CertStore bound to this CertInfo object", null,
                    getClass().getName() + ":" + "10");
        try {
            X509Certificate[] certs = store_.getCertificates(
                    certId_.retrievalInfo_, transactionId);
            // The selector can return several certificates, so the fingerprint picks the exact
            // one.
            int index = matchCertificate(certs, certId_.getHashCode());
            if (index == -1) {
                throw new CertInfoStoreException("Certificate could not be retrieved from CertStore", null,
                        getClass().getName() + ":" + "11");
            }
            // Refreshes the soft reference so the next getCertificate is served from memory.
            certReference_ = new SoftReference(certs[index]);

            return certs[index];
        } catch (CertStoreException e) {
            throw new CertInfoStoreException("Error while retrieving Certificates from CertStore", e,
                    getClass().getName() + ":" + "12");
        }
    }

    /**
     * Matches the given certificate hash against the fingerprint of the cert.
     * 
     * @param certs
     *            an array of <code>X509Certificate</code>s to search through.
     * @param fingerPrint
     *            the sha hash of the certficiate to be found.
     * @return an integer giving the index of the fingerprint-certificate if a
     *         match was found, else -1.
     */
    protected int matchCertificate(X509Certificate[] certs, byte[] fingerPrint) {
        int ret = -1;
        // The loop does not stop at the first match, so the last matching index is returned.
        for (int counter = 0; counter < certs.length; counter++) {
            if (Arrays.equals(certs[counter].getFingerprintSHA(), fingerPrint)) {
                ret = counter;
            }
        }
        return ret;
    }

    public boolean isSelfIssued() {
        if (wrapped_ != null)
            return wrapped_.isSelfIssued();
        return isSelfIssued_;
    }

    public boolean equals(Object other) {
        if (wrapped_ != null)
            return wrapped_.equals(other);

        if (other == null)
            return false;

        if (other instanceof CertInfo) {
            CertInfo ci = (CertInfo) other;
            // Compares fingerprints via the other's CertId, so it also works against wrappers and
            // other CertInfo implementations. hashCode uses the same CertId, which keeps the two
            // consistent.
            return certId_.equals(ci.getCertId(null));
        } else {
            return false;
        }
    }

    public int hashCode() {
        if (wrapped_ != null)
            return wrapped_.hashCode();
        return certId_.hashCode();
    }

    /**
     * {@inheritDoc}
     */
    public void setCertStore(CertStore cs) {
        // Null is rejected; a wrapped object gets the store.
        if (cs == null) {
            throw new NullPointerException("Certstore must not be null");
        }
        if (wrapped_ != null)
            wrapped_.setCertStore(cs);
        else
            store_ = cs;
    }

    /**
     * {@inheritDoc}
     */
    public void addIssuer(CertIssuer issuer, TransactionId tid) {
        // issuers_ is a HashSet, so adding an issuer equal to one already present changes nothing.
        if (wrapped_ == null) {
            synchronized (this) {
                issuers_.add(issuer);
            }
        } else
            wrapped_.addIssuer(issuer, tid);
    }

}
