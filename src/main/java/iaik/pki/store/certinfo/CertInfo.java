package iaik.pki.store.certinfo;

import iaik.logging.TransactionId;
import iaik.pki.store.certstore.CertStore;
import iaik.x509.X509Certificate;

import java.util.Date;

/**
 * Some meta-information about a certificate and its relationship to other
 * certificates is stored in a CertInfo object.
 * 
 */
public interface CertInfo {

    /**
     * Getter for the unique CertId of the corresponding certificate.
     * 
     * @param transactionId
     *            reference to the transaction.
     * @return id of this certificate
     */
    CertId getCertId(TransactionId transactionId);

    /**
     * Retrieves the Certificate for which this object stores additional data.
     * If this has not been queried before, it will be loaded from the
     * CertStore which is bound to this CertInfo object.
     * 
     * @param transactionId
     *            reference to the transaction.
     * @return the certificate stored in this object.
     * @throws CertInfoStoreException
     *             if there are no CertStores bound to this CertInfo object or a
     *             problem occurred when loading the certificate.
     */
    X509Certificate getCertificate(TransactionId transactionId)
            throws CertInfoStoreException;

    /**
     * Retrieves a list of certificates that can be used as an issuing CA
     * certificate for this certificate.
     * 
     * @param searchCertStores
     *            determines which sources are searched for issuers; must be
     *            0, 1 or 2.
     * @param verificationDate
     *            optional date to which the certificates must be valid.
     * @param tid
     *            the {@link TransactionId}
     * @return All possible CA certificates for this certificate
     */
    CertIssuer[] getIssuers(TransactionId tid, int searchCertStores,
            Date verificationDate);

    /**
     * Getter for the CertInfoStore associated with this class
     * 
     * @return the associated CertInfoStore object.
     */
    CertInfoStore getCertInfoStore();

    /**
     * Getter for the CertStore which is bound to this object.
     * 
     * @return associated {@link CertStore}
     */
    CertStore getCertStore();

    /**
     * Bind the certStore to this CertInfo
     * 
     * @param certStore
     *            the new certStore
     */
    void setCertStore(CertStore certStore);

    /**
     * Every object belonging to a certificate knows whether or not the
     * certificate is selfissued. This information is useful for a chain
     * building algortihm..
     * 
     * @return <code>true</code> if the certificate corresponding to this
     *         object is self-issued, else <code>false</code>.
     */
    public boolean isSelfIssued();

    /**
     * Checks equality of this object and other.
     * 
     * @param other
     *            the object to compare to.
     * @return <code>true</code> if both objects are equal, else
     *         <code>false</code>.
     */
    public boolean equals(Object other);

    /**
     * Returns a hash value consistent with {@link #equals(Object)}.
     * 
     * @return a hash value for this object.
     */
    public int hashCode();

    /**
     * This method adds an issuer to the {@link CertInfo} list.
     * 
     * @param issuer
     *            a {@link CertIssuer}
     * 
     * @param tid
     *            an {@link TransactionId}
     */
    void addIssuer(CertIssuer issuer, TransactionId tid);
}
