package iaik.pki.store.revocation.dbcrl.tables.derby;

import iaik.logging.TransactionId;
import iaik.pki.store.certstore.database.DBStoreException;
import iaik.pki.store.certstore.database.tables.DBTable;
import iaik.pki.store.revocation.dbcrl.tables.DBRevCertificateTable;
import iaik.pki.store.revocation.dbcrl.util.RevokedCertificateDBEntry;

import java.sql.SQLException;

/**
 * {@link DBRevCertificateTable} specialization for Apache Derby.
 *
 */
public class DBRevCertTableDerby extends DBRevCertificateTable {

    /* (non-Javadoc)
     * @see iaik.pki.store.revocation.dbcrl.tables.DBRevCertificateTable#getStringCreateTable()
     */
    @Override
    protected String getStringCreateTable() {
        // A preset statement takes precedence; nothing here stores the built string, so it is
        // rebuilt on every call.
        if (createTableString_ != null) {
            return createTableString_;
        }

        // There is no IF NOT EXISTS here, unlike the MySQL and PostgreSQL variants, so this fails
        // if the table already exists. The referenced revcert_crldown table must be created first.
        StringBuffer sb = new StringBuffer("CREATE TABLE ");
        sb.append(tableName_);
        sb.append(" (");
        sb.append(columnNames_[0]);
        sb.append(" CHAR(64) NOT NULL PRIMARY KEY, ");
        sb.append(columnNames_[1]);
        sb.append(" TIMESTAMP NOT NULL, ");
        sb.append(columnNames_[2]);
        sb.append(" INT NOT NULL, ");
        sb.append(columnNames_[3]);
        // Column 3 is SMALLINT here, where the other variants declare BIT.
        sb.append(" SMALLINT NOT NULL, ");
        sb.append(columnNames_[4]);
        sb.append(" INT NOT NULL, ");
        sb.append(columnNames_[5]);
        sb.append(" INT NOT NULL, ");
        sb.append(columnNames_[6]);
        sb.append(" VARCHAR (");
        sb.append(DBTable.VARCHAR_MAX_LENGTH);
        sb.append(") NOT NULL,");
        // references the CRL table (links the entry to its CRL database entry)
        sb.append("FOREIGN KEY ");
        sb.append("(");
        sb.append(columnNames_[6]);
        sb.append(")");
        sb.append(" REFERENCES ");
        sb.append("revcert_crldown");
        sb.append("(");
        sb.append("crlidhash");
        sb.append(")");
        sb.append(")");
        
        return sb.toString();
    }

    /**
     * Derby knows no <code>INSERT OR REPLACE</code>; the insert is a plain one, and
     * {@link #storeRevokedCertificateEntry} deletes an entry stored already before it.
     */
    @Override
    protected String getStringInsert() {
        return super.getStringInsert().replaceFirst("INSERT OR REPLACE", "INSERT");
    }

    /**
     * Replaces the entry of the same issuer and serial number, as on the other databases.
     */
    @Override
    public synchronized void storeRevokedCertificateEntry(final RevokedCertificateDBEntry dbEntry,
            final TransactionId transactionId) throws DBStoreException {
        try {
            deleteStmt_.setString(1, dbEntry.getIssuerSerialNrHash());
            deleteStmt_.executeUpdate();
        } catch (final SQLException exc) {
            throw new DBStoreException("Error replacing certificate in " + getTableName() + " table.",
                exc, this.getClass().getName() + ":2");
        }
        super.storeRevokedCertificateEntry(dbEntry, transactionId);
    }

}
