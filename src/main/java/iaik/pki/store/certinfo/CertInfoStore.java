package iaik.pki.store.certinfo;

import iaik.asn1.structures.Name;
import iaik.logging.TransactionId;
import iaik.pki.store.certstore.CertStore;
import iaik.x509.X509Certificate;

import java.util.Collection;

/**
 * Keeps {@link CertInfo} objects for the certificates of an ordered list of cert stores and
 * finds the candidates for the issuer of a certificate.
 */
public interface CertInfoStore {

    /**
     * Gets the cert info of a certificate. A cert info already known for the same certificate
     * is returned again.
     * 
     * @param cert
     *            the certificate
     * @param addToWritableStore
     *            <code>true</code> to store the certificate in the first writeable cert store,
     *            if there is one and the certificate isn't known yet
     * @param tid
     *            the transaction id for logging
     * @return the cert info
     * @throws CertInfoStoreException
     *             if the certificate can't be stored or its names can't be normalized
     */
    CertInfo createCertInfo(X509Certificate cert, boolean addToWritableStore, TransactionId tid)
            throws CertInfoStoreException;

    /**
     * Creates an issuer object for the given cert info.
     * 
     * @param certInfo
     *            the cert info of the issuer certificate
     * @param status
     *            the status of the issuer, see {@link CertIssuer}
     * @param tid
     *            the transaction id for logging
     * @return the issuer object
     * @throws CertInfoStoreException
     *             if the issuer object can't be created
     */
    CertIssuer createCertIssuer(CertInfo certInfo, int status, TransactionId tid)
            throws CertInfoStoreException;

    /**
     * Gets the cert infos of the certificates with the given subject DN.
     * 
     * @param subjectDN
     *            the subject DN
     * @param searchCertStores
     *            <code>false</code> to return only the cert infos already known,
     *            <code>true</code> to search all cert stores as well
     * @param tid
     *            the transaction id for logging
     * @return the cert infos, an empty array if there are none
     */
    CertInfo[] getCertInfoBySubjectDN(Name subjectDN, boolean searchCertStores, TransactionId tid);

    /**
     * Gets the cert stores, in the order they are searched.
     * 
     * @param tid
     *            the transaction id for logging
     * @return the cert stores
     */
    Collection getCertStores(TransactionId tid);

    /**
     * Appends a cert store to the cert stores.
     * 
     * @param certStore
     *            the cert store
     * @param tid
     *            the transaction id for logging
     */
    void addCertStore(CertStore certStore, TransactionId tid);

    /**
     * Tells whether one of the cert stores is writeable.
     * 
     * @param tid
     *            the transaction id for logging
     * @return <code>true</code> if a cert store is not read only
     */
    boolean hasWriteableCertStore(TransactionId tid);

    /**
     * Gets the first writeable cert store.
     * 
     * @param tid
     *            the transaction id for logging
     * @return the first cert store that is not read only, or <code>null</code> if there is none
     */
    CertStore getWriteableCertStore(TransactionId tid);
}
