/*
 * Builds the final table map for a database certificate store and brings the database in line with
 * it. getFinalTables turns the caller's map of DBTable values into an unmodifiable map keyed by
 * table name. It swaps DBDummyTable placeholders for built-in table objects and adds the certs,
 * subject DN and trust tables if they are absent; the superclass's intialize stores the result as
 * tables_. initDatabase then connects, hands the connection to every table, creates missing tables
 * with pkim_certs first, and initializes them. On the first run it also synchronizes: stale
 * prefixed tables are dropped and newly created tables are filled from the certificates already in
 * pkim_certs. The state shared across these calls is dbConnection_, tables_ and tablesCreated_.
 */
package iaik.pki.store.certstore.database;

import iaik.logging.TransactionId;
import iaik.pki.store.certstore.database.tables.DBAbstractCertTable;
import iaik.pki.store.certstore.database.tables.DBCertTable;
import iaik.pki.store.certstore.database.tables.DBDummyTable;
import iaik.pki.store.certstore.database.tables.DBEmailTable;
import iaik.pki.store.certstore.database.tables.DBIssuerSerialTable;
import iaik.pki.store.certstore.database.tables.DBKeyValueTable;
import iaik.pki.store.certstore.database.tables.DBSubjectDNTable;
import iaik.pki.store.certstore.database.tables.DBSubjectKeyIdentifierTable;
import iaik.pki.store.certstore.database.tables.DBTable;
import iaik.pki.store.certstore.database.tables.DBTrustTable;
import iaik.x509.X509Certificate;

import java.security.cert.CertificateException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class can be used to create all needed tables for the database cert store
 * implementation using standard SQL statements.
 */

public class DefaultDBCertStoreHandler extends DefaultDBStoreHandler {


    /**
     * Checks if tables contains only instances of {@link DBTable}. Instances of
     * {@link DBDummyTable} are replaced by the corresponding built in table; all other
     * tables are taken as they are. The tables "pkim_certs", "pkim_subjectdn" and
     * "pkim_trust" are added if missing. Returns an unmodifiable map.
     * @throws DBStoreException if tables contains an element that is not a {@link DBTable}
     * or a dummy table of unknown type
     */

    @Override
    protected Map getFinalTables(final Map tables, final TransactionId tid) throws DBStoreException {




        // The input map's keys are ignored; each result key comes from the table itself, so two
        // values with the same resulting name leave only the one iterated last.
        final Map finalTables = new HashMap(tables.size());
        final Collection dbTables = tables.values();
        DBTable dbTable = null;

        for (final Iterator it = dbTables.iterator(); it.hasNext();) {

            try {
                // Any value that is not a DBTable aborts the whole build with the ":1" error code,
                // and no partial map is returned.
                dbTable = (DBTable) it.next();
            }
            catch (final ClassCastException e) {
                throw new DBStoreException(
                        "All tables in \"tables\" map must be of type DBTable.", null,
                        new StringBuilder(getClass().getName()).append(":1").toString());
            }

            dbTable.getTableName();



            // For a placeholder, only its type number decides which built-in class is stored and
            // under which fixed name; the dummy's own name is used only in the error message.
            if (dbTable instanceof DBDummyTable) {


                // Example: a dummy reporting type 4 puts a new DBEmailTable under "pkim_mail".
                final int tableType = ((DBDummyTable) dbTable).getTableType();

                switch (tableType) {
                case 0:
                    finalTables.put("pkim_certs", new DBCertTable());
                    break;
                case 1:
                    finalTables.put("pkim_trust", new DBTrustTable());
                    break;
                case 2:
                    finalTables.put("pkim_subjectdn", new DBSubjectDNTable());
                    break;
                case 3:
                    finalTables.put("pkim_issuerserial", new DBIssuerSerialTable());
                    break;
                case 4:
                    finalTables.put("pkim_mail", new DBEmailTable());
                    break;
                case 5:
                    finalTables.put("pkim_keyvalue", new DBKeyValueTable());
                    break;
                case 6:
                    finalTables.put("pkim_subjectkeyid", new DBSubjectKeyIdentifierTable());
                    break;
                // A type number outside 0 to 6 fails the whole build.
                default:
                    throw new DBStoreException(
                            new StringBuilder("Could not handle db table. Unknown table name: ").
                            append(dbTable.getTableName()).append(".").toString(), null,
                            new StringBuilder(getClass().getName()).append(":2").toString());
                }
            }
            else {

                // A custom table is kept as the same object under its own name, so a custom table
                // named "pkim_certs" takes that slot and the default below is not added.
                finalTables.put(dbTable.getTableName(), dbTable);
            }
        }

        // After a successful return, these three names are always present, so createTables and
        // synchronizeTables can look up "pkim_certs" without a null check.
        if (finalTables.get("pkim_certs") == null) {
            finalTables.put("pkim_certs", new DBCertTable());
        }
        if (finalTables.get("pkim_subjectdn") == null) {
            finalTables.put("pkim_subjectdn", new DBSubjectDNTable());
        }

        if (finalTables.get("pkim_trust") == null) {
            finalTables.put("pkim_trust", new DBTrustTable());
        }

        // The callers get a read-only view, so tables_ cannot be altered through the returned map.
        return Collections.unmodifiableMap(finalTables);
    }


