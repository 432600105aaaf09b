/*
 * Builds the Derby CREATE TABLE statement for a three-column email table whose rows point at
 * certificates in pkim_certs.
 */
package iaik.pki.store.certstore.database.tables.derby;

import iaik.pki.store.certstore.database.tables.DBEmailTable;

/**
 * Derby implementation of the X509v3Certificates email table.
 */
public class DBEmailTableDerby
    extends DBEmailTable
    implements DBTableDerby {

  /**
   * {@inheritDoc}
   */
  @Override
  protected String getStringCreateTable() {
    if (createTableString_ != null) {
      return createTableString_;
    }
    // The first column is a VARCHAR of VARCHAR_MAX_LENGTH and stays outside the key; the primary
    // key is the pair of 40-character columns 1 and 2, and column 2 must exist in
    // pkim_certs.cert_id.
    StringBuffer sb = new StringBuffer("CREATE TABLE ");
    sb.append(tableName_);
    sb.append(" ( ");
    sb.append(columnNames_[0]);
    sb.append(" VARCHAR(");
    sb.append(VARCHAR_MAX_LENGTH);
    sb.append(") NOT NULL, ");
    sb.append(columnNames_[1]);
    sb.append(" CHAR(");
    sb.append(40);
    sb.append(") NOT NULL, ");
    sb.append(columnNames_[2]);
    sb.append(" CHAR(");
    sb.append(40);
    sb.append(") NOT NULL, FOREIGN KEY (");
    sb.append(columnNames_[2]);
    sb.append(") REFERENCES ");
    sb.append("pkim_certs");
    sb.append(" ( ");
    sb.append("cert_id");
    sb.append(" ), CONSTRAINT pk_");
    sb.append(tableNameAlias_);
    sb.append(" PRIMARY KEY ( ");
    sb.append(columnNames_[1]);
    sb.append(" , ");
    sb.append(columnNames_[2]);
    sb.append(" ))");
    return sb.toString();
  }

}
