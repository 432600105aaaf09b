/*
 * Keeps certificates in a relational database. Each certificate is one row in the main certificate
 * table, keyed by its SHA-1 fingerprint, plus a row in each index table. The same store answers
 * cert store lookups and trust profile queries. Every public database operation locks the shared
 * handler, calls initialize to set up the database and fetch the connection, then works through
 * the table objects in the table map. Writes that touch several tables switch off auto commit and
 * commit at the end. On any exception they roll back, switch auto commit back on and throw a
 * DBStoreException.
 */
package iaik.pki.store.certstore.database;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.store.certstore.AbstractCertStore;
import iaik.pki.store.certstore.CertStore;
import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.CertStoreParameters;
import iaik.pki.store.certstore.selector.CertSelector;
import iaik.pki.store.truststore.TrustStoreResult;
import iaik.pki.store.truststore.database.DBTrustSelector;
import iaik.pki.store.truststore.database.DBTrustTable;
import iaik.pki.store.truststore.database.tsl.TSLDBTrustTable;
import iaik.pki.utils.CertUtil;
import iaik.x509.X509Certificate;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * The database cert store. Certificates are kept in the table "pkim_certs" under their
 * certificate id; the index tables ("pkim_subjectdn", "pkim_mail", ...) refer to them. The same
 * store is the back end of the database trust stores, which keep the trusted certificates of
 * each trust profile in "pkim_trust" (or read them from the TSL view "pkim_trust_tsl").
 * <p>
 * Instances are obtained from {@link DBStoreFactory}, one per JDBC URL. The cert store handler
 * for type "database" wraps such an instance together with the cert store parameters; all
 * instances working on the same handler share its connection and lock on the handler.
 * </p>
 */
public class DBStore extends AbstractCertStore implements CertStore {

    /**
     * Number of rows fetched at once when whole tables are read.
     */
    public static final int FETCH_SIZE = 100;

    /**
     * Logger for logging.
     */
    protected static Log log_ = LogFactory.getLog("pki");

    /**
     * The handler holding the connection and the tables of the database.
     */
    protected DBStoreHandler dbHandler_;

    /**
     * The tables of this store, keyed by table name.
     */
    protected Map tablesUsed_;

    /**
     * The connection to the database, set by {@link #initialize(TransactionId)}.
     */
    protected Connection dbConnection_;

    /**
     * The parameters of the cert store, <code>null</code> for a store obtained directly from
     * the factory.
     */
    protected CertStoreParameters params_;

    /**
     * Creates an empty store; subclasses set the handler and the tables.
     */
    protected DBStore() {
    }

    /**
     * Creates a new store working on the given handler and its tables.
     *
     * @param handler the initialized handler of the database
     * @param tid the transaction id for logging
     * @throws DBStoreException if the store cannot be created
     */
    public DBStore(DBStoreHandler handler, TransactionId tid) throws DBStoreException {
        // A store without a handler could neither lock nor connect, so null is rejected at once.
        if (handler == null) {
            throw new NullPointerException("DB connection handler mustn't be null");
        }
        log_.debug(tid, "Creating database store.", null);
        dbHandler_ = handler;
        // The table map comes from the handler. Every later lookup goes by table name, such as
        // "pkim_certs" or "pkim_trust".
        tablesUsed_ = handler.getDBTables();
    }

    /**
     * Creates a cert store working on the handler and tables of the given store, with the given
     * parameters.
     *
     * @param store the store obtained from the factory
     * @param params the cert store parameters
     */
    DBStore(DBStore store, CertStoreParameters params) {
        // No connection is taken over. dbConnection_ of the new instance stays null until its
        // first operation calls initialize.
        dbHandler_ = store.dbHandler_;
        tablesUsed_ = store.tablesUsed_;
        params_ = params;
    }

    /**
     * Returns the id under which a certificate is stored: the hex SHA-1 fingerprint (40
     * characters).
     *
     * @param cert the certificate
     * @return the certificate id
     */
    public static String getCertificateId(X509Certificate cert) {
        // Equal certificates yield equal ids. containsCertificate relies on this to detect a
        // certificate that is already stored.
        return CertUtil.getFingerPrintSHA(cert);
    }