    /**
     * Initializes the database. Connects to the database, creates missing tables,
     * initializes all tables and, on the first run, synchronizes newly created tables
     * with the {@link X509Certificate}s in table "pkim_certs".
     * @throws DBStoreException if initializing the database fails
     */

    public void initDatabase(final TransactionId tid) throws DBStoreException {

        // This stays null when tables were already created; the list is read only in branches that
        // also require tablesCreated_ to be false.
        List tableNamesInDBBefore = null;


        // With a live connection, the method does nothing, so a second call neither creates nor
        // re-initializes tables.
        if (!isConnected()) {

            log_.debug(tid,
                    new StringBuilder("Initializing DB at ").append(jdbcUrl_)
                            .append(".").toString(), null);
            // On failure, getDBConnection logs a warning and yields null, so the next check skips
            // all setup without throwing.
            dbConnection_ = getDBConnection(tid);

            if (isConnected()) {

                log_.debug(tid, "Connected.", null);
                // Every table must hold the connection before createTables and initTables use it.
                connectTables(tid);

                try {

                    tableNamesInDBBefore = null;

                    // tablesCreated_ limits creation and synchronization to the first successful
                    // run; a later reconnect only re-initializes the tables.
                    if (!tablesCreated_) {

                        // getTablesInDB lowercases the names, matching the lowercase "pkim_" keys
                        // used in tables_.
                        tableNamesInDBBefore = getTablesInDB(tid);

                        // the CRL table is not handled here
                        tableNamesInDBBefore.remove("pkim_crls");

                        try {
                            // Only tables whose names are absent from the list are created.
                            createTables(tableNamesInDBBefore, tid);

                        }
                        catch (final DBStoreException e) {
                            log_.info(tid,
                                      "Error creating database tables: "
                                              + e.getMessage()
                                              + " Trying again ...",  null);
                            // The fallback creates every table in tables_, ignoring what already
                            // exists; if it also fails, its exception leaves initDatabase.
                            createTables(tid);
                        }
                    }
                    // On failure, initTables closes the connection, nulls it and throws.
                    initTables(tid);
                    if (!tablesCreated_) {
                        // The pre-creation list lets synchronizeTables tell freshly created tables
                        // from existing ones; tablesCreated_ is set only if synchronization does
                        // not throw, so a failed run is retried on the next call.
                        synchronizeTables(tableNamesInDBBefore, tid);
                        tablesCreated_ = true;
                    }
                }
                catch (final SQLException sqlex) {

                    // Clearing the reference makes isConnected return false, so the next
                    // initDatabase repeats the full setup.
                    dbConnection_ = null;
                    throw new DBStoreException("Database init exception", sqlex,
                            new StringBuilder(getClass().getName()).append(":3").toString());
                }
            }
        }
    }

