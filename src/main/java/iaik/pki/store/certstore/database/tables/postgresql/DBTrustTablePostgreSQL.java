/*
 * Builds the PostgreSQL CREATE TABLE statement for a table pairing a pkim_certs reference with a
 * text value of up to 60 characters, keyed by both.
 */
package iaik.pki.store.certstore.database.tables.postgresql;

import iaik.pki.store.certstore.database.tables.DBTrustTable;

public class DBTrustTablePostgreSQL extends DBTrustTable implements DBTablePostgreSQL
{

    protected String getStringCreateTable()
    {
        if (createTableString_ != null) return createTableString_;

        StringBuffer sb = new StringBuffer("CREATE TABLE ");
        sb.append(tableName_);
        sb.append(" ( ").append(columnNames_[0]).append(" CHAR(40) NOT NULL REFERENCES ");
        sb.append("pkim_certs").append(" ( ").append("cert_id").append(" ) , ");
        // PostgreSQL rejects longer values with an error rather than truncating them.
        sb.append(columnNames_[1]).append(" VARCHAR(").append(60).append(") NOT NULL, ");
        // Keying on both columns lets one referenced certificate carry several distinct column 1
        // values.
        sb.append(" CONSTRAINT pk_").append(this.tableNameAlias_).append(" PRIMARY KEY ( ").append(columnNames_[0]);
        sb.append(" , ").append(columnNames_[1]).append(" ))");

        return sb.toString();
    }
}
