package iaik.pki.store.revocation.dbcrl.tables.postgresql;

import iaik.pki.store.certstore.database.tables.DBTable;
import iaik.pki.store.revocation.dbcrl.tables.DBRevCertificateTable;

/**
 * {@link DBRevCertificateTable} specialization for PostgreSQL.
 *
 */
public class DBRevCertTablePostgreSQL extends DBRevCertificateTable {

    /* (non-Javadoc)
     * @see iaik.pki.store.revocation.dbcrl.tables.DBRevCertificateTable#getStringCreateTable()
     */
    @Override
    protected String getStringCreateTable() {
        if (createTableString_ != null) {
            return createTableString_;
        }

        // IF NOT EXISTS makes a repeated call a no-op. The referenced revcert_crldown table must
        // exist before the first run.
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
        // BOOLEAN, since this column is bound with setBoolean.
        sb.append(" BOOLEAN NOT NULL, ");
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
    
    @Override
    protected String getStringInsert() {
        if (insertString_ != null) {
            return insertString_;
        }
        
        // With no column list, the seven placeholders bind to columns 0 to 6 in table order. An
        // existing entry for the certificate is replaced.
        StringBuffer sb = new StringBuffer("INSERT INTO ");
        sb.append(tableName_);
        sb.append(" VALUES (?, ?, ?, ?, ?, ?, ?) ON CONFLICT (").append(columnNames_[0]).append(") DO UPDATE SET ");
        for (int i = 1; i < columnNames_.length; i++) {
            sb.append((i > 1) ? ", " : "").append(columnNames_[i]).append(" = EXCLUDED.").append(columnNames_[i]);
        }
        
        return sb.toString();
    }

}
