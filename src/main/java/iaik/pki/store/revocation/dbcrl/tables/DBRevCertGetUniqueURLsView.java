package iaik.pki.store.revocation.dbcrl.tables;

/**
 * Wrapper class for Database View "pcuniqueview".
 * Provides SQL method and data definition on how to get all unique URLs for
 * CRL distribution points.
 */
public class DBRevCertGetUniqueURLsView extends AbstractDBCRLView
{
  /**
   * Create a reference to a Database View which allows to get all unique 
   * CRL distribution point URLs.
   */
  public DBRevCertGetUniqueURLsView () {
    super ("revcert_crluniqueurlview", "pcuniqueview");
  }

  /**
   * {@inheritDoc}
   */
  protected String getStringSelect ()
  {
    if (selectString_ != null) {
      return selectString_;
    }
    StringBuffer sb = new StringBuffer ();
    sb.append("SELECT ");
    sb.append(tableName_ + ".*");
    sb.append(" FROM ");
    sb.append(tableName_);
    sb.append(" INNER JOIN ");
    // For each column 0 value, this subquery finds the largest column 3. Joining back on both
    // columns returns the full rows of those newest entries.
    sb.append("(");
    sb.append("SELECT ");
    sb.append(columnNames_[0] + ", ");
    sb.append(" MAX");
    sb.append("(");
    sb.append(columnNames_[3]);
    sb.append(")");
    sb.append(" AS NewestCRL ");
    sb.append("FROM ");
    sb.append(tableName_);
    sb.append(" WHERE " + columnNames_[9] + " IS NOT NULL");
    sb.append(" GROUP BY ");
    sb.append(columnNames_[0]);
    sb.append(")");
    sb.append(" prepCRL ON ");
    sb.append(tableName_ + "." + columnNames_[0]);
    sb.append(" = prepCRL." + columnNames_[0]);
    sb.append(" AND ");
    // Rows tied on that maximum all match, so one column 0 value can return several rows. The
    // query takes no parameters.
    sb.append(tableName_ + "." + columnNames_[3]);
    sb.append(" = prepCRL.NewestCRL");
    
    return sb.toString();
  }
} // DBRevCertGetUniqueURLsView
