/*
 * Wraps an ordered list of cert stores with a cache of cert infos, keyed by normalized subject DN
 * and then by CertId, so that each certificate maps to one shared cert info. Both createCertInfo
 * and getCertInfoBySubjectDN record through addKnown, which keeps whichever cert info for a
 * certificate came first; getKnown only reads. Every compound access to the cache holds the lock
 * of certInfos_. Store lists are read as snapshot copies.
 */
package iaik.pki.store.certinfo;

import iaik.asn1.structures.Name;
import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.store.certstore.CertStore;
import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.selector.sdn.SubjectDNCertSelector;
import iaik.pki.store.certstore.selector.sdn.SubjectDNCertSelectorFactory;
import iaik.pki.utils.NameUtils;
import iaik.pki.utils.UtilsException;
import iaik.x509.X509Certificate;

import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * Keeps the cert infos of the certificates found in or added to its cert stores, grouped by
 * normalized subject DN. A certificate is known once it has been stored through
 * {@link #createCertInfo(X509Certificate, boolean, TransactionId)} or found by
 * {@link #getCertInfoBySubjectDN(Name, boolean, TransactionId)}; the same cert info (and with it
 * the issuers found for it) is then returned for it again.
 */
class CertInfoStoreImpl implements CertInfoStore {

    /**
     * Reference to the logging subsystem.
     */
    protected static Log log_ = LogFactory.getLog("pki");

    /**
     * The cert stores, in the order they are searched.
     */
    protected Vector certStores_ = new Vector();

    /**
     * The known cert infos: normalized subject DN to a Map of CertId to CertInfo.
     */
    protected Hashtable certInfos_ = new Hashtable();

    /**
     * Creates a cert info store over the given cert stores.
     * 
     * @param certStores
     *            the cert stores, in the order they are searched
     */
    CertInfoStoreImpl(CertStore[] certStores) {
        // Each element goes through addCertStore, so a null element also ends construction with a
        // NullPointerException after the earlier stores were appended.
        if (certStores == null) {
            throw new NullPointerException("Argument \"certStores\" must not be null.");
        }
        for (int i = 0; i < certStores.length; i++) {
            addCertStore(certStores[i], null);
        }
    }

    /**
     * {@inheritDoc}
     */
    public CertInfo createCertInfo(X509Certificate cert, boolean addToWritableStore,
            TransactionId tid) throws CertInfoStoreException {
        if (cert == null) {
            throw new NullPointerException("Argument \"cert\" must not be null.");
        }
        String subject = getNormalizedSubject(cert);
        // This probe passes null in the store position and is only used for its CertId lookup; it
        // is recorded nowhere.
        CertInfoImpl certInfo = new CertInfoImpl(this, cert, null, tid);
        CertInfo known = getKnown(subject, certInfo, tid);
        if (known != null) {
            return known;
        }
        // An unknown certificate then gets the unrecorded probe, so a later call for the same
        // certificate builds a fresh cert info.
        if (!addToWritableStore) {
            return certInfo;
        }
        CertStore store = getWriteableCertStore(tid);
        // When every store is read only, nothing is stored or recorded; only a debug message is
        // logged.
        if (store == null) {
            log_.debug(tid, "No writeable cert store; certificate not stored.", null);
            return certInfo;
        }
        try {
            store.storeCertificate(cert, tid);
        } catch (CertStoreException e) {
            throw new CertInfoStoreException("Could not store certificate in cert store \""
                    + store.getUniqueID() + "\".", e, getClass().getName() + ":1");
        }
        // addKnown may still return an older cert info if another thread recorded the same
        // certificate after the check above.
        return addKnown(subject, new CertInfoImpl(this, cert, store, tid));
    }

    /**
     * {@inheritDoc}
     */
    public CertIssuer createCertIssuer(CertInfo certInfo, int status, TransactionId tid)
            throws CertInfoStoreException {
        if (certInfo == null) {
            throw new NullPointerException("Argument \"certInfo\" must not be null.");
        }
        return new CertIssuerImpl(certInfo, status);
    }

    /**
     * {@inheritDoc}
     */
    public CertInfo[] getCertInfoBySubjectDN(Name subjectDN, boolean searchCertStores,
            TransactionId tid) {
        if (subjectDN == null) {
            throw new NullPointerException("Argument \"subjectDN\" must not be null.");
        }
        String subject;
        try {
            // Unlike createCertInfo, a DN that can't be normalized yields an empty array and a
            // warning, not an exception.
            subject = NameUtils.getNormalizedName(subjectDN);
        } catch (UtilsException e) {
            log_.warn(tid, "Could not normalize subject DN \"" + subjectDN.getName() + "\".", e);
            return new CertInfo[0];
        }

        // Results are read back from the cache afterwards, so the array also holds cert infos
        // known from earlier calls.
        if (searchCertStores) {
            Iterator it = getCertStores(tid).iterator();
            while (it.hasNext()) {
                CertStore store = (CertStore) it.next();
                try {
                    SubjectDNCertSelector selector = SubjectDNCertSelectorFactory
                            .createCertSelector(subjectDN, store.getParameters().getType());
                    X509Certificate[] certs = store.getCertificates(selector, tid);
                    for (int i = 0; i < certs.length; i++) {
                        // A certificate held by stores A and B, searched in that order, stays
                        // bound to A, since addKnown keeps the first.
                        addKnown(subject, new CertInfoImpl(this, certs[i], store, tid));
                    }
                } catch (CertStoreException e) {
                    // A failing store is skipped and the search goes on; certificates of that
                    // store recorded before the failure stay known.
                    log_.warn(tid, "Could not search cert store \"" + store.getUniqueID() + "\".",
                            e);
                } catch (CertInfoStoreException e) {
                    log_.warn(tid, "Could not create cert info for a certificate of cert store \""
                            + store.getUniqueID() + "\".", e);
                }
            }
        }

        synchronized (certInfos_) {
            Map infos = (Map) certInfos_.get(subject);
            if (infos == null) {
                return new CertInfo[0];
            }
            // The values are copied under the lock; their order follows the HashMap and is not
            // defined.
            return (CertInfo[]) infos.values().toArray(new CertInfo[infos.size()]);
        }
    }

    /**
     * {@inheritDoc}
     */
    public Collection getCertStores(TransactionId tid) {
        synchronized (certStores_) {
            // The copy lets callers iterate while addCertStore appends. Vector's own methods lock
            // this same monitor, so the copy is consistent.
            return new Vector(certStores_);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void addCertStore(CertStore certStore, TransactionId tid) {
        if (certStore == null) {
            throw new NullPointerException("Argument \"certStore\" must not be null.");
        }
        // Appended last, so it is searched after all earlier stores; a store can be added twice.
        certStores_.add(certStore);
    }

    /**
     * {@inheritDoc}
     */
    public boolean hasWriteableCertStore(TransactionId tid) {
        return getWriteableCertStore(tid) != null;
    }

    /**
     * {@inheritDoc}
     */
    public CertStore getWriteableCertStore(TransactionId tid) {
        // The first store in search order that is not read only wins.
        Iterator it = getCertStores(tid).iterator();
        while (it.hasNext()) {
            CertStore store = (CertStore) it.next();
            if (!store.isReadOnly()) {
                return store;
            }
        }
        return null;
    }

    /**
     * Gets the known cert info of the same certificate as the given one.
     * 
     * @param subject
     *            the normalized subject DN of the certificate
     * @param certInfo
     *            a cert info of the certificate
     * @param tid
     *            the transaction id for logging
     * @return the known cert info, or <code>null</code> if the certificate isn't known
     */
    protected CertInfo getKnown(String subject, CertInfo certInfo, TransactionId tid) {
        synchronized (certInfos_) {
            Map infos = (Map) certInfos_.get(subject);
            return (infos == null) ? null : (CertInfo) infos.get(certInfo.getCertId(tid));
        }
    }

    /**
     * Makes the given cert info known, unless a cert info of the same certificate is known
     * already.
     * 
     * @param subject
     *            the normalized subject DN of the certificate
     * @param certInfo
     *            the cert info, bound to the cert store holding the certificate
     * @return the known cert info of the certificate
     */
    protected CertInfo addKnown(String subject, CertInfo certInfo) {
        // The check and the put happen under one lock, so concurrent callers for the same
        // certificate all get the cert info recorded first.
        synchronized (certInfos_) {
            Map infos = (Map) certInfos_.get(subject);
            if (infos == null) {
                infos = new HashMap();
                certInfos_.put(subject, infos);
            }
            // Two cert infos count as the same certificate when their CertIds are equal by equals
            // and hashCode.
            CertId certId = certInfo.getCertId(null);
            CertInfo known = (CertInfo) infos.get(certId);
            if (known != null) {
                return known;
            }
            infos.put(certId, certInfo);
            return certInfo;
        }
    }

    /**
     * Gets the normalized subject DN of a certificate.
     * 
     * @param cert
     *            the certificate
     * @return the normalized subject DN
     * @throws CertInfoStoreException
     *             if the subject DN can't be normalized
     */
    protected String getNormalizedSubject(X509Certificate cert) throws CertInfoStoreException {
        try {
            // The subject DN is cast to Name; a normalization failure is wrapped with identifier
            // class name plus ":2".
            return NameUtils.getNormalizedName((Name) cert.getSubjectDN());
        } catch (UtilsException e) {
            throw new CertInfoStoreException("Could not normalize subject DN of certificate.", e,
                    getClass().getName() + ":2");
        }
    }
}