    /**
     * Connects to the database and initializes the tables, unless already done.
     *
     * @param tid the transaction id for logging
     * @throws DBStoreException if the database cannot be initialized or connected
     */
    protected void initialize(TransactionId tid) throws DBStoreException {
        // This runs at the start of every locked operation, so the connection is fetched again
        // each time rather than kept across calls.
        dbHandler_.initDatabase(tid);
        // If the handler is still not connected, no connection is fetched, and the operation stops
        // with error ":1" before it touches any table.
        if (!dbHandler_.isConnected()) {
            throw new DBStoreException("Cannot establish database connection.", null,
                getClass().getName() + ":1");
        }
        // The field is overwritten on every call, so the commit and rollBack calls within one
        // locked operation use the connection fetched for it.
        dbConnection_ = dbHandler_.getDBConnection(tid);
    }

    /**
     * Rolls back the current transaction. Errors are only logged.
     *
     * @param resetAutoCommit whether auto commit is switched on again afterwards
     * @param tid the transaction id for logging
     */
    protected void rollBack(boolean resetAutoCommit, TransactionId tid) {
        // Before the first initialize there is no connection and nothing to undo, so the method
        // returns quietly.
        if (dbConnection_ == null) {
            return;
        }
        try {
            // A failed rollback is only logged, so the exception the caller throws afterwards is
            // the one that reaches the user.
            dbConnection_.rollback();
        } catch (SQLException e) {
            log_.error(tid, "Cannot rollback transaction. Database maybe inconsistent.", e);
        }
        // Auto commit is switched back on even when the rollback failed, so the shared connection
        // is in its normal mode for the next operation.
        if (resetAutoCommit) {
            try {
                dbConnection_.setAutoCommit(true);
            } catch (SQLException e) {
                log_.error(tid, "Cannot reset auto commit.", e);
            }
        }
    }

    // =========================================================================
    // CertStore
    // =========================================================================

    /**
     * Returns the certificates the selector finds. Database selectors are used as they are;
     * default selectors are converted to database selectors first, and the certificates found
     * are checked with the given selector too (the table has checked them with the database one).
     *
     * @param selector the selector
     * @param tid the transaction id for logging
     * @return the certificates found, an empty array if none
     * @throws CertStoreException if the selector is not supported or the lookup fails
     */
    public X509Certificate[] getCertificates(CertSelector selector, TransactionId tid)
        throws CertStoreException {
        if (selector == null) {
            throw new NullPointerException("Argument \"selector\" must not be null.");
        }
        // A database selector passes through unchanged, and a default selector is converted.
        // Anything else becomes null and is rejected with error ":2".
        DBCertSelector dbSelector = convertCertSelector(selector, tid);
        if (dbSelector == null) {
            throw new DBStoreException("Cert selector not supported by database store.", null,
                getClass().getName() + ":2");
        }
        // Locking the handler serializes every store that shares it, because they all use its one
        // connection and overwrite their connection field under this lock.
        synchronized (dbHandler_) {
            initialize(tid);
            // The selector name picks the table: a selector named "pkim_mail" is answered by that
            // table. A name missing from the map fails with error ":8".
            X509Certificate[] certs = getStoreTable(dbSelector.getSelectorName())
                .getCertificates(dbSelector, tid);
            Vector found = new Vector();
            // A null result from the table is treated like an empty one.
            for (int i = 0; (certs != null) && (i < certs.length); i++) {
                // A database selector passed in directly is taken as is, with no matches call. A
                // converted selector has its results checked again with the caller's default
                // selector. Example: the table returns two rows for a converted subject DN
                // selector; only the rows for which the default selector's matches returns true
                // are kept.
                if ((selector == dbSelector) || selector.matches(certs[i], tid)) {
                    found.add(certs[i]);
                }
            }
            return (X509Certificate[]) found.toArray(new X509Certificate[found.size()]);
        }
    }

