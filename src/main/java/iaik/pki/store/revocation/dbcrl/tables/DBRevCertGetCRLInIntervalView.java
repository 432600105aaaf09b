package iaik.pki.store.revocation.dbcrl.tables;

/**
 * Wrapper class for DB View "pcintervalview".
 * Provides SQL method and data definition on how to get the newest CRL on
 * a distribution point during a certain time interval.
 */
public class DBRevCertGetCRLInIntervalView extends AbstractDBCRLView
{
  /**
   * Create a reference to a View providing the newest CRL within a
   * certain time interval.
   */
  public DBRevCertGetCRLInIntervalView() {
    // The four parameters bind in this order: the value for column 0, the value for column 2, then
    // the lower and upper bound on column 3. Both bounds are inclusive.
    super ("revcert_crlintervalview", "pcintervalview");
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
    sb.append("(");
    sb.append(columnNames_[0]);
    sb.append("= ? AND ");
    sb.append(columnNames_[2]);
    sb.append("= ? AND ");
    sb.append(columnNames_[3]);
    sb.append(">= ? AND ");
    sb.append(columnNames_[3]);
    sb.append("<= ?");
    // only complete rows: DBEntrysCRLListener sets the issuer certificate after the entries
    sb.append(" AND " + columnNames_[9] + " IS NOT NULL");
    sb.append(")");
    // Sorting newest first with LIMIT 1 yields at most one row, and none if nothing falls in the
    // interval.
    sb.append(" ORDER BY ");
    sb.append(columnNames_[3]);
    sb.append(" DESC LIMIT 1");
    return sb.toString();
  }

} // DBRevCertGetCRLInIntervalView
