/*
 * Builds the SQLite CREATE TABLE statement for the subject DN index, which links names to
 * certificate ids.
 */
package iaik.pki.store.certstore.database.tables.sqlite;

import iaik.pki.store.certstore.database.tables.DBSubjectDNTable;

/**
 * SQLite implementation of the subject DN index table.
 */
public class DBSubjectDNTableSQLite extends DBSubjectDNTable implements DBTableSQLite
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
        // Column 0 is VARCHAR without a length, which SQLite treats as text with no size limit.
        sb.append(" ( ").append(columnNames_[0]).append(" VARCHAR NOT NULL, ");
        sb.append(columnNames_[1]).append(" CHAR(40) NOT NULL, ");
        sb.append(columnNames_[2]).append(" CHAR(40) NOT NULL, ");
        // Column 2 is the certificate id and refers to the fixed pkim_certs.cert_id.
        sb.append("FOREIGN KEY (").append(columnNames_[2]).append(") REFERENCES ");
        sb.append("pkim_certs").append(" ( ").append("cert_id").append(" ), ");
        // The key is made of columns 1 and 2 and does not include the text in column 0.
        sb.append("CONSTRAINT pk_").append(this.tableNameAlias_).append(" PRIMARY KEY ( ");
        sb.append(columnNames_[1]).append(" , ").append(columnNames_[2]).append(" ))");

        return sb.toString();
    }

}
