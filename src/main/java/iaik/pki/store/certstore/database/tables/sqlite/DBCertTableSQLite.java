/*
 * Builds the SQLite CREATE TABLE statement for the certificate table, which holds one row per
 * certificate id.
 */
package iaik.pki.store.certstore.database.tables.sqlite;

import iaik.pki.store.certstore.database.tables.DBCertTable;

/**
 * SQLite implementation of the certificate table.
 */
public class DBCertTableSQLite extends DBCertTable implements DBTableSQLite
{

    /**
     * A preset createTableString_ is returned as is. IF NOT EXISTS makes a rerun skip an existing
     * table.
     */
    protected String getStringCreateTable()
    {
        if (createTableString_ != null) return createTableString_;

        StringBuffer sb = new StringBuffer("CREATE TABLE IF NOT EXISTS ");
        sb.append(tableName_);
        sb.append(" (");
        // The id is the primary key, so the database refuses to store the same id twice.
        sb.append(columnNames_[0]).append(" CHAR(40) NOT NULL PRIMARY KEY, ");
        sb.append(columnNames_[1]).append(" BLOB NOT NULL)");

        return sb.toString();
    }

}
