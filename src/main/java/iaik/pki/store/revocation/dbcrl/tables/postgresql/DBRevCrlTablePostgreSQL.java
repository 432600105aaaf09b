/*
 * Builds the PostgreSQL SQL for the fifteen-column CRL table, using bytea for binary columns and
 * BOOLEAN for the two flags. The insert writes columns 0 to 4 plus the key column 8. It ends in ON
 * CONFLICT DO NOTHING, so storing the same CRL again leaves the first row as it was. Both builders
 * return a cached string when one is set.
 */
package iaik.pki.store.revocation.dbcrl.tables.postgresql;

import iaik.pki.store.certstore.database.tables.DBTable;
import iaik.pki.store.revocation.dbcrl.tables.DBRevCrlTable;

/**
 * {@link DBRevCrlTable} specialization for PostgreSQL.
 *
 */
public class DBRevCrlTablePostgreSQL extends DBRevCrlTable {

    /* (non-Javadoc)
     * @see iaik.pki.store.revocation.dbcrl.tables.DBRevCrlTable#getStringCreateTable()
     */
    @Override
    protected String getStringCreateTable() {
        if (createTableString_ != null) {
            return createTableString_;
        }

        // IF NOT EXISTS makes repeated table setup a no-op once the table exists.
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
        // bytea has no declared length, so VARBINARY_MAX_LENGTH plays no part in this table.
        sb.append(" bytea,");
        sb.append(columnNames_[7]);
        sb.append(" VARCHAR (");
        sb.append(DBTable.VARCHAR_MAX_LENGTH);
        sb.append("),");
        sb.append(columnNames_[8]);
        sb.append(" VARCHAR (");
        sb.append(DBTable.VARCHAR_MAX_LENGTH);
        // This primary key on column 8 is the constraint whose conflict makes the insert do
        // nothing.
        sb.append(") PRIMARY KEY,");
        sb.append(columnNames_[9]);
        sb.append(" bytea,");
        sb.append(columnNames_[10]);
        sb.append(" VARCHAR (");
        sb.append(DBTable.VARCHAR_MAX_LENGTH);
        sb.append("),");
        sb.append(columnNames_[11]);
        // BOOLEAN, since these columns are bound with setBoolean.
        sb.append(" BOOLEAN,");
        sb.append(columnNames_[12]);
        sb.append(" BOOLEAN,");
        sb.append(columnNames_[13]);
        sb.append(" INTEGER,");
        sb.append(columnNames_[14]);
        sb.append(" bytea");
        sb.append(")");

        return sb.toString();
    }

    @Override
    protected String getStringInsert() {
        if (insertString_ != null) {
            return insertString_;
        }

        // A CRL stored already (same crlidhash) is kept.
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
        // With no conflict target, a violation of any unique constraint skips the row; parameters
        // 1 to 5 bind to columns 0 to 4 and parameter 6 to column 8.
        sb.append(" VALUES (?, ?, ?, ?, ?, ?) ON CONFLICT DO NOTHING");
        
        return sb.toString();
    }

}