    /**
     * Stores the certificate in "pkim_certs" and in every index table. The trust tables are
     * left out: trust is only given through
     * {@link #setCertificateTrusted(X509Certificate, String, TransactionId)}. A certificate
     * already stored is left as it is.
     *
     * @param cert the certificate
     * @param tid the transaction id for logging
     * @throws CertStoreException if the store is read-only or storing fails
     */
    public void storeCertificate(X509Certificate cert, TransactionId tid)
        throws CertStoreException {
        if (cert == null) {
            throw new NullPointerException("Argument \"cert\" must not be null.");
        }
        // The read-only check comes before the lock and the connection, so a read-only store never
        // reaches the database here.
        if (isReadOnly()) {
            throw new DBStoreException("Database store is read-only.", null,
                getClass().getName() + ":3");
        }
        synchronized (dbHandler_) {
            initialize(tid);
            String certId = getCertificateId(cert);
            // The duplicate check runs before the transaction starts. Storing the same certificate
            // twice returns without error and writes nothing new.
            if (containsCertificate(certId, tid)) {
                log_.debug(tid, "Certificate already in database store.", null);
                return;
            }
            try {
                // All inserts form one transaction: either the main row and every index row are
                // written, or none of them are.
                dbConnection_.setAutoCommit(false);
                storeInTables(cert, certId, tid);
                dbConnection_.commit();
                // Auto commit is restored here only on success. On failure, rollBack(true, ...)
                // restores it.
                dbConnection_.setAutoCommit(true);
            } catch (Exception e) {
                log_.error(tid, "Certificate insertion failed", e);
                rollBack(true, tid);
                // Every exception, runtime ones included, is wrapped with its cause kept and
                // reported as error ":4".
                throw new DBStoreException("Could not store certificate.", e,
                    getClass().getName() + ":4");
            }
        }
    }

    /**
     * Removes the certificate from all tables of this store, its trust entries included. The
     * TSL view is not changed.
     *
     * @param cert the certificate
     * @param tid the transaction id for logging
     * @return <code>true</code> if removed or not in the store
     * @throws CertStoreException if the store is read-only or removing fails
     */
    protected boolean removeCertificate(X509Certificate cert, TransactionId tid)
        throws CertStoreException {
        if (cert == null) {
            throw new NullPointerException("Argument \"cert\" must not be null.");
        }
        if (isReadOnly()) {
            throw new DBStoreException("Database store is read-only.", null,
                getClass().getName() + ":5");
        }
        synchronized (dbHandler_) {
            initialize(tid);
            String certId = getCertificateId(cert);
            // A certificate that is not stored counts as removed. This matches the true result the
            // bulk removal in the base class treats as success.
            if (!containsCertificate(certId, tid)) {
                return true;
            }
            // The main table is looked up before auto commit is switched off, so a missing table
            // fails with ":8" and leaves the connection mode unchanged.
            DBStoreTable certTable = getStoreTable("pkim_certs");
            try {
                dbConnection_.setAutoCommit(false);
                // The other tables refer to pkim_certs, so their rows go first.
                Iterator it = tablesUsed_.values().iterator();
                while (it.hasNext()) {
                    Object table = it.next();
                    // Map entries that are not DBStoreTable are skipped. The main table, which is
                    // removed after the loop, and the TSL trust table are skipped too.
                    if ((table instanceof DBStoreTable) && (table != certTable)
                        && !(table instanceof TSLDBTrustTable)) {
                        ((DBStoreTable) table).removeCertificate(certId, tid);
                    }
                }
                // The main row is deleted only after all rows that refer to it are gone. The whole
                // removal then commits as one unit.
                certTable.removeCertificate(certId, tid);
                dbConnection_.commit();
                dbConnection_.setAutoCommit(true);
                return true;
            } catch (Exception e) {
                log_.error(tid, "Certificate removal failed", e);
                rollBack(true, tid);
                throw new DBStoreException("Could not remove certificate.", e,
                    getClass().getName() + ":6");
            }
        }
    }

    /**
     * Returns the cert store parameters.
     *
     * @return the parameters, <code>null</code> for a store obtained directly from the factory
     */
    public CertStoreParameters getParameters() {
        return params_;
    }

    /**
     * Tells whether the store is read-only, as its parameters say.
     *
     * @return <code>true</code> if read-only
     */
    public boolean isReadOnly() {
        // A store without parameters, as handed out by the factory, is never read-only.
        return (params_ != null) && params_.isReadOnly();
    }

    /**
     * Returns the id of the cert store parameters.
     *
     * @return the id, <code>null</code> for a store obtained directly from the factory
     */
    public String getUniqueID() {
        return (params_ != null) ? params_.getId() : null;
    }

    // =========================================================================
    // Trust
    // =========================================================================

