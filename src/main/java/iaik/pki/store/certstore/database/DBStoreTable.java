package iaik.pki.store.certstore.database;

import iaik.logging.TransactionId;
import iaik.pki.store.certstore.database.tables.DBTable;
import iaik.x509.X509Certificate;

/**
 * A database table holding certificates or rows that refer to them by certificate id.
 */
public interface DBStoreTable extends DBTable {

    /**
     * Stores the certificate (or its index rows) under the given certificate id.
     *
     * @param cert the certificate
     * @param certId the certificate id (see {@link DBStore#getCertificateId(X509Certificate)})
     * @param tid the transaction id for logging
     * @throws DBStoreException if storing fails
     */
    public void storeCertificate(X509Certificate cert, String certId, TransactionId tid)
        throws DBStoreException;

    /**
     * Removes all rows of the given certificate id.
     *
     * @param certId the certificate id
     * @param tid the transaction id for logging
     * @return the number of removed rows
     * @throws DBStoreException if removing fails
     */
    public int removeCertificate(String certId, TransactionId tid) throws DBStoreException;

    /**
     * Returns the certificates the selector's index finds in this table and the selector
     * matches.
     *
     * @param dbSelector the selector
     * @param tid the transaction id for logging
     * @return the certificates found
     * @throws DBStoreException if the lookup fails
     */
    public X509Certificate[] getCertificates(DBCertSelector dbSelector, TransactionId tid)
        throws DBStoreException;

}