    /**
     * Creates all tables within tables_ in the specified database.
     * <br/>Table "pkim_certs" is created before
     * all other tables get created.
     */
    protected void createTables(final TransactionId tid) throws DBStoreException {


        log_.debug(tid, "Creating database tables.", null);

        // The return value is ignored because the call also updates dbConnection_, and it
        // reconnects only when there is no open connection.
        getDBConnection(tid);

        if (dbConnection_ == null) {
            log_.error(tid, new StringBuilder(
                        "Cannot establish database connection to: ").
                        append(jdbcUrl_).toString(), null);
            return;
        }

        // first table: certs
        DBTable certTable = (DBTable) tables_.get("pkim_certs");
        // getFinalTables guarantees this entry exists, and it is created before any other table.
        certTable.createTable();

        DBTable table = null;
        final Iterator it = tables_.values().iterator();

        while (it.hasNext()) {

            table = (DBTable) it.next();
            // pkim_certs is skipped here because it was already created above.
            if (!table.getTableName().equals("pkim_certs")) {
                table.createTable();
            }
        }
    }


    /**
     * Drops the given table if its name carries the "pkim_" prefix.
     */

    @Override
    protected void deleteDBTable(final String tableName, final TransactionId tid) throws SQLException {


        // A null or unprefixed name is ignored without error, so only prefixed tables can be
        // dropped.
        if ((tableName!=null) && (tableName.startsWith("pkim_")) ) {

            final PreparedStatement delStmt = dbConnection_.prepareStatement(
                    new StringBuilder("DROP TABLE ").append(tableName).toString());
            delStmt.execute();
        }
    }


