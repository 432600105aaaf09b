package iaik.pki.store.revocation.dbcrl.tables;

/**
 * Wrapper class for DB View "pcupdateview".
 * Provides SQL method and data definition on how to get the newest CRL on
 * a distribution point at a certain point in time.
 */
public class DBRevCertGetCRLLifeCycleView extends AbstractDBCRLView
{
  /**
   * Create a reference to a View providing the life cycle values of the
   * newest CRL at a certain point in time.
   */
  public DBRevCertGetCRLLifeCycleView () {
    super ("revcert_crllifecycleview", "pcupdateview");
  }

  /**
   * {@inheritDoc}
   */
  protected String getStringSelect ()
  {
    if (selectString_ != null) {
      return selectString_;
    }

    StringBuffer sb = new StringBuffer ("SELECT ");
    // Only columns 3, 4 and 5 are returned, so results are read by these three positions.
    sb.append (columnNames_[3] + ", ");
    sb.append (columnNames_[4] + ", ");
    sb.append (columnNames_[5]);
    sb.append (" FROM ");
    sb.append (tableName_);
    sb.append (" WHERE ");
    // The single parameter is the URL (column 0). Of its complete rows (DBEntrysCRLListener sets
    // the issuer certificate last), the one with the largest column 3 is returned.
    sb.append (columnNames_[0]);
    sb.append (" = ? AND " + columnNames_[9] + " IS NOT NULL");
    sb.append (" ORDER BY ");
    sb.append (columnNames_[3]);
    sb.append (" DESC LIMIT 1");
    return sb.toString ();
  }
} // DBRevCertGetCRLLifeCycleView
