package iaik.pki.store.certstore.database;

import iaik.logging.TransactionId;
import iaik.pki.store.certstore.database.tables.DBDummyTable;
import iaik.pki.store.certstore.database.tables.DBTable;
import iaik.pki.store.certstore.database.tables.sqlite.DBCertTableSQLite;
import iaik.pki.store.certstore.database.tables.sqlite.DBEmailTableSQLite;
import iaik.pki.store.certstore.database.tables.sqlite.DBIssuerSerialTableSQLite;
import iaik.pki.store.certstore.database.tables.sqlite.DBKeyValueTableSQLite;
import iaik.pki.store.certstore.database.tables.sqlite.DBSubjectDNTableSQLite;
import iaik.pki.store.certstore.database.tables.sqlite.DBSubjectKeyIdentifierTableSQLite;
import iaik.pki.store.certstore.database.tables.sqlite.DBTableSQLite;
import iaik.pki.store.certstore.database.tables.sqlite.DBTrustTableSQLite;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * SQLite variant of the cert store handler. Existing tables are listed from sqlite_master.
 */
public class SQLiteDBStoreHandler extends DefaultDBCertStoreHandler {

    /**
     * Query listing the cert store tables, built once from the static table name pattern.
     */
    private final static String getTablesString_ = "SELECT name FROM sqlite_master WHERE type='table' AND name like '"
            + TABLE_NAME_PATTERN + "'";
    
    /**
     * Gets the final tables to be used by this CertStore. All data base tables are checked (and modified version
     * are returned if neccessary), data base tables replaced by dummy tables are converted to SQLite tables
     * and all other tables have to be a SQLite table. If needed default tables are added.
     * @param tables A map of data base tables obtained via the builder.
     * @param tid    The transaction id.
     * @return The final map of CertStore tables.
     * @throws DBStoreException If SQLite cannot be initialized properly.
     */
    @Override
    protected Map getFinalTables(final Map tables, final TransactionId tid) throws DBStoreException {
        log_.debug(tid, "Initializing SQLiteHandler.", null);
        // The input size is only an initial capacity; the three default tables may be added later.
        final Map finalTables = new HashMap(tables.size());
        
        final Collection dbTables = tables.values();
        final Iterator it = dbTables.iterator();

        while(it.hasNext()) {
            // Unlike the loop's other checks, a value that is not a DBTable raises a plain
            // ClassCastException here.
            final DBTable dbTable = (DBTable)it.next();
            dbTable.getTableName();
            // Each type code becomes a new SQLite table under a fixed key. If two entries map to
            // the same key, the one iterated later replaces the earlier one.
            if (dbTable instanceof DBDummyTable) {
                final int tableType = ((DBDummyTable)dbTable).getTableType();
                switch(tableType) {
                case 0: {
                    finalTables.put("pkim_certs", new DBCertTableSQLite());
                    break;
                }
                case 1: {
                    finalTables.put("pkim_trust", new DBTrustTableSQLite());
                    break;
                }
                case 2: {
                    finalTables.put("pkim_subjectdn", new DBSubjectDNTableSQLite());
                    break;
                }
                case 3: {
                    finalTables.put("pkim_issuerserial", new DBIssuerSerialTableSQLite());
                    break;
                }
                case 4: {
                    finalTables.put("pkim_mail", new DBEmailTableSQLite());
                    break;
                }
                case 5: {
                    finalTables.put("pkim_keyvalue", new DBKeyValueTableSQLite());
                    break;
                }
                case 6: {
                    finalTables.put("pkim_subjectkeyid", new DBSubjectKeyIdentifierTableSQLite());
                    break;
                }
                // An unknown type code aborts the whole conversion. In this handler the error code
                // is ":1".
                default: throw new DBStoreException("Could not convert table to a SQLite table. Unknown table name: " + dbTable.getTableName() + ".", null, getClass().getName() + ":1");
                }
            } else {
                // Only SQLite tables are accepted; any other table object fails with code ":2".
                if (!(dbTable instanceof DBTableSQLite)) throw new DBStoreException("Database table \"" + dbTable.getTableName() + "\" is not a DBTableSQLite.", null, getClass().getName() + ":2");
                finalTables.put(dbTable.getTableName(), dbTable);
            }
        }
        
        // Now make sure that the default tables are there:
        if (finalTables.get("pkim_certs") == null)
            finalTables.put("pkim_certs", new DBCertTableSQLite());
        if (finalTables.get("pkim_subjectdn") == null)
            finalTables.put("pkim_subjectdn", new DBSubjectDNTableSQLite());
        if (finalTables.get("pkim_trust") == null)
            finalTables.put("pkim_trust", new DBTrustTableSQLite());
        
        // The map is read-only, so tables cannot be added after initialization.
        return Collections.unmodifiableMap(finalTables);
    }
    
    /**
     * See super class' API for documentation.
     * @param tid The transaction id.
     */
    @Override
    protected List getTablesInDB(final TransactionId tid) throws SQLException {
        final PreparedStatement syncStmt = dbConnection_.prepareStatement(getTablesString_);
        final ResultSet showTables = syncStmt.executeQuery();
        final LinkedList returnList = new LinkedList();
        while (showTables.next()) {
            // Names are added as sqlite_master stores them, without changing case.
            returnList.add(showTables.getString(1));
        }
        return returnList;
    }
}
