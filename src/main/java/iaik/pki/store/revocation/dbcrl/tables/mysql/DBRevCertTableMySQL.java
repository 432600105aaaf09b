/*
 * Builds the MySQL SQL for the revoked-certificate table: seven columns with a CHAR(64) primary
 * key in column 0, and a foreign key from column 6 to revcert_crldown.crlidhash on the InnoDB
 * engine. The insert is REPLACE INTO with seven positional placeholders in table order. A new
 * entry with an existing key therefore replaces the old row.
 */
package iaik.pki.store.revocation.dbcrl.tables.mysql;

import iaik.pki.store.certstore.database.tables.DBTable;
import iaik.pki.store.revocation.dbcrl.tables.DBRevCertificateTable;

/**
 * {@link DBRevCertificateTable} specialization for MySQL.
 *
 */
public class DBRevCertTableMySQL extends DBRevCertificateTable {

    /* (non-Javadoc)
     * @see iaik.pki.store.revocation.dbcrl.tables.DBRevCertificateTable#getStringCreateTable()
     */
    @Override
    protected String getStringCreateTable() {
        if (createTableString_ != null) {
            return createTableString_;
        }
        
        StringBuffer sb = new StringBuffer("CREATE TABLE IF NOT EXISTS ");
        sb.append(tableName_);
        sb.append(" (");
        sb.append(columnNames_[0]);
        sb.append(" CHAR(64) NOT NULL PRIMARY KEY, ");
        sb.append(columnNames_[1]);
        sb.append(" TIMESTAMP NOT NULL, ");
        sb.append(columnNames_[2]);
        sb.append(" INT NOT NULL, ");
        sb.append(columnNames_[3]);
        // Column 3 is BIT here, where the PostgreSQL table uses BOOLEAN.
        sb.append(" BIT NOT NULL, ");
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
        // The referenced table and column are written literally, not taken from columnNames_, so a
        // CRL table of that name with that key must exist before this statement runs.
        sb.append("revcert_crldown");
        sb.append("(");
        sb.append("crlidhash");
        sb.append(")");
        // InnoDB is the MySQL engine that enforces foreign keys, so a certificate row can only
        // point at a stored CRL.
        sb.append(") ENGINE=InnoDB");
        
        return sb.toString();
    }
    
    @Override
    protected String getStringInsert() {
        if (insertString_ != null) {
            return insertString_;
        }
        
        // REPLACE INTO deletes a row with the same primary key and inserts the new one; parameters
        // 1 to 7 bind to columns 0 to 6.
        StringBuffer sb = new StringBuffer("REPLACE INTO ");
        sb.append(tableName_);
        sb.append(" VALUES (?, ?, ?, ?, ?, ?, ?)");
        
        return sb.toString();
    }

}