    /**
     * Synchronizes the database tables with the internal table list. Requires table
     * "pkim_certs" to be present in the database. Prefixed tables in the database that
     * are not in the internal list are deleted; tables that were newly created are
     * filled with the certificates from "pkim_certs". If filling fails, the tables to
     * be filled are deleted and a {@link DBStoreException} is thrown.
     *
     * @param tablesInDBBefore names of all tables that have been within DB when class got initialized.
     */
    protected synchronized void synchronizeTables(final List tablesInDBBefore, final TransactionId tid)
            throws DBStoreException {

        // An empty list means a fresh database, where every table was just created empty, so there
        // is nothing to drop or fill.
        if (tablesInDBBefore.size() > 0) {

            // Without pkim_certs there is no source of certificates, so only a warning is logged
            // and nothing is dropped or filled.
            if (tablesInDBBefore.contains("pkim_certs")) {

                log_.debug(tid, "Synchronizing tables.", null);

                String tableName = null;
                final Set tableNamesInList = tables_.keySet();
                final List tableNamesToFill = new ArrayList();
                final List tableNamesToBeDeleted = new ArrayList();
                Iterator fillIter = tableNamesInList.iterator();

                while (fillIter.hasNext()) {

                    tableName = (String) fillIter.next();
                    // Example: if the database had pkim_certs and pkim_trust, and tables_ holds
                    // certs, trust, subjectdn and mail, then pkim_subjectdn and pkim_mail are
                    // filled.
                    if (!tablesInDBBefore.contains(tableName) &&
                        (!tableName.equals("pkim_trust")) &&
                        (!tableName.equals("pkim_trust_tsl"))) {
                        // never fill trust and tsl table!!
                        tableNamesToFill.add(tableName);
                    }
                }

                // These names are never dropped, even if tables_ lacks them; note that the
                // caller's list is modified in place.
                tablesInDBBefore.remove("pkim_certs");
                tablesInDBBefore.remove("pkim_trust");
                tablesInDBBefore.remove("pkim_trust_tsl");
                tablesInDBBefore.remove("pkim_subjectdn");
                tablesInDBBefore.remove("pkim_crls");

                final Iterator delIter = tablesInDBBefore.iterator();
                tableName = null;

                while (delIter.hasNext()) {
                    tableName = (String) delIter.next();
                    // Continuing the example: if the database also had pkim_keyvalue and tables_
                    // does not contain it, pkim_keyvalue is dropped.
                    if ((tableName.startsWith("pkim_")) &&
                        (!tableNamesInList.contains(tableName))) {
                        tableNamesToBeDeleted.add(tableName);
                    }
                }

                // Dropping runs in its own transaction before any filling; if it fails, it throws
                // before any table is filled.
                deleteTables(tableNamesToBeDeleted, tid);

                if (tableNamesToFill.size() > 0) {

                    ResultSet certResultSet = null;
                    X509Certificate certToStore = null;

                    try {
                        // Only the "cert" column is selected, so each row yields the encoded bytes
                        // of one certificate.
                        certResultSet = getEntriesInTable("pkim_certs",
                                                          "cert", tid);
                        tableName = null;
                        certToStore = null;
                    }
                    catch (final SQLException e) {
                        throw new DBStoreException("Could not synchronize tables. Error reading certificates from pkim_certs table.", e,
                                                   new StringBuilder(getClass().getName()).append(":5").toString());
                    }

                    try {

                        // All inserts into all tables share one transaction, so a failure partway
                        // through rolls back every fill.
                        dbConnection_.setAutoCommit(false);

                        while (certResultSet.next()) {

                            // Index 1 is the single selected column; bytes that do not parse as a
                            // certificate raise a CertificateException, which is caught below.
                            certToStore = new X509Certificate(certResultSet.getBytes(1));

                            // The id is computed once per certificate and shared by every table
                            // being filled.
                            final String certId = DBStore.getCertificateId(certToStore);

                            for (int i = 0; i < tableNamesToFill.size(); i++) {


                                tableName = (String) tableNamesToFill.get(i);

                                // A table that is not a DBAbstractCertTable raises a
                                // ClassCastException, which is handled below like any other
                                // failure.
                                final DBAbstractCertTable tableToFill = (DBAbstractCertTable) tables_.get(tableName);
                                if (tableToFill == null) {
                                    throw new SQLException("Table to be filled could not be found.");
                                }
                                tableToFill.storeCertificate(certToStore, certId, tid);
                            }
                        }
                        dbConnection_.commit();
                        dbConnection_.setAutoCommit(true);
                    }
                    catch (final Exception e) {

                        log_.error(tid,
                                   "Error synchronizing tables.", null);

                        if (e instanceof CertificateException) {
                            log_.error(tid,
                                       "Data stored within the cert table is not a certificate.", null);
                        }

                        try {
                            dbConnection_.rollback();
                            dbConnection_.setAutoCommit(true);
                        }
                        catch (final SQLException ex) {
                            // The original synchronization error is logged here, not the rollback
                            // error.
                            log_.error(tid, "Cannot rollback transaction. Database maybe inconsistent.", e);
                        }

                        log_.error(tid,
                                   "Trying to delete all tables that could not be synchronized successfully.", null);

                        // Dropping the new tables means the next initDatabase finds them missing,
                        // recreates them and retries the fill, because tablesCreated_ stays false.
                        deleteTables(tableNamesToFill, tid);

                        throw new DBStoreException("Error synchronizing tables.",
                                                   e,
                                                   new StringBuilder(getClass().getName()).append(":6").toString());
                    }
                }
            }
            else {

                log_.warn(tid, "Could not synchronize tables. Some tables are already present in database, but no pkim_certs. Database maybe inconsistent.", null);
            }
        }
    }


    /**
     * Creates all tables within tables_ that do not exist yet in the specified database.
     * <br/>Table "pkim_certs" is created before
     * all other tables get created.
     */
    protected void createTables(final List existingTables, final TransactionId tid) throws DBStoreException {


        log_.debug(tid, "Creating database tables.", null);

        getDBConnection(tid);

        if (dbConnection_ == null) {
            log_.error(tid, new StringBuilder(
                        "Cannot establish database connection to: ").
                        append(jdbcUrl_).toString(), null);
            return;
        }

        // first table: certs
        DBTable certTable = null;

        // Unlike the no-argument overload, tables that already exist are left untouched.
        if (!existingTables.contains("pkim_certs")) {
            certTable = (DBTable) tables_.get("pkim_certs");
            certTable.createTable();
        }

        DBTable table = null;

        final Iterator it = tables_.values().iterator();
        while (it.hasNext()) {

            table = (DBTable) it.next();

            // pkim_certs is excluded here because it was handled above, whether or not it already
            // existed.
            if (!existingTables.contains(table.getTableName()) &&
                (!table.getTableName().equals("pkim_certs"))) {
                table.createTable();
            }
        }
    }
}
