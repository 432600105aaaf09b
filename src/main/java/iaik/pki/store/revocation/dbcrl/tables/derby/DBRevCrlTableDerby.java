/*
 * Builds the Apache Derby SQL for the CRL table and gives it the keep-existing-row behaviour that
 * the superclass insert has elsewhere. The create statement has fifteen columns with column 8 as
 * primary key, binary data as VARCHAR FOR BIT DATA and flags as SMALLINT. It has no IF NOT EXISTS
 * clause. getStringInsert strips OR IGNORE from the superclass insert. storeCRLEntry looks up the
 * column-8 key first and calls the superclass store only when no row matches. All of it relies on
 * the inherited tableName_, columnNames_ and dbConnection_ being set before use.
 */
package iaik.pki.store.revocation.dbcrl.tables.derby;

import iaik.logging.TransactionId;
import iaik.pki.store.certstore.database.DBStoreException;
import iaik.pki.store.certstore.database.tables.DBTable;
import iaik.pki.store.revocation.dbcrl.tables.DBRevCrlTable;
import iaik.pki.store.revocation.dbcrl.util.RevCertCRLDBEntry;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * {@link DBRevCrlTable} specialization for Apache Derby.
 *
 */
public class DBRevCrlTableDerby extends DBRevCrlTable {
    
    /* (non-Javadoc)
     * @see iaik.pki.store.revocation.dbcrl.tables.DBRevCrlTable#getStringCreateTable()
     */
    @Override
    protected String getStringCreateTable() {
        // A cached create string, when set, is returned without rebuilding.
        if (createTableString_ != null) {
            return createTableString_;
        }
        
        StringBuffer sb = new StringBuffer("CREATE TABLE ");
        sb.append(tableName_);
        sb.append(" (");
        sb.append(columnNames_[0]);
        sb.append(" VARCHAR (");
        sb.append(DBTable.VARCHAR_MAX_LENGTH);
        sb.append(") NOT NULL,");
        sb.append(columnNames_[1]);
        sb.append(" INT NOT NULL,");
        sb.append(columnNames_[2]);
        sb.append(" VARCHAR (");
        sb.append(DBTable.VARCHAR_MAX_LENGTH);
        sb.append(") NOT NULL,");
        sb.append(columnNames_[3]);
        sb.append(" TIMESTAMP NOT NULL,");
        sb.append(columnNames_[4]);
        sb.append(" TIMESTAMP,");
        sb.append(columnNames_[5]);
        sb.append(" TIMESTAMP,");
        sb.append(columnNames_[6]);
        // Column 6, like columns 9 and 14, holds bytes; VARCHAR FOR BIT DATA is Derby's
        // variable-length binary type, capped here at VARBINARY_MAX_LENGTH.
        sb.append(" VARCHAR("); 
        sb.append(VARBINARY_MAX_LENGTH); 
        sb.append(") FOR BIT DATA,");
        sb.append(columnNames_[7]);
        sb.append(" VARCHAR (");
        sb.append(DBTable.VARCHAR_MAX_LENGTH);
        sb.append("),");
        sb.append(columnNames_[8]);
        sb.append(" VARCHAR (");
        sb.append(DBTable.VARCHAR_MAX_LENGTH);
        // Column 8 is the primary key, and storeCRLEntry matches on exactly this column to detect
        // a CRL stored already.
        sb.append(") PRIMARY KEY,");
        sb.append(columnNames_[9]);
        sb.append(" VARCHAR("); 
        sb.append(VARBINARY_MAX_LENGTH); 
        sb.append(") FOR BIT DATA,");
        sb.append(columnNames_[10]);
        sb.append(" VARCHAR (");
        sb.append(DBTable.VARCHAR_MAX_LENGTH);
        sb.append("),");
        sb.append(columnNames_[11]);
        // Columns 11 and 12 are SMALLINT here, where the MySQL table uses BIT and the PostgreSQL
        // table BOOLEAN.
        sb.append(" SMALLINT,");
        sb.append(columnNames_[12]);
        sb.append(" SMALLINT,");
        sb.append(columnNames_[13]);
        sb.append(" INTEGER,");
        sb.append(columnNames_[14]);
        sb.append(" VARCHAR("); 
        sb.append(VARBINARY_MAX_LENGTH); 
        sb.append(") FOR BIT DATA");
        sb.append(")");
        
        return sb.toString();
    }

    /**
     * Derby knows no <code>INSERT OR IGNORE</code>; the insert is a plain one.
     */
    @Override
    protected String getStringInsert() {
        // replaceFirst reads its first argument as a regular expression; this phrase has no
        // special characters, so it matches literally, and a superclass string without it comes
        // back unchanged.
        return super.getStringInsert().replaceFirst("INSERT OR IGNORE", "INSERT");
    }

    /**
     * Keeps a row of the same CRL stored already, as <code>INSERT OR IGNORE</code> does on the
     * other databases.
     */
    @Override
    public synchronized void storeCRLEntry(final RevCertCRLDBEntry dbEntry,
            final TransactionId transactionId) throws DBStoreException {
        // Table and column names are concatenated into the query, while the key value is bound as
        // a parameter; try-with-resources closes the statement on every path.
        try (PreparedStatement stmt = dbConnection_.prepareStatement("SELECT 1 FROM " + tableName_
                + " WHERE " + columnNames_[8] + " = ?")) {
            stmt.setString(1, dbEntry.getEntryIdHash());
            try (ResultSet rs = stmt.executeQuery()) {
                // Any row at all means this CRL is stored; returning here leaves the existing row
                // untouched and writes nothing.
                if (rs.next()) {
                    return;
                }
            }
        } catch (final SQLException exc) {
            // The SQLException is wrapped with the class name plus ":1" as its code, so a failed
            // lookup aborts the store without inserting.
            throw new DBStoreException("Error adding CRL to " + getTableName() + " table.", exc,
                    this.getClass().getName() + ":1");
        }
        // Reached only when no row matched; because the method is synchronized, calls on this
        // object cannot slip an insert between the check and this one.
        super.storeCRLEntry(dbEntry, transactionId);
    }

}
