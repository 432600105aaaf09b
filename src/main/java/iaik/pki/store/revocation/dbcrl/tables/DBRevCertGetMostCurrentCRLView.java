package iaik.pki.store.revocation.dbcrl.tables;

/**
 * Wrapper class for DB View "pcmostrecentview".
 * Provides SQL method and data definition on how to get the newest CRL on
 * a distribution point.
 */
public class DBRevCertGetMostCurrentCRLView extends AbstractDBCRLView
{

  /**
   * Create a reference to a View providing the most recent CRL.
   */
  public DBRevCertGetMostCurrentCRLView () {
    super ("revcert_mostrecentview", "pcmostrecentview");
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
    sb.append("*");
    sb.append(" FROM ");
    sb.append(tableName_);
    sb.append(" WHERE ");
    // The parameter for column 2 binds first and column 0 second, the reverse of the interval
    // view.
    sb.append(columnNames_[2]);
    sb.append(" = ? ");
    sb.append("AND ");
    sb.append(columnNames_[0]);
    // only complete rows: DBEntrysCRLListener sets the issuer certificate after the entries
    sb.append(" = ? AND " + columnNames_[9] + " IS NOT NULL ");
    // Returns at most one row, the one with the largest column 3, or none if nothing matches.
    sb.append(" ORDER BY ");
    sb.append(columnNames_[3]);
    sb.append(" DESC LIMIT 1");
    return sb.toString();
  }
} // DBRevCertGetMostCurrentCRLView
