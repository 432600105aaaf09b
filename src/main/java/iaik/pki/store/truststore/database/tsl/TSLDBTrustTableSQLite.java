/*
 * Supplies the SQLite definition used by the TSL trust table: a table pkim_trust with cert_id
 * CHAR(40) and trust_profile_id VARCHAR(60), cert_id referencing pkim_certs, and a composite
 * primary key named pk_ plus the alias, here pk_tsl.
 */
package iaik.pki.store.truststore.database.tsl;

import iaik.pki.store.certstore.database.tables.sqlite.DBTableSQLite;

public class TSLDBTrustTableSQLite extends TSLDBTrustTable implements DBTableSQLite {
  
  protected String getStringCreateTable() {
    // Cached string reused once built; TSLDBTrustTable.createTable calls this method again.
    if (createTableString_ != null) {
      return createTableString_;
    }
    
    StringBuffer sb = new StringBuffer("CREATE TABLE IF NOT EXISTS ");
    sb.append("pkim_trust");
    sb.append(" ( ");
    sb.append(columnNames_[0]);
    sb.append(" CHAR(40) NOT NULL, ");
    sb.append(columnNames_[1]);
    sb.append(" VARCHAR(");
    sb.append(60);
    sb.append(") NOT NULL, ");
    sb.append(" FOREIGN KEY (");
    sb.append(columnNames_[0]);
    sb.append(") REFERENCES ");
    sb.append("pkim_certs");
    sb.append(" ( ");
    sb.append("cert_id");
    sb.append(" ), CONSTRAINT pk_");
    sb.append(tableNameAlias_);
    sb.append(" PRIMARY KEY ( ");
    sb.append(columnNames_[0]);
    sb.append(" , ");
    sb.append(columnNames_[1]);
    sb.append(" ))");
    return sb.toString();
  }
}