    /**
     * Checks whether the certificate is trusted in the trust profile of the table "pkim_trust".
     * A store without that table asks the TSL view, as
     * {@link #isCertificateTrusted(X509Certificate, String, Date, TransactionId)} does.
     *
     * @param cert the certificate
     * @param profileId the trust profile id
     * @param tid the transaction id for logging
     * @return the result of the check
     * @throws DBStoreException if the check fails
     */
    public TrustStoreResult isCertificateTrusted(X509Certificate cert, String profileId,
        TransactionId tid) throws DBStoreException {
        // Without a plain trust table, the dated variant is called with a null date, which it
        // turns into the current time. If the TSL table is missing as well, the call ends in error
        // ":9".
        if (tablesUsed_.get("pkim_trust") == null) {
            return isCertificateTrusted(cert, profileId, null, tid);
        }
        synchronized (dbHandler_) {
            initialize(tid);
            return getTrustTable().isCertificateTrusted(getCertificateId(cert), profileId, tid);
        }
    }

    /**
     * Checks whether the certificate is trusted in the trust profile at the given date. Only
     * the TSL view knows trust periods; it answers where the store has it, the table
     * "pkim_trust" otherwise, for which the date is ignored.
     *
     * @param cert the certificate
     * @param profileId the trust profile id
     * @param date the date of the check; <code>null</code> means now
     * @param tid the transaction id for logging
     * @return the result of the check
     * @throws DBStoreException if the check fails
     */
    public TrustStoreResult isCertificateTrusted(X509Certificate cert, String profileId,
        Date date, TransactionId tid) throws DBStoreException {
        synchronized (dbHandler_) {
            initialize(tid);
            String certId = getCertificateId(cert);
            // The TSL table is looked up by its name constant. It is used only if the object
            // stored there really is a TSL trust table.
            Object tslTable = tablesUsed_.get(TSLDBTrustTable.TABLE_NAME);
            if (tslTable instanceof TSLDBTrustTable) {
                return ((TSLDBTrustTable) tslTable).isCertificateTrusted(certId, profileId,
                    (date != null) ? date : new Date(), tid);
            }
            // The plain trust table takes no date, so the date is dropped on this path.
            return getTrustTable().isCertificateTrusted(certId, profileId, tid);
        }
    }

    /**
     * Returns the certificates trusted in the trust profile.
     *
     * @param profileId the trust profile id
     * @param tid the transaction id for logging
     * @return the trusted certificates, an empty array if none
     * @throws DBStoreException if the lookup fails
     */
    public X509Certificate[] getTrustedCertificates(String profileId, TransactionId tid)
        throws DBStoreException {
        synchronized (dbHandler_) {
            initialize(tid);
            // This uses getStoreTable rather than getTrustTable, so a missing trust table gives
            // error ":8" here, not ":9".
            X509Certificate[] certs = getStoreTable("pkim_trust")
                .getCertificates(new DBTrustSelector(profileId), tid);
            // A null from the table becomes an empty array, so callers never receive null.
            return (certs != null) ? certs : new X509Certificate[0];
        }
    }

    /**
     * Marks the certificate as trusted in the trust profile, storing it first if it is not yet
     * in the store.
     *
     * @param cert the certificate
     * @param profileId the trust profile id
     * @param tid the transaction id for logging
     * @throws DBStoreException if the certificate cannot be stored or marked
     */
    public void setCertificateTrusted(X509Certificate cert, String profileId, TransactionId tid)
        throws DBStoreException {
        synchronized (dbHandler_) {
            initialize(tid);
            String certId = getCertificateId(cert);
            // The trust table is fetched before the transaction, so a missing table fails with
            // ":9" before auto commit is changed.
            DBTrustTable trustTable = getTrustTable();
            try {
                dbConnection_.setAutoCommit(false);
                // The trust table refers to pkim_certs, so the certificate is stored first.
                if (!containsCertificate(certId, tid)) {
                    storeInTables(cert, certId, tid);
                }
                trustTable.setCertificateTrusted(certId, profileId, tid);
                // The certificate rows and the trust entry commit together, so a failed trust
                // write also undoes a certificate stored just before it.
                dbConnection_.commit();
                dbConnection_.setAutoCommit(true);
            } catch (Exception e) {
                log_.error(tid, "Setting certificate trusted failed", e);
                rollBack(true, tid);
                throw new DBStoreException("Could not set certificate trusted.", e,
                    getClass().getName() + ":7");
            }
        }
    }

