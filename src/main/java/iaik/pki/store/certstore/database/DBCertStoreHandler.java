/*
 * Builds database cert stores from database parameters. It gets the shared store for the JDBC URL
 * and table map from DBStoreFactory, then wraps it in a new DBStore that carries the caller's
 * parameters. Every call therefore returns a new wrapper, while the handler and tables come from
 * the shared store.
 */
package iaik.pki.store.certstore.database;

import iaik.logging.TransactionId;
import iaik.pki.store.certstore.CertStore;
import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.CertStoreHandler;
import iaik.pki.store.certstore.CertStoreParameters;

/**
 * Provides the database cert stores (type "database"). The store of the parameters' JDBC URL
 * comes from {@link DBStoreFactory}; the returned cert store works on it with the given
 * parameters, so it is read-only when they say so.
 */
public class DBCertStoreHandler implements CertStoreHandler {

    /**
     * Returns the supported cert store type "database".
     *
     * @return "database"
     */
    public String getSupportedCertStoreType() {
        return "database";
    }

    /**
     * Returns a database cert store for the given parameters, which must be
     * {@link DBCertStoreParameters}.
     *
     * @param params the cert store parameters
     * @param tid the transaction id for logging
     * @return the cert store
     * @throws CertStoreException if the parameters are not suitable or the database store
     *         cannot be created
     */
    public CertStore getCertStore(CertStoreParameters params, TransactionId tid)
        throws CertStoreException {
        if (params == null) {
            throw new NullPointerException("Argument \"params\" must not be null.");
        }
        // Only database parameters carry a JDBC URL and a table map, so any other parameter kind
        // is rejected with error ":1".
        if (!(params instanceof DBCertStoreParameters)) {
            throw new DBStoreException("Parameters not suitable for a database cert store.", null,
                getClass().getName() + ":1");
        }
        DBCertStoreParameters p = (DBCertStoreParameters) params;
        // The factory is asked with the URL and the tables, so the shared store and its handler
        // depend on both values.
        DBStore dbStore = DBStoreFactory.getInstance(p.getJDBCUrl(), p.getDBTables(), tid);
        // The package private copy constructor takes the handler and tables from the shared store.
        // Read-only state and the unique id then come from p.
        return new DBStore(dbStore, p);
    }

}
