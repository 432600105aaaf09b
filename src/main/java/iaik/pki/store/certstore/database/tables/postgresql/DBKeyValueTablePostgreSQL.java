/*
 * Builds the PostgreSQL CREATE TABLE statement for a table of two 40-character columns, the second
 * of which references pkim_certs, keyed by both together.
 */
package iaik.pki.store.certstore.database.tables.postgresql;

import iaik.pki.store.certstore.database.tables.DBKeyValueTable;

public class DBKeyValueTablePostgreSQL extends DBKeyValueTable implements DBTablePostgreSQL
{

    protected String getStringCreateTable()
    {
        // A statement already held in the superclass field is returned without rebuilding.
        if (createTableString_ != null) return createTableString_;

        StringBuffer sb = new StringBuffer("CREATE TABLE ");
        sb.append(tableName_);
        sb.append(" ( ").append(columnNames_[0]).append(" CHAR(40) NOT NULL, ");
        sb.append(columnNames_[1]).append(" CHAR(40) NOT NULL REFERENCES ");
        sb.append("pkim_certs").append(" ( ").append("cert_id").append(" ), ");
        sb.append("CONSTRAINT pk_").append(this.tableNameAlias_).append(" PRIMARY KEY ( ");
        // For example, the same column 0 value may appear with many cert_id values, but each pair
        // may appear only once.
        sb.append(columnNames_[0]).append(" , ").append(columnNames_[1]).append(" ))");

        return sb.toString();
    }

}
