/*
 * Builds the MySQL SQL for the fifteen-column CRL table, storing binary data as VARBINARY and
 * flags as BIT on InnoDB. The insert writes only columns 0 to 4 and the key column 8. On a
 * duplicate key it overwrites columns 0 to 4 from the new values. Unlike the PostgreSQL variant,
 * which keeps the old row untouched, a repeated store refreshes those five columns.
 */
package iaik.pki.store.revocation.dbcrl.tables.mysql;

import iaik.pki.store.certstore.database.tables.DBTable;
import iaik.pki.store.revocation.dbcrl.tables.DBRevCrlTable;

/**
 *  {@link DBRevCrlTable} specialization for MySQL.
 *
 */
public class DBRevCrlTableMySQL extends DBRevCrlTable {

    /* (non-Javadoc)
     * @see iaik.pki.store.revocation.dbcrl.tables.DBRevCrlTable#getStringCreateTable()
     */
    @Override
    protected String getStringCreateTable() {
        if (createTableString_ != null) {
            return createTableString_;
        }
        
        // Fifteen columns, so columnNames_ needs at least 15 entries. Column 8 is the primary key
        // that the insert below matches on.
        StringBuffer sb = new StringBuffer("CREATE TABLE IF NOT EXISTS ");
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
        // VARBINARY needs an explicit length, here VARBINARY_MAX_LENGTH, as do columns 9 and 14.
        sb.append(" VARBINARY("); 
        sb.append(VARBINARY_MAX_LENGTH); 
        sb.append("),");
        sb.append(columnNames_[7]);
        sb.append(" VARCHAR (");
        sb.append(DBTable.VARCHAR_MAX_LENGTH);
        sb.append("),");
        sb.append(columnNames_[8]);
        sb.append(" VARCHAR (");
        sb.append(DBTable.VARCHAR_MAX_LENGTH);
        sb.append(") PRIMARY KEY,");
        sb.append(columnNames_[9]);
        sb.append(" VARBINARY("); 
        sb.append(VARBINARY_MAX_LENGTH); 
        sb.append("),");
        sb.append(columnNames_[10]);
        sb.append(" VARCHAR (");
        sb.append(DBTable.VARCHAR_MAX_LENGTH);
        sb.append("),");
        sb.append(columnNames_[11]);
        // Columns 11 and 12 are BIT flags.
        sb.append(" BIT,");
        sb.append(columnNames_[12]);
        sb.append(" BIT,");
        sb.append(columnNames_[13]);
        sb.append(" INTEGER,");
        sb.append(columnNames_[14]);
        sb.append(" VARBINARY("); 
        sb.append(VARBINARY_MAX_LENGTH); 
        sb.append(")");
        // InnoDB is needed so the revoked-certificate table's foreign key can reference column 8
        // of this table.
        sb.append(") ENGINE=InnoDB");
        
        return sb.toString();
    }
    
    @Override
    protected String getStringInsert() {
        if (insertString_ != null) {
            return insertString_;
        }
        
        // The column list names only columns 0 to 4 and 8. An existing row is updated in place,
        // so columns 5 to 7 and 9 to 14 keep whatever they held.
        StringBuffer sb = new StringBuffer("INSERT INTO ");
        sb.append(tableName_);
        sb.append("(");
        sb.append(columnNames_[0]);
        sb.append(",");
        sb.append(columnNames_[1]);
        sb.append(",");
        sb.append(columnNames_[2]);
        sb.append(",");
        sb.append(columnNames_[3]);
        sb.append(",");
        sb.append(columnNames_[4]);
        sb.append(",");
        sb.append(columnNames_[8]);
        sb.append(")");
        // Placeholders bind in list order: parameters 1 to 5 go to columns 0 to 4 and parameter 6
        // goes to column 8.
        sb.append(" VALUES (?, ?, ?, ?, ?, ?)");
        sb.append(" ON DUPLICATE KEY UPDATE ");
        // Emits name=VALUES(name) for columns 0 to 4, e.g.
        // "c0=VALUES(c0),c1=VALUES(c1),...,c4=VALUES(c4)"; column 8 is left out since it is the
        // key that matched.
        for (int i = 0; i <= 4; i++) {
            // A comma goes only before the second and later assignments, so the list has no
            // leading comma.
            if (i > 0) {
                sb.append(",");
            }
            sb.append(columnNames_[i]).append("=VALUES(").append(columnNames_[i]).append(")");
        }
        
        return sb.toString();
    }

}