    /**
     * Removes the certificate from the trust profile. The certificate stays in the store.
     *
     * @param cert the certificate
     * @param profileId the trust profile id
     * @param tid the transaction id for logging
     * @throws DBStoreException if the certificate cannot be removed from the profile
     */
    public void setCertificateUntrusted(X509Certificate cert, String profileId,
        TransactionId tid) throws DBStoreException {
        synchronized (dbHandler_) {
            initialize(tid);
            // A single table write needs no explicit transaction, so it runs under the
            // connection's current auto commit setting.
            getTrustTable().setCertificateUntrusted(getCertificateId(cert), profileId, tid);
        }
    }

    // =========================================================================
    // helpers
    // =========================================================================

    /**
     * Returns the table of the given name, which must hold certificates.
     */
    private DBStoreTable getStoreTable(String tableName) throws DBStoreException {
        Object table = tablesUsed_.get(tableName);
        // A name missing from the map gives null, which also fails the instanceof test, so both
        // cases report error ":8".
        if (!(table instanceof DBStoreTable)) {
            throw new DBStoreException("Table \"" + tableName + "\" is not used by this store.",
                null, getClass().getName() + ":8");
        }
        return (DBStoreTable) table;
    }

    /**
     * Returns the trust table "pkim_trust".
     */
    private DBTrustTable getTrustTable() throws DBStoreException {
        Object table = tablesUsed_.get("pkim_trust");
        // The same test covers both a missing "pkim_trust" entry and an entry of another table
        // type; both report error ":9".
        if (!(table instanceof DBTrustTable)) {
            throw new DBStoreException("No trust table found.", null, getClass().getName() + ":9");
        }
        return (DBTrustTable) table;
    }

    /**
     * Tells whether "pkim_certs" holds a certificate of the given id.
     */
    private boolean containsCertificate(String certId, TransactionId tid)
        throws DBStoreException {
        // The search goes through the id index of the main table, with a selector whose matches
        // accepts every certificate.
        X509Certificate[] certs = getStoreTable("pkim_certs")
            .getCertificates(new CertIdSelector(certId), tid);
        // A null or empty result both mean the certificate is not stored.
        return (certs != null) && (certs.length > 0);
    }

    /**
     * Stores the certificate in "pkim_certs", then in every other table except the trust
     * tables.
     */
    private void storeInTables(X509Certificate cert, String certId, TransactionId tid)
        throws DBStoreException {
        DBStoreTable certTable = getStoreTable("pkim_certs");
        // The main row is written first, so the index rows that refer to it can be inserted after
        // it.
        certTable.storeCertificate(cert, certId, tid);
        Iterator it = tablesUsed_.values().iterator();
        while (it.hasNext()) {
            Object table = it.next();
            // Index tables are written in the map's iteration order; only the main table has to
            // come first.
            if ((table instanceof DBStoreTable) && (table != certTable)
                && !(table instanceof DBTrustTable)) {
                ((DBStoreTable) table).storeCertificate(cert, certId, tid);
            }
        }
    }

    /**
     * Converts a default selector to a database selector; returns <code>null</code> for
     * selectors that cannot be converted.
     */
    private DBCertSelector convertCertSelector(CertSelector selector, TransactionId tid)
        throws CertStoreException {
        // Database selectors need no conversion and are returned as they are.
        if (selector instanceof DBCertSelector) {
            return (DBCertSelector) selector;
        }
        CertSelector converted = convertDefaultCertSelector(selector, "database", tid);
        // A converted selector that is not a database selector becomes null, which getCertificates
        // reports as unsupported.
        return (converted instanceof DBCertSelector) ? (DBCertSelector) converted : null;
    }

    /**
     * Selects the row of "pkim_certs" with the given certificate id.
     */
    private static class CertIdSelector implements DBCertSelector {

        private String certId_;

        CertIdSelector(String certId) {
            certId_ = certId;
        }

        public String getSelectorName() {
            return "pkim_certs";
        }

        /**
         * The index value is the certificate id itself, so the main table is searched by its key.
         */
        public String getIndex() {
            return certId_;
        }

        /**
         * Always true: the row found by the id index is accepted without further checks on the
         * certificate.
         */
        public boolean matches(X509Certificate cert, TransactionId tid) {
            return true;
        }
    }

}
